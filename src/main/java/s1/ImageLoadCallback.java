/*
 * Told that an image under the given key has loaded, with a status code.
 */
package s1;

public interface ImageLoadCallback {
    void onLoaded(Object key, int status);
}
