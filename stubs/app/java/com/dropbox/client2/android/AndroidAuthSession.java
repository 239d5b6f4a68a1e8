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

    private boolean authenticationStarted;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public void startOAuth2Authentication(Context context) {
        authenticationStarted = true;
        Log.i("AndroidAuthSession", "Dropbox stand-in: sign-in started; it succeeds when finished");
    }

    public boolean authenticationSuccessful() {
        return authenticationStarted;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!authenticationStarted) {
            throw new IllegalStateException("No successful Dropbox authentication to finish");
        }
        authenticationStarted = false;
        setOAuth2AccessToken("stub-token-" + System.nanoTime());
    }
}
