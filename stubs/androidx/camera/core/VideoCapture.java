/* Stand-in for CameraX (androidx.camera), whose served releases lack this VideoCapture: no camera, only what the app calls. */
package androidx.camera.core;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Records video into a file. Without a camera the file gets no frames: recording opens the
 * file, stopping closes it, and the callback hears that it was saved, or of the error.
 */
public final class VideoCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_INVALID_CAMERA = 5;
    public static final int ERROR_RECORDING_IN_PROGRESS = 6;

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    private FileOutputStream output;
    private File outputFile;
    private Executor executor;
    private OnVideoSavedCallback callback;

    private VideoCapture() {
    }

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (!isBound()) {
            executor.execute(() -> callback.onError(ERROR_INVALID_CAMERA, "Not bound to a camera", null));
            return;
        }
        if (output != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "A recording is in progress", null));
            return;
        }
        try {
            output = new FileOutputStream(options.file);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
            return;
        }
        outputFile = options.file;
        this.executor = executor;
        this.callback = callback;
    }

    public void stopRecording() {
        if (output == null) return;
        FileOutputStream stream = output;
        output = null;
        Executor executor = this.executor;
        OnVideoSavedCallback callback = this.callback;
        try {
            stream.close();
            Uri uri = Uri.fromFile(outputFile);
            executor.execute(() -> callback.onVideoSaved(new OutputFileResults(uri)));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(ERROR_FILE_IO, e.getMessage(), e));
        }
    }

    public static final class Builder {
        /**
         * This stub ignores the ratio, while CameraX uses the target aspect ratio to choose the
         * recording resolution.
         */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
