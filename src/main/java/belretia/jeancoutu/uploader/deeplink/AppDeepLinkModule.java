package belretia.jeancoutu.uploader.deeplink;

import com.airbnb.deeplinkdispatch.DeepLinkModule;

/**
 * Collects the app's @DeepLink activities; DeepLinkDispatch generates AppDeepLinkModuleLoader.
 */
@DeepLinkModule
public class AppDeepLinkModule {
}
