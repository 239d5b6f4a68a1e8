/*
 * Stand-in for Google sign-in on the device (Robolectric's device has none): every account gets a
 * token, which the stand-in server takes as a Bearer token.
 */
package standin;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "standin-token-" + accountName;
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope, Bundle extras) {
        return getToken(context, accountName, scope);
    }

    @Implementation
    protected static String getToken(Context context, Account account, String scope) {
        return getToken(context, account.name, scope);
    }

    @Implementation
    protected static String getToken(Context context, Account account, String scope, Bundle extras) {
        return getToken(context, account.name, scope);
    }
}
