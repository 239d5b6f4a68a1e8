/*
 * Shared base for the app's activities: on creation it engages the killswitch check with a key
 * from string resources, it wraps the base context for Calligraphy fonts, and it offers two
 * long-lived Snackbar helpers that differ only in the message color.
 */
package belretia.jeancoutu.uploader;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dralanor.gokillswitch.Killswitch;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "JeanCoutuUploader";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, passing this activity, the configured key and a light device
        // dialog theme.
        Killswitch.getInstance().engage(this, getString(R.string.config_killswitch_key), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showErrorMessage(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View v = snackbar
                .getView();
        // R.id.snackbar_text is the message TextView inside the Snackbar layout; recoloring it
        // changes only the text, red here and green in showSuccessMessage.
        TextView tv = v.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.RED);
        snackbar.show();
    }

    public void showSuccessMessage(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View v = snackbar
                .getView();
        TextView tv = v.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.GREEN);
        snackbar.show();
    }

}
