/*
 * Shared helpers for the own-ad tests. Recorder turns the load and show delegate calls into
 * strings that the tests take in order. The other helpers locate a campaign's cache directory,
 * count file downloads on the server, and build small PNG, MP4 and zip payloads for campaigns.
 */
package games.my.mrgs;

import games.my.mrgs.advertising.MRGSAdvert;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import server.StandInServer;

/** Shared pieces of the own-ads tests: a recording delegate and the campaign files. */
final class OwnAds {

    private OwnAds() {}

    /** Records what the load and show delegates are told, on the main thread. */
    static final class Recorder implements MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
        /**
         * Every delegate call in the order it came, such as "loaded", "loadingError" or "finished
         * true".
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Index of the next call that await has not yet used up.
         */
        private int seen;

        @Override
        public void onAdvertisingLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdvertisingLoadingError() {
            calls.add("loadingError");
        }

        @Override
        public void onAdvertisingFinished(boolean isSuccess) {
            calls.add("finished " + isSuccess);
        }

        /** Waits for the next call and checks it is the expected one. */
        void await(String expected) throws InterruptedException {
            // Waits until a call past seen exists. If none arrives the assert compares against
            // "nothing", and the message lists all calls. seen grows even on a match, so two
            // awaits of "loaded" need two separate calls.
            SdkRun.await(() -> calls.size() > seen);
            org.junit.Assert.assertEquals(calls.toString(), expected, calls.size() > seen ? calls.get(seen) : "nothing");
            seen++;
        }
    }

    static File campaignDir(String campaignId) {
        // Campaign files are cached under cacheDir/piligrim/campaignId, e.g.
        // cacheDir/piligrim/static-1/image.png.
        return new File(new File(MRGService.getAppContext().getCacheDir(), "piligrim"), campaignId);
    }

    /** The GETs of the campaign files named name (any campaign). */
    static long fetches(StandInServer server, String name) {
        // The list is locked while streamed, as the other readers of server.requests do.
        synchronized (server.requests) {
            return server.requests.stream()
                    .filter(r -> r.path.startsWith("/files/ads/") && r.path.endsWith("/" + name)).count();
        }
    }

    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One pixel is set from the size, so images of different sizes differ in content. For
        // example png(30, 20) writes 237590 and png(20, 30) writes 158410.
        image.setRGB(1, 1, width * 7919 + height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The start of an mp4 file: enough for the stand-in to name it video.mp4. */
    static byte[] mp4(String marker) {
        byte[] tail = marker.getBytes(StandardCharsets.UTF_8);
        // A 24-byte "ftyp" box of brand "isom", the usual opening of an MP4 file.
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        byte[] video = new byte[head.length + tail.length];
        System.arraycopy(head, 0, video, 0, head.length);
        // The marker follows the header, so each call with a different marker gives a different
        // file.
        System.arraycopy(tail, 0, video, head.length, tail.length);
        return video;
    }

    /** A playable's archive holding index.html and js/game.js, with no entry of its own for js/, as most tools write it. */
    static byte[] playableZip(String html) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray, since closing writes the zip's central
        // directory; without it the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // Writing js/game.js with no "js/" entry means unpacking must create the parent
            // directory itself.
            zip.putNextEntry(new ZipEntry("js/game.js"));
            zip.write("play();".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
