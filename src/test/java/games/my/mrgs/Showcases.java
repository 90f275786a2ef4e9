/*
 * Test helpers for the showcase: Listener collects the showcase's new-content and show-finished
 * callbacks as strings, and initGameCentre starts the SDK, attaches one Listener as both
 * listeners, then blocks until an iuas_check_roller action has come in and the showcase reports it
 * can show content. reloadFromServer and comeBack send the activity to the background and back, so
 * the showcase runs its check again. image, png and centre give a campaign's cached banner file, a
 * one-colour PNG to serve, and the colour a drawable shows at its centre, so a served colour can
 * be compared with the drawn one.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import games.my.mrgs.showcase.MRGSShowcase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Shared pieces of the showcase tests: the listeners MRGServiceCpp.initGameCentre sets, banners and their images. */
final class Showcases {

    private Showcases() {}

    /** Records what the showcase's listeners hear, as MRGServiceCpp.initGameCentre's do. */
    static final class Listener implements MRGSShowcase.OnNewContentListener, MRGSShowcase.OnShowListener {
        /**
         * Filled in arrival order: onNewContent adds "new N" with the count, and onShowFinished
         * adds "closed".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onNewContent(int newContentCount) {
            calls.add("new " + newContentCount);
        }

        @Override
        public void onShowFinished() {
            calls.add("closed");
        }

        /**
         * Waits only until the list holds at least as many entries as expected, then compares the
         * whole list. With expected "new 1" and calls already holding "new 1" and "closed", the
         * wait ends at once and the assert fails. A call that arrives after the comparison is not
         * seen.
         */
        void await(String... expected) throws InterruptedException {
            SdkRun.await(() -> calls.size() >= expected.length);
            assertEquals(List.of(expected), calls);
        }
    }

    /** Starts the SDK, sets the listeners as MRGServiceCpp.initGameCentre does, and waits for the check of the start. */
    static Listener initGameCentre() throws Exception {
        SdkRun.start();
        Listener listener = new Listener();
        MRGSShowcase.getInstance().setNewContentListener(listener);
        MRGSShowcase.getInstance().setShowListener(listener);
        SdkRun.awaitActions("iuas_check_roller", 1);
        // The (empty) slider of the start's check is taken in before the test goes on.
        SdkRun.await(() -> MRGSShowcase.getInstance().canShowContent());
        return listener;
    }

    /** The game comes back to the foreground with nothing loaded: the showcase checks for its slider again. */
    static void reloadFromServer() {
        // Clearing comes first, so the showcase has nothing loaded when the activity resumes.
        MRGSShowcase.getInstance().clearLoadedData();
        comeBack();
    }

    /** The game goes to the background and comes back. */
    static void comeBack() {
        // The Robolectric controller walks the activity through pause, stop, restart and resume,
        // the order Android uses when an app leaves the foreground and comes back.
        SdkRun.controller.pause().stop();
        SdkRun.controller.restart().resume();
        SdkRun.idle();
    }

    /** The cached low quality image of the campaign. */
    static File image(String campaignId) {
        // For campaign "c1" this gives <cacheDir>/showcase/c1/banner_800-800.png.
        File cache = new File(MRGService.getAppContext().getCacheDir(), "showcase");
        return new File(new File(cache, campaignId), "banner_800-800.png");
    }

    /** A PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, and all 60x40 pixels get the same rgb. The PNG is written to
        // memory only, so the bytes can be served straight away.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The colour at the centre of the drawable drawn at 200x100, without alpha. */
    static int centre(Drawable drawable) {
        // setBounds makes the drawable fill the whole 200x100 bitmap, so (100, 50) is its centre
        // whatever the image's own size. The mask drops the alpha byte: opaque red 0xFFFF0000
        // gives 0xFF0000, the same int that was passed to png.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 200, 100);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(100, 50) & 0xFFFFFF;
    }
}
