/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.core;

/** Which camera a use case runs on. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
