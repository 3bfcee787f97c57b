/*
 * Single-method listener that receives a progress value as a float.
 */
package app.callbacks;

public interface ProgressCallback {

    void onProgress(float progress);

}
