/*
 * Immutable holder of an image URL, its hash and its resolution.
 */
package games.my.mrgs.showcase.internal.data;

public class SuitableImage {

    public final String url;
    public final String hash;
    public final int resolution;

    public SuitableImage(String url, String hash, int resolution) {
        this.url = url;
        this.hash = hash;
        this.resolution = resolution;
    }
}
