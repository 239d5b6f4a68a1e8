/*
 * Keeps one shared Dropbox client and the OAuth2 access token that backs it, stored in the app's
 * package-named private preferences. startAuthFlow replaces the client with a token-less session
 * and launches sign-in; finishAuthFlow, called on that same session, saves the granted token;
 * getDropboxAPI otherwise builds the client once from the saved token.
 */
package belretia.jeancoutu.uploader.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

public class DropboxService {

    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    private static DropboxService instance;
    private static final String PREFS_ACCESS_TOKEN = "dropbox_access_token";

    private DropboxAPI<AndroidAuthSession> dropboxAPI;

    protected DropboxService() {
    }

    public static DropboxService getInstance() {
        if (instance == null) {
            instance = new DropboxService();
        }
        return instance;
    }

    public String getAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PREFS_ACCESS_TOKEN, null);
    }

    /**
     * The client is built only once, so a token saved later does not reach it unless startAuthFlow
     * has replaced the client.
     */
    public DropboxAPI<AndroidAuthSession> getDropboxAPI(Context context) {
        if (dropboxAPI == null) {
            AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
            AndroidAuthSession session = new AndroidAuthSession(appKeys);
            String tokenText = getAccessToken(context);
            session.setOAuth2AccessToken(tokenText);
            dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
        }
        return dropboxAPI;
    }

    public void startAuthFlow(Context context) {
        AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);
        // finishAuthFlow relies on this exact session object, so dropboxAPI must not be replaced
        // between the two calls.
        dropboxAPI.getSession().startOAuth2Authentication(context);
    }

    public void finishAuthFlow(Context context) {
        // Does nothing unless the session reports a successful sign-in; an IllegalStateException
        // from finishing is logged and no token is stored.
        if (dropboxAPI.getSession().authenticationSuccessful()) {
            try {
                dropboxAPI.getSession().finishAuthentication();

                String accessToken = dropboxAPI.getSession().getOAuth2AccessToken();
                storeAccessToken(accessToken, context);
            } catch (IllegalStateException e) {
                Log.i("DbAuthLog", "Error authenticating", e);
            }
        }
    }

    private void storeAccessToken(String accessToken, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        prefs.edit().putString(PREFS_ACCESS_TOKEN, accessToken).apply();
    }
}
