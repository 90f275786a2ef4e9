package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import com.my.mcsocial.MCSocialImageLoader;

import engine.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

/** Images the engine downloads through the social bridge (avatars of non-Google networks). */
@RunWith(RobolectricTestRunner.class)
public class SocialImageDownloadTest {
    private static final int FACEBOOK = MRGSAuthenticationNetwork.FACEBOOK.getValue();

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
    }

    @Test
    public void downloadedImageReachesTheEngineAsBase64() throws Exception {
        byte[] png = FacebookRun.png();
        // The server serves the file under files/, so the URL is built the same way the server
        // names it.
        SdkRun.server.addFile("avatar-1001.png", png);
        String url = SdkRun.server.url() + "files/avatar-1001.png";

        MCSocialImageLoader.downloadImage(FACEBOOK, url);
        // The Base64 of the bytes that were served must match the record exactly, so any change to
        // the image bytes on the way fails here.
        assertEquals("onImageDownloaded[1, " + url + ", " + Base64.getEncoder().encodeToString(png) + "]", downloaded(url));
    }

    @Test
    public void unreachableImageGivesEmptyData() throws Exception {
        // Port 1 on the loopback address gives a URL whose download fails, so the data field is
        // expected to be empty: the record ends in ", ]".
        String url = "http://127.0.0.1:1/avatar-1001.png";
        MCSocialImageLoader.downloadImage(FACEBOOK, url);
        assertEquals("onImageDownloaded[1, " + url + ", ]", downloaded(url));
    }

    /** The engine's onImageDownloaded for the url, once it came. */
    private static String downloaded(String url) throws InterruptedException {
        // The filter matches the URL followed by a comma, so a record for a URL that only starts
        // with this one is not taken. The supplier yields null until a matching record exists.
        return SdkRun.await(() -> NativeCalls.named("onImageDownloaded").stream()
                .filter(call -> call.startsWith("onImageDownloaded[1, " + url + ",")).findFirst().orElse(null));
    }
}
