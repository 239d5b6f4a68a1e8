package belretia.jeancoutu.uploader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = -1;
    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_WIFI = 1;

    /**
     * -1 without a connection, 0 on mobile data, 1 on Wi-Fi or any other connection that is not
     * mobile data.
     */
    public static int getConnectivityType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_WIFI;
    }
}
