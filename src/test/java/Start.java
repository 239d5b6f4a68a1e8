/*
 * Runs the app's activities one after another under Robolectric, from the first intent to the last
 * one that stays inside the app. Each pass of run resolves the intent, builds the activity and
 * lets it settle. It then answers its last permission request and passes a finishing activity's
 * result back to its caller. Next it captures and prints the screen, and takes the last intent the
 * activity started as the next one. settle advances the main looper while real time passes, so
 * background threads can post back. show prefers a showing dialog for the PNG but prints the texts
 * of both window and dialog.
 */
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.Device;
import standin.MediaStoreProvider;
import standin.ShadowGoogleAuthUtil;
import standin.ShadowGooglePlayServicesUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the app: `mvn -q test -Dtest=Start [-Dlink=photoup://…] [-Dmedia=folder]`.
 * Starts the stand-in server, puts the media store over a folder, delivers the link (or the
 * launcher intent) to the activity that the manifest names for it, grants what is asked, starts
 * each activity that the app starts, hands results back, writes a PNG of each screen to
 * target/screens/ and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGooglePlayServicesUtil.class, ShadowGoogleAuthUtil.class})
public class Start {

    // screens numbers the PNG files, so they sort in the order the screens were shown.
    private final Application app = RuntimeEnvironment.getApplication();
    private int screens = 0;

    @Test
    public void run() throws Exception {
        Device.startServer();
        MediaStoreProvider.root = new File(System.getProperty("media", "target/standin/media"));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // A browser that accepts http and https lets web links resolve to another package, so the
        // loop reports who opens them instead of finding nothing.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        String link = System.getProperty("link", "");
        // Without a link, the launcher intent is used; a link gets the BROWSABLE category, as one
        // sent from a web page would.
        Intent intent = link.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        Activity caller = null;
        while (intent != null) {
            // MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT, the same rule
            // startActivity applies to implicit intents.
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // An explicit component is taken as is; otherwise the resolved activity is used.
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : target == null ? null : new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
            // The run ends here when no activity matches or the match belongs to another package,
            // such as the browser registered above.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("=> " + (component == null ? "nothing on the device opens " : component.flattenToShortString() + " opens ") + intent.getDataString());
                return;
            }
            System.out.println("=> " + component.getShortClassName() + " " + intent);
            // setup drives the activity through create, start and resume; asSubclass throws if the
            // named class is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent.setComponent(component)).setup().get();
            settle();
            ShadowActivity shadow = shadowOf(activity);
            // Only the last permission request is answered, and every permission in it is granted.
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null) {
                System.out.println("   grants " + Arrays.toString(asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // A new int array is all zeros, and zero is PERMISSION_GRANTED, so each permission
                // reports as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                settle();
            }
            show(activity);
            // The result is passed back only when this activity is finishing and its caller
            // started something for a result; intent is the one that started this activity.
            if (activity.isFinishing() && caller != null && shadowOf(caller).getNextStartedActivityForResult() != null) {
                shadowOf(caller).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            System.out.println("   " + (activity.isFinishing() ? "finished" : "stays open"));
            // All started intents are drained; the last one that is not a permission request
            // becomes the next intent, and when there is none the loop ends.
            intent = null;
            for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    intent = started;
                }
            }
            caller = activity;
        }
    }

    /** Lets the main looper and the app's background work run for a while. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms of looper time and 50 ms of real sleep give 2 s of app time and
        // about 1 s of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The latest dialog may come from an earlier screen, so it is used only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        // A root that has not been laid out has zero size and gets no PNG, but its texts are still
        // printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Names follow the count and class, so the third screen gets a name starting with
            // "03-".
            File png = new File("target/screens", String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screen " + png);
        }
        printTexts(activity.getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The latest toast is kept across the run, so a toast from an earlier screen is printed
        // again.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; child views are then walked in order, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
