/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.core;

/** Something done with a camera once it is bound to one. */
public abstract class UseCase {
    private boolean bound;

    boolean isBound() {
        return bound;
    }

    /** Set by the camera provider when it binds or unbinds this use case. */
    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
