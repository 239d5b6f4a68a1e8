// Stand-in for the Dropbox SDK (com.dropbox.client2), which no registry serves: the Android
// session. Its sign-in is a plain stand-in with no network: startOAuth2Authentication records that
// a sign-in was started, the next authenticationSuccessful() then answers true, and
// finishAuthentication() sets a fresh made-up token.
package com.dropbox.client2.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

    private static final String TAG = "AndroidAuthSession";

    // Static because the sign-in outlives the session object that started it.
    private static volatile boolean sAuthenticationStarted;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        super(appKeyPair);
    }

    public void startOAuth2Authentication(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        sAuthenticationStarted = true;
        Log.i(TAG, "Dropbox stand-in: sign-in started; it succeeds when finished");
    }

    public boolean authenticationSuccessful() {
        return sAuthenticationStarted;
    }

    public void finishAuthentication() throws IllegalStateException {
        synchronized (AndroidAuthSession.class) {
            if (!sAuthenticationStarted) {
                throw new IllegalStateException("No successful Dropbox authentication to finish");
            }
            setOAuth2AccessToken("stub-token-" + System.nanoTime());
            sAuthenticationStarted = false;
        }
        Log.i(TAG, "Dropbox stand-in: sign-in finished, session linked");
    }
}
