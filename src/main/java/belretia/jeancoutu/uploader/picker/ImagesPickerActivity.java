/*
 * Lets the user browse images from several sources listed in a navigation drawer, pick some, and
 * return them to the caller. onCreate binds the views, then builds the action bar, the drawer and
 * the image grid. Building the drawer loads the sources and shows the first one's images. Clicking
 * a source takes one of three paths. Google Drive runs the credential, Play Services, account
 * picker and network checks, which end in the stored listener's onConnected. Dropbox either uses a
 * saved token or starts an auth flow that onResume completes. Any other source is loaded directly.
 * The progressDialog and the pending listeners are shared state across these asynchronous steps,
 * and the Done menu item returns the selected images with RESULT_OK.
 */
package belretia.jeancoutu.uploader.picker;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.drive.DriveService;
import belretia.jeancoutu.uploader.drive.GetDriveImagesTask;
import belretia.jeancoutu.uploader.dropbox.DropboxService;
import belretia.jeancoutu.uploader.dropbox.GetDropboxImagesTask;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.model.SourceItem;
import belretia.jeancoutu.uploader.picker.adapter.ImagesPickerAdapter;
import belretia.jeancoutu.uploader.picker.adapter.SourcesAdapter;
import belretia.jeancoutu.uploader.picker.task.GetImagesTask;
import belretia.jeancoutu.uploader.picker.task.GetSourcesTask;
import belretia.jeancoutu.uploader.upload.ImagesUploadActivity;

/**
 * Activity that shows all the images available to the connected user.
 * Allows him to select which images he wants to upload.
 */
public class ImagesPickerActivity extends BaseActivity {

    /**
     * Key under which donePicking stores the selected images in the result bundle.
     */
    public static final String EXTRA_IMAGES = "extra_images";

    /**
     * Request codes let onActivityResult tell returning activities apart, so each one must be
     * distinct.
     */
    public static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    /**
     * Preferences key for the chosen Google account name, so a later credential preselects it
     * without asking again.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * OAuth scopes requested for the Drive credential, covering read-only access to file metadata
     * and content.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.metadata.readonly",
            "https://www.googleapis.com/auth/drive.readonly"};
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    private GridLayoutManager layoutManager;
    private ImagesPickerAdapter adapter;

    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind(R.id.picker_drawer_recycler_view)
    RecyclerView drawerRecyclerView;
    private LinearLayoutManager drawerLayoutManager;
    private SourcesAdapter drawerAdapter;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    @Bind(R.id.coordinatorLayout)
    View snackbarContainer;
    @Bind(R.id.picker_toolbar)
    Toolbar toolbar;
    @Bind(R.id.picker_recycler_view)
    RecyclerView recyclerView;
    @Bind(R.id.picker_selected_count_tv)
    TextView selectedInfoTv;

    /**
     * To manage Google Drive account
     */
    private GoogleAccountCredential mCredential;
    /**
     * Only the most recent listener passed to launchGoogleApiClientConnection is kept, and the
     * later asynchronous steps report to it.
     */
    private OnGoogleAccountCredentialConnectedListener listener;

    /**
     * The OnDropboxAuthenticatedListener is not null if we are in the process of connecting to Dropbox.
     */
    private OnDropboxAuthenticatedListener onDropboxAuthenticatedListener;

    /**
     * The progress dialog to display while loading images.
     */
    private ProgressDialog progressDialog;

    /**
     * Cached so the drawer toggle callbacks can swap the title without looking it up again.
     */
    private ActionBar actionBar;

    public static Intent intent(Context context){
        return new Intent(context, ImagesPickerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_picker);
        // Binding must come before the setup calls below, because they all dereference the bound
        // view fields.
        ButterKnife.bind(this);

        // The counter starts at zero, and the image click listener refreshes it afterwards.
        selectedInfoTv.setText(getString(R.string.pictures_selected, 0));
        setupActionBar();
        setupDrawer();
        setupImagesRecyclerView();
    }

    @SuppressWarnings("ConstantConditions")
    private void setupActionBar() {
         // The toolbar must be installed before getSupportActionBar is called, or that call
         // returns no action bar.
         setSupportActionBar(toolbar);
         actionBar = getSupportActionBar();
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         actionBar.setTitle(getString(R.string.images_picker_title));
    }

    private void setupDrawer() {
        // The toggle shows the drawer title while the drawer is open and restores the picker title
        // when it closes; app_name serves as both accessibility descriptions.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                actionBar.setTitle(getString(R.string.drawer_title));
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                actionBar.setTitle(getString(R.string.images_picker_title));
            }
        };

        // Registering the toggle is what lets it receive the drawer's open and close events.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        drawerLayoutManager = new LinearLayoutManager(this);
        // Sources are told apart by comparing their display name, case-insensitively, with the
        // localized source name strings.
        drawerAdapter = new SourcesAdapter(this, new ArrayList<SourceItem>(), new SourcesAdapter.OnSourceClickListener() {
            @Override
            public void onSourceClicked(final SourceItem source) {
                //Drive source clicked
                if(source.getName().equalsIgnoreCase(getString(R.string.source_google_drive))){
                    // onConnected runs only once a credential exists, Play Services is usable, an
                    // account is selected and the device is online.
                    launchGoogleApiClientConnection(new OnGoogleAccountCredentialConnectedListener() {
                        @Override
                        public void onConnected() {
                            // The grid is emptied before loading, so the previous source's images
                            // do not stay on screen while Drive loads.
                            adapter.clearItems();
                            //Load google drive files
                            if (progressDialog != null){
                                progressDialog.dismiss();
                            }
                            // Any earlier dialog was dismissed just above, so at most one loading
                            // dialog is shown at a time.
                            progressDialog = new ProgressDialog(ImagesPickerActivity.this);
                            progressDialog.setMessage(getString(R.string.drive_service_loading));
                            progressDialog.show();
                            new GetDriveImagesTask(getGoogleAccountCredential(), ImagesPickerActivity.this, new GetDriveImagesTask.OnDoneListener() {
                                @Override
                                public void onDone(List<ImageItem> items) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    // If items is null, the grid stays empty because it was
                                    // cleared before loading.
                                    if (items != null) {
                                        adapter.setItems(items);
                                    }
                                }
                                @Override
                                public void onError(){
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }, source).execute();

                        }

                        @Override
                        public void onError(){
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
                //DropBox source clicked
                else if(source.getName().equalsIgnoreCase(getString(R.string.source_dropbox))){
                    // With a saved token, the load runs with retryOnError true, so a failure
                    // triggers one fresh auth flow.
                    if (DropboxService.getInstance().getAccessToken(ImagesPickerActivity.this) != null){
                        getDropboxImages(source,true);
                    }
                    else {
                        // The listener must be set before the auth flow starts; onResume detects
                        // it when the user comes back and runs it.
                        onDropboxAuthenticatedListener = new OnDropboxAuthenticatedListener() {
                            @Override
                            public void onAuthDone() {
                                // After a fresh authentication the retry flag is false, so a
                                // second failure cannot start another auth flow.
                                getDropboxImages(source, false);
                            }
                        };
                        DropboxService.getInstance().startAuthFlow(ImagesPickerActivity.this);
                    }
                }
                //Other source clicked
                else {
                    // Other sources show no dialog and do not clear the grid, so a null result
                    // leaves the previous images visible.
                    new GetImagesTask(ImagesPickerActivity.this, new GetImagesTask.OnDoneListener() {
                        @Override
                        public void onDone(List<ImageItem> images) {
                            if(images != null){
                                adapter.setItems(images);
                            }
                        }
                    }, source).execute();
                }
                // The drawer closes as soon as a load has been started, before any asynchronous
                // task finishes.
                drawerLayout.closeDrawer(drawerRecyclerView);
            }
        });
        drawerRecyclerView.setLayoutManager(drawerLayoutManager);
        drawerRecyclerView.setAdapter(drawerAdapter);

        // The first source in the returned list is treated as the default, and its images fill the
        // grid once the source list arrives.
        new GetSourcesTask(this, new GetSourcesTask.OnDoneListener() {
            @Override
            public void onDone(final List<SourceItem> sources) {
                drawerAdapter.setItems(sources);
                //Get default images to be shown (source at position 0)
                new GetImagesTask(ImagesPickerActivity.this, new GetImagesTask.OnDoneListener() {
                    @Override
                    public void onDone(List<ImageItem> images) {
                        if(images != null){
                            adapter.setItems(images);
                        }
                    }
                }, sources.get(0)).execute();
            }
        }).execute();

        // The drawer starts open so the sources are visible first; syncState aligns the toggle's
        // indicator with that state.
        drawerLayout.openDrawer(drawerRecyclerView);
        actionBarDrawerToggle.syncState();
    }

    /**
     * retryOnError limits re-authentication to one round. For example, when a token exists the
     * first call passes true. An error starts the auth flow, and onResume then calls back here
     * with false. A second error just closes the dialog.
     */
    private void getDropboxImages(final SourceItem source, final boolean retryOnError) {
        //Load dropbox images
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(ImagesPickerActivity.this);
        progressDialog.setMessage(getString(R.string.dropbox_service_loading));
        progressDialog.show();
        new GetDropboxImagesTask(new GetDropboxImagesTask.OnDoneListener() {
            @Override
            public void onDone(List<ImageItem> items) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (items != null) {
                    adapter.setItems(items);
                }
            }
            @Override
            public void onError(){
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A retry is only set up when the caller asked for one, which keeps the
                // auth-and-retry cycle from repeating.
                if(retryOnError) {
                    onDropboxAuthenticatedListener = new OnDropboxAuthenticatedListener() {
                        @Override
                        public void onAuthDone() {
                            getDropboxImages(source, false);
                        }
                    };
                    DropboxService.getInstance().startAuthFlow(ImagesPickerActivity.this);
                }
            }
        }, source, ImagesPickerActivity.this).execute();
    }

    private void setupImagesRecyclerView() {
        // The column count comes from resources, so it can differ between device configurations.
        int columnCount = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, columnCount,GridLayoutManager.VERTICAL, false);
        adapter = new ImagesPickerAdapter(this, new ArrayList<ImageItem>(), new ImagesPickerAdapter.OnImageClickListener() {
            @Override
            public void onImageClicked(ImageItem image,boolean adding) {
                // The label is recounted from the adapter's selection instead of being adjusted
                // using the adding flag.
                selectedInfoTv.setText(getString(R.string.pictures_selected, adapter.getSeletedImages().size()));
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is non-null only while an auth flow started by this activity is pending, so
        // ordinary resumes skip this block.
        if (onDropboxAuthenticatedListener != null) {
            //Dropbox connection
            DropboxService.getInstance().finishAuthFlow(ImagesPickerActivity.this);
            onDropboxAuthenticatedListener.onAuthDone();
            // Clearing the listener stops later resumes from finishing the flow and reloading
            // again.
            onDropboxAuthenticatedListener = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // Going back finishes the activity without calling setResult, so the caller
                // receives RESULT_CANCELED and no images.
                onBackPressed();
                return true;
            case R.id.action_done:
                donePicking();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void donePicking() {
        // The intent is only used to carry the result through setResult; this method does not
        // start ImagesUploadActivity.
        Intent result = new Intent(ImagesPickerActivity.this, ImagesUploadActivity.class);
        Bundle bundle = new Bundle();
        // putSerializable needs the value returned by getSeletedImages to be Serializable.
        bundle.putSerializable(EXTRA_IMAGES, adapter.getSeletedImages());
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Checks whether the device currently has a network connection and
     * optionally the required version of Google Play Services. If the
     * device does not have a network connection, or if Google Play
     * Services is not available or is not up-to-date, then display an
     * appropriate error dialog to the user with the option to fix the error.
     */
    public void launchGoogleApiClientConnection(OnGoogleAccountCredentialConnectedListener listener) {
        // The listener is stored first because later steps report to it from other callbacks, such
        // as the account picker result.
        this.listener = listener;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        // The credential and the Drive client are built once per activity instance and reused
        // afterwards. A saved account name is preselected, or none if nothing was saved.
        if(mCredential == null) {
            //Initialize credentials and service object.
            mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff())
                    .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The Drive client is handed to the DriveService singleton, which is where other code
            // retrieves it.
            DriveService.getInstance().setDriveService(new Drive.Builder(transport, jsonFactory, mCredential).setApplicationName("Example Uploader - Drive API").build());
        }

        // When this returns false, a recovery dialog may already be showing, yet the error message
        // and onError are still issued.
        if(isGooglePlayServicesAvailable()){
            //Google Play Services are available
            refreshResults();
        } else {
            showErrorMessage(snackbarContainer,getString(R.string.error_no_play_services));
            if(listener != null){
                listener.onError();
            }
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch(requestCode) {
            //Returned from the Google Play Services error dialog
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // If the user did not resolve the problem, checking again can show the recovery
                // dialog again; the listener is not notified either way.
                if (resultCode != RESULT_OK) {
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                // Even when no account name comes back, refreshResults still runs, and it will
                // open the picker again if no account is selected.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // mCredential is non-null here, because the picker is only launched
                        // through refreshResults after the credential has been built.
                        mCredential.setSelectedAccountName(accountName);
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                    }
                    refreshResults();
                } else if(resultCode == RESULT_CANCELED){
                    //connection error
                    showErrorMessage(snackbarContainer, getString(R.string.connection_error));
                    if(listener != null){
                        listener.onError();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // A refresh runs whatever the result code is, and it rechecks the account and the
                // network.
                refreshResults();
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Attempt to refresh the selected account
     */
    private void refreshResults() {
        // With no account selected, the chain pauses here and resumes in onActivityResult once the
        // picker returns.
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            // if device is online
            if (isDeviceOnline()) {
                // Connected with Google API Client
                if(listener != null){
                    listener.onConnected();
                }
            } else {
                // When offline, the listener gets neither onConnected nor onError.
                showErrorMessage(snackbarContainer, getString(R.string.no_internet_error));
            }
        }
    }

    private void chooseAccount() {
        startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Check that Google Play services is available
     * If it isn't try to fix it
     */
    private boolean isGooglePlayServicesAvailable() {
        // A user-recoverable status shows a fix-it dialog and returns false. SUCCESS returns true,
        // and any other failure returns false without a dialog.
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Displays an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode Code describing the ConnectionResult.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        // The dialog's outcome comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, this, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Returns null until launchGoogleApiClientConnection has built the credential.
     */
    public GoogleAccountCredential getGoogleAccountCredential() {
        return mCredential;
    }

    /**
     * Supplies the bound coordinator layout as the view for the two-argument overload.
     */
    public void showErrorMessage(String message){
        showErrorMessage(snackbarContainer, message);
    }

    /**
     * onConnected fires once an account is selected and the device is online. onError fires when
     * Play Services is unavailable or the account picker is canceled.
     */
    public interface OnGoogleAccountCredentialConnectedListener {
        void onConnected();
        void onError();
    }

    /**
     * Called from onResume after the Dropbox auth flow has been finished.
     */
    public interface OnDropboxAuthenticatedListener {
        void onAuthDone();
    }

}
