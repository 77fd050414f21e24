/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
