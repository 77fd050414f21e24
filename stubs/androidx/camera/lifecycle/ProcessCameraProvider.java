/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds use cases to the camera; the one provider of the process is ready at once, or, as a
 * device's camera service can take, readyAfterMillis after it is asked for.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    public static long readyAfterMillis = 0;
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (readyAfterMillis <= 0) return Futures.immediateFuture(INSTANCE);
        SettableFuture<ProcessCameraProvider> future = SettableFuture.create();
        new Handler(Looper.getMainLooper()).postDelayed(() -> future.set(INSTANCE), readyAfterMillis);
        return future;
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.setBound(true);
        }
        bound.addAll(Arrays.asList(useCases));
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            useCase.setBound(false);
        }
        bound.clear();
    }
}
