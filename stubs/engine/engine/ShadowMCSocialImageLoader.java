package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: receives a downloaded image (base64, "" when the download failed) with the url it was asked for. */
@Implements(className = "com.my.mcsocial.MCSocialImageLoader")
public class ShadowMCSocialImageLoader {

    @Implementation
    protected static void onImageDownloaded(int socialId, String url, String imageBase64Data) {
        NativeArgs.record("onImageDownloaded", socialId, url, imageBase64Data);
    }
}
