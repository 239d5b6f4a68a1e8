/*
 * Builds the web address a client is redirected to after upload, from a map of request parameters
 * keyed by the PARAM_ constants. A Photoset module gets a product path with the project key as its
 * only query value; every other module, including a missing one, gets the viewer path with the
 * remaining values as data- query fields.
 */
package belretia.jeancoutu.uploader;

import java.util.HashMap;

public class UploadAPI {

    public static final String PARAM_MODULE = "module";
    public static final String PARAM_CULTURE = "culture";
    public static final String PARAM_SESSION_ID = "sessionId";
    public static final String PARAM_PROJECT_KEY = "projectKey";
    public static final String PARAM_PRODUCT_KEY = "productKey";
    public static final String PARAM_CLOSE_URL = "closeUrl";
    public static final String PARAM_THEME_ID = "themeId";
    public static final String PARAM_PRODUCT_ID = "productId";
    public static final String PARAM_GROUP_KEY = "groupKey";
    public static final String PARAM_MAX_RESIZE = "maxResize";
    public static final String PARAM_PRODUCT_WIDTH = "productWidth";
    public static final String PARAM_PRODUCT_HEIGHT = "productHeight";
    public static final String PARAM_CLASS_CODE = "classCode";

    public static final String MODULE_TYPE_PHOTOSET = "Photoset";
    public static final String MODULE_TYPE_MEDIACLIP = "Mediaclip";

    public static final String getRedirectUrl(HashMap<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(BuildConfig.BASE_URL);

        String module = params.get(PARAM_MODULE);
        // The module check ignores case, so "photoset" and "PHOTOSET" both pick this branch.
        // Example: product key P1 and project key K9 give BASE_URL +
        // "Modules/en#/Project/Products/P1?projectKey=K9".
        if (module != null && module.equalsIgnoreCase(MODULE_TYPE_PHOTOSET)) {
            urlBuilder.append(BuildConfig.REDIRECT_PHOTOSET_PATH)
                    .append(params.get(PARAM_PRODUCT_KEY))
                    .append("?")
                    .append("projectKey=")
                    .append(params.get(PARAM_PROJECT_KEY));
        } else {
            // Query names differ from map keys: sessionId is sent as data-sessionKey, projectKey
            // as data-projectId and themeId as data-themeUrl. Values are appended exactly as
            // stored, and a key absent from the map appends the text "null", since
            // StringBuilder.append does so for a null String.
            urlBuilder.append(BuildConfig.REDIRECT_OTHERS_PATH)
                    .append("?")
                    .append("module=")
                    .append(params.get(PARAM_MODULE))
                    .append("&")
                    .append("culture=")
                    .append(params.get(PARAM_CULTURE))
                    .append("&")
                    .append("data-productId=")
                    .append(params.get(PARAM_PRODUCT_ID))
                    .append("&")
                    .append("data-sessionKey=")
                    .append(params.get(PARAM_SESSION_ID))
                    .append("&")
                    .append("data-projectId=")
                    .append(params.get(PARAM_PROJECT_KEY))
                    .append("&")
                    .append("data-groupKey=")
                    .append(params.get(PARAM_GROUP_KEY))
                    .append("&")
                    .append("data-closeUrl=")
                    .append(params.get(PARAM_CLOSE_URL))
                    .append("&")
                    .append("data-themeUrl=")
                    .append(params.get(PARAM_THEME_ID));
        }
        return urlBuilder.toString();
    }
}
