/*
 * Checks how Killswitch reacts to the server's verdict for this app's version. The installed
 * version code is set to 77, and each test sets the server's answer through Device settings under
 * keys prefixed "killswitch.77.". A callback registered before each test and removed after it
 * records which verdict fired. Opening WebViewActivity starts the check, and the tests then read
 * the dialog it shows, the activity it starts and whether the process was killed.
 */
package com.dralanor.gokillswitch;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import belretia.jeancoutu.uploader.webview.WebViewActivity;
import standin.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KillswitchTest {
    private final List<String> events = new ArrayList<>();
    private final Killswitch.KillswitchCallback callback = new Killswitch.KillswitchCallback() {
        public void onAlert() { events.add("alert"); }
        public void onKill() { events.add("kill"); }
        public void onOk() { events.add("ok"); }
        public void onError() { events.add("error"); }
    };
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        // The keys passed to Device.settings in open() are prefixed with this same version number,
        // 77.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(77);
        Killswitch.getInstance().addCallback(callback);
    }

    @After
    public void tearDown() {
        Killswitch.getInstance().removeCallback(callback);
    }

    /** Opens a screen while the server answers version 77 so; waits for the awaited event, or for a new dialog when null. */
    private AlertDialog open(String awaited, String... settings) throws Exception {
        // Rewrites the names in the caller's array in place, so an array passed here cannot be
        // reused. For example, "action" becomes "killswitch.77.action".
        for (int i = 0; i < settings.length; i += 2) settings[i] = "killswitch.77." + settings[i];
        Device.settings(settings);
        events.clear();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.intent(app, "http://a.example/")).setup();
        // Polls in real time for up to 100 rounds of 50 ms, about 5 seconds, until the awaited
        // event arrives or, when awaited is null, until a different dialog than the one shown
        // before appears.
        for (int i = 0; i < 100 && (awaited == null ? ShadowAlertDialog.getLatestAlertDialog() == before : !events.contains(awaited)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(awaited == null ? dialog != before : events.contains(awaited));
        // Returns null when no new dialog was shown, which is how the ok and error tests prove
        // that nothing popped up.
        return dialog == before ? null : dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okShowsNothingAndCallsOnOk() throws Exception {
        assertNull(open("ok"));
    }

    @Test
    public void serverErrorCallsOnErrorWithoutDialog() throws Exception {
        assertNull(open("error", "status", "500"));
    }

    @Test
    public void alertShowsTheServersMessageAndButtons() throws Exception {
        // Going by these assertions, entries in buttons are split by ';' and their fields by '|'.
        // The cancel entry becomes the negative button, and the url entry becomes the positive
        // button with its address.
        AlertDialog dialog = open(null, "action", "alert", "message", "New version", "buttons", "cancel|Later;url|Get it|https://get.example/");
        assertEquals("New version", shadowOf(dialog).getMessage());
        assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Dismissing an alert only closes it: the alert event has fired, no activity is started
        // and the process keeps running.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(events.contains("alert"));
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog = open(null, "action", "alert", "buttons", "url|Get it|https://get.example/");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://get.example/", opened.getDataString());
        assertTrue(events.contains("alert"));
        assertFalse(events.contains("kill") || ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void killEndsTheAppByButtonOrCancelAndOpensTheStoreWithoutUrl() throws Exception {
        // A kill button with no address opens the store page built from the package name, and the
        // process is killed after the kill event.
        click(open(null, "action", "kill", "buttons", "url|Update"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(events.contains("kill") && ShadowProcess.wasKilled(Process.myPid()));

        // Clearing the killed list lets the next assertion prove that cancelling the dialog kills
        // the process again by itself.
        ShadowProcess.clearKilledProcesses();
        open(null, "action", "kill").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("kill") && ShadowProcess.wasKilled(Process.myPid()));
    }
}
