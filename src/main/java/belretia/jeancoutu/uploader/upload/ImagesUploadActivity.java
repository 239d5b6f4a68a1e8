/*
 * Screen where the user gathers images and uploads them. The button opens the picker for a result,
 * and the returned images merge into the itemsToUpload set and the adapter's list. The upload menu
 * action, shown only while that set is non-empty, checks connectivity, asks for confirmation on
 * mobile data, then resets the progress section and passes the set and params to UploadService.
 * Service callbacks remove each uploaded image and report progress. When current reaches total, an
 * empty set counts as full success and leads to the redirect page after a pause; otherwise a red
 * error snackbar is shown.
 */
package belretia.jeancoutu.uploader.upload;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;
import jp.wasabeef.recyclerview.animators.LandingAnimator;

import belretia.jeancoutu.uploader.BaseActivity;
import belretia.jeancoutu.uploader.R;
import belretia.jeancoutu.uploader.UploadAPI;
import belretia.jeancoutu.uploader.model.ImageItem;
import belretia.jeancoutu.uploader.picker.ImagesPickerActivity;
import belretia.jeancoutu.uploader.utils.NetworkUtil;
import belretia.jeancoutu.uploader.webview.WebViewActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The adapter reports deletes and the upload service reports progress and per-image results back
 * through these two listener interfaces.
 */
public class ImagesUploadActivity extends BaseActivity implements ImagesUploadAdapter.UploadAdapterListener, UploadService.OnProgressListener {

    /**
     * Matched in onActivityResult to recognise the picker's answer.
     */
    private static final int ADD_IMAGES_REQUEST_CODE = 666;
    private static final String EXTRA_PARAMS = "extra_params";
    private static final String SHOWCASE_ID = "showcase_add_button";

    /**
     * A set, so picking the same image again adds no duplicate under ImageItem's equality. Picker
     * results, deletes and successful uploads all change this one instance, and whether it is
     * empty once progress completes decides success.
     */
    private HashSet<ImageItem> itemsToUpload = new HashSet<>();
    /**
     * Stays null when the activity starts without extras, and is then passed as null to the
     * service and to getRedirectUrl.
     */
    private HashMap<String, String> params;

    @Bind(R.id.upload_toolbar)
    Toolbar toolbar;
    @Bind(R.id.add_image_fab)
    FloatingActionButton addImagesFab;
    @Bind(R.id.upload_recycler_view)
    RecyclerView recyclerView;
    @Bind(R.id.upload_progress_percent)
    TextView progressPercentTv;
    @Bind(R.id.upload_progress_info)
    TextView progressInfoTv;
    @Bind(R.id.upload_progress_bar)
    ProgressBar progressBar;
    @Bind(R.id.upload_info_section)
    View uploadInfoSection;
    @Bind(R.id.coordinatorLayout)
    View snackbarContainer;

    private MaterialShowcaseView showcaseView;
    private ImagesUploadAdapter adapter;
    private GridLayoutManager layoutManager;
    private UploadService uploadService;
    /**
     * The two animators are swapped as the screen moves between picking and uploading.
     */
    private RecyclerView.ItemAnimator beforeUploadItemAnimator = new LandingAnimator();
    private RecyclerView.ItemAnimator uploadItemAnimator = new FadeInDownAnimator();
    private boolean fromWebview = false;

    public static Intent intent(Context context, HashMap<String, String> params, boolean fromWebview) {
        Intent intent = new Intent(context, ImagesUploadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_PARAMS, params);

        // Key literal must match the one read back in onCreate.
        bundle.putBoolean("extra_from_webview", fromWebview);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_images_upload);
        // Binding has to follow setContentView, since the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);
        Answers.getInstance().logCustom(new CustomEvent("user-opened-picker"));

        // The progress section is hidden until an upload starts.
        uploadInfoSection.setVisibility(View.GONE);

        if (getIntent().getExtras() != null) {
            params = (HashMap<String, String>) getIntent().getExtras().getSerializable(EXTRA_PARAMS);
        }
        fromWebview = getIntent().getBooleanExtra("extra_from_webview", false);

        setupActionBar();
        setupRecyclerView();

        uploadService = new UploadService(this, this);

        // singleUse with SHOWCASE_ID makes the library show this hint over the add button only the
        // first time.
        showcaseView = new MaterialShowcaseView.Builder(this)
                .setTarget(addImagesFab)
                .setDismissText(getString(R.string.showcase_dissmiss))
                .setContentText(getString(R.string.showcase_add_images))
                .setRadius(getResources().getDimensionPixelSize(R.dimen.showcase_radius))
                .setUseAutoRadius(false)
                .setMaskColour(getResources().getColor(R.color.primary_alpha))
                .setDismissTextColor(getResources().getColor(R.color.secondary))
                .setDelay(300)
                .singleUse(SHOWCASE_ID)
                .build();
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        showcaseView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The library does not expose its dismiss button, so style it through reflection
        try {
            // If the field is not found or not accessible, the exceptions are swallowed and the
            // dismiss button simply keeps its default look.
            Field f = MaterialShowcaseView.class.getDeclaredField("mDismissButton");
            f.setAccessible(true);
            TextView dismiss = (TextView) f.get(showcaseView);
            dismiss.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.accent)));
            int dismissPadding = getResources().getDimensionPixelSize(R.dimen.showcase_btn_padding);
            dismiss.setPadding(dismissPadding, dismissPadding, dismissPadding, dismissPadding);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        showcaseView.show(this);
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar has just installed the toolbar, so the action bar is not null here.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.logo_toolbar);
    }

    private void setupRecyclerView() {
        // The column count comes from resources, so the grid width can vary with the device
        // configuration.
        int columnCount = getResources().getInteger(R.integer.grid_column_count);
        layoutManager = new GridLayoutManager(this, columnCount, LinearLayoutManager.VERTICAL, false);
        adapter = new ImagesUploadAdapter(this, this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(beforeUploadItemAnimator);
        recyclerView.setAdapter(adapter);
    }

    @OnClick(R.id.add_image_fab)
    public void addImagesClicked() {
        // Pressing the button while the hint is still showing hides it before the picker opens.
        if (showcaseView != null && showcaseView.isShown()) {
            showcaseView.hide();
        }
        Intent intent = ImagesPickerActivity.intent(this);
        startActivityForResult(intent, ADD_IMAGES_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker is ignored; on RESULT_OK the data's extras are read without a null
        // check.
        if (requestCode == ADD_IMAGES_REQUEST_CODE && resultCode == RESULT_OK) {
            HashSet<ImageItem> selectedImages = (HashSet<ImageItem>) data.getExtras().getSerializable("extra_images");
            // New picks merge with earlier ones, and the adapter gets a fresh list built from the
            // whole set, so its order follows set iteration rather than selection order.
            itemsToUpload.addAll(selectedImages);

            ArrayList<ImageItem> items = new ArrayList<>(itemsToUpload);
            adapter.setItems(items);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the menu so the upload action's visibility follows the current size of
        // itemsToUpload.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        MenuItem menuItem = menu.findItem(R.id.action_upload);
        menuItem.setVisible(itemsToUpload.size() != 0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Progress starts at 0 percent and "0/N", where N is the set's size. The adapter is switched
     * to its uploading mode, and the animator is swapped so items removed on success animate out.
     */
    private void resetUploadUI() {
        progressBar.setProgress(0);
        progressPercentTv.setText(getString(R.string.percent, 0));
        progressInfoTv.setText(getString(R.string.uploading, "0/" + itemsToUpload.size()));

        recyclerView.setItemAnimator(uploadItemAnimator);
        adapter.setIsUploading(true);
    }

    /**
     * Reverses resetUploadUI and hides the progress section; images still in the set stay listed.
     */
    private void resetBeforeUploadUI() {
        recyclerView.setItemAnimator(beforeUploadItemAnimator);
        adapter.setIsUploading(false);

        uploadInfoSection.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_upload:
                // Three branches: with no connection only an error is shown, on mobile data a
                // dialog must be confirmed before uploading, and any other type uploads at once.
                if (NetworkUtil.getConnectivityType(this) == NetworkUtil.TYPE_NOT_CONNECTED) {
                    showErrorMessage(snackbarContainer, getString(R.string.no_internet_error));
                } else if (NetworkUtil.getConnectivityType(this) == NetworkUtil.TYPE_MOBILE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.upload_not_wifi_warning_msg));
                    builder.setTitle(getString(R.string.upload_not_wifi_warning_title));
                    builder.setPositiveButton(getString(R.string.upload_not_wifi_warning_positive), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startUpload();
                        }

                    });
                    builder.setNegativeButton(getString(R.string.upload_not_wifi_warning_negative), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    startUpload();
                }
                // The upload action reports the click handled in every branch, even when nothing
                // is started.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startUpload() {
        // The same set instance goes to the service, and onImageUploadSuccess later removes items
        // from it during the upload.
        if (itemsToUpload != null && !itemsToUpload.isEmpty()) {
            resetUploadUI();
            uploadInfoSection.setVisibility(View.VISIBLE);
            uploadService.resizeAndUploadImages(itemsToUpload, params);
        }
    }

    @OnClick(R.id.upload_cancel_btn)
    public void onCancelUploadClicked() {
        uploadService.cancelAllUploads();
        resetBeforeUploadUI();
    }

    @Override
    public void onDeleteClicked(ImageItem item) {
        itemsToUpload.remove(item);
        adapter.removeItem(item);
        invalidateOptionsMenu();
    }

    @Override
    public void onProgressUpdate(final int current, int total) {
        // For current 3 and total 4 this gives 0.75 × 100 = 75. If both are 0, 0f/0f is NaN, which
        // the int cast turns into 0.
        final int progress = (int) ((float) current / (float) total * 100);

        progressPercentTv.setText(getString(R.string.percent, progress));
        progressInfoTv.setText(getString(R.string.uploading, current + "/" + total));
        progressBar.setProgress(progress);

        // Success is judged by whether every image was removed from the set through
        // onImageUploadSuccess, not by the counts alone.
        if (current == total) {
            if (itemsToUpload.size() == 0) {
                showSuccessMessage(snackbarContainer, getString(R.string.upload_success));
                // The 1300 ms delay leaves the success message on screen before the redirect.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String redirectUrl = UploadAPI.getRedirectUrl(params);
                        Log.d("onImageUploadSuccess", "redirectUrl=" + redirectUrl);
                        Intent intent = null;
                        // Opened from the web view, the redirect loads in WebViewActivity;
                        // otherwise it goes to an external browser, with EXTRA_APPLICATION_ID
                        // asking the browser to reuse this app's window.
                        if (fromWebview) {
                            intent = WebViewActivity.intent(ImagesUploadActivity.this, redirectUrl);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        }
                        Answers.getInstance().logCustom(new CustomEvent("user-upload-done"));
                        startActivity(intent);
                        // Finishing removes this screen from the back stack once the redirect is
                        // open.
                        finish();
                    }
                }, 1300);
            } else {
                Snackbar bar = Snackbar
                        .make(snackbarContainer, getString(R.string.upload_error), Snackbar.LENGTH_LONG);
                // snackbar_text is the message view inside the Material snackbar layout,
                // recoloured red for the error.
                TextView snackBarText = bar.getView().findViewById(R.id.snackbar_text);
                snackBarText.setTextColor(Color.RED);
                bar.show();
            }
            // Runs on success and on failure alike, hiding the progress section and restoring the
            // pre-upload animator.
            resetBeforeUploadUI();
        }
    }


    @Override
    public void onCancelled() {

    }

    @Override
    public void onImageUploadSuccess(ImageItem item) {
        itemsToUpload.remove(item);
        adapter.removeItem(item);
    }

    @Override
    public void onImageUploadError(ImageItem item) {

    }

}
