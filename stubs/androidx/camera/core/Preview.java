/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.core;

/** Shows what the camera sees on a surface; with no camera here, the surface stays blank. */
public final class Preview extends UseCase {
    /** Where the preview is shown. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
