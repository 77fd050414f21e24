/*
 * A GLSurfaceView that turns one-finger drags into X/Y rotation and two-finger pinches into a
 * change of view radius, and hands rotation, translation, force and stroke data to a HandRenderer,
 * mostly by writing its fields directly. Every forwarding method does nothing until setRenderer
 * has stored a renderer. initScaleGestureDetector must run before the first touch event, because
 * onTouchEvent calls the detector with no null check. viewRadius is shared by the two gestures: a
 * pinch rewrites it, and each drag sends it back as the renderer's lookDistance. The preset views
 * clear the renderer's rotation and then apply fixed rotations.
 */
package com.zenrino.seal.Charts;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.json.JSONArray;

public class HandGLSurfaceView extends GLSurfaceView {

    private static final String TAG = "HandRenderer";

    /**
     * Last touch position seen while exactly one first finger is down; each move event measures
     * its delta from here.
     */
    private float                  mPreviousX;
    private float                  mPreviousY;
    private HandRenderer           mRenderer;

    /**
     * Pixels-per-unit divisor for drag deltas, supplied by setRenderer.
     */
    private float                  mDensity;

    private ScaleGestureDetector   mScaleGestureDetector;
    private Context                mContext;
    private boolean                isRotationEnabled = true;   // to enable rotation by touch

    /**
     * Radius sent with every drag; setRenderer seeds it from the renderer's lookDistance and each
     * pinch step recomputes it.
     */
    private float                  viewRadius = 15.0f; // default viewpoint radius
        private int touchCnt = 0;
        public void onQuatRotation(float[] quat){
        }

    public float getFixViewRadius() {
        return fixViewRadius;
    }

    public void setFixViewRadius(float fixViewRadius) {
        this.fixViewRadius = fixViewRadius;
    }

    /**
     * When positive, a pinch forces viewRadius to this value and skips changeView, so pinch zoom
     * stops changing the renderer; zero or below keeps normal pinch zoom.
     */
    private float                  fixViewRadius = 0; // if set, will use this as default radius and don't change it



    public HandGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * getAction() is not masked, so secondary-finger down/up events match neither case. touchCnt
     * therefore counts only first-finger down/up (a cancelled gesture ends like an up), and
     * rotation runs while it is exactly 1.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(e != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchCnt++;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchCnt--;
                    break;
            }
            // Let the ScaleGestureDetector inspect all events.
            mScaleGestureDetector.onTouchEvent(e);

            if(touchCnt == 1 && isRotationEnabled) {
                // MotionEvent reports input details from the touch screen
                // and other input controls. In this case, you are only
                // interested in events where the touch position changed.

                float x = e.getX();
                float y = e.getY();

                // A down event only records the position, so the first move's delta is measured
                // from where the finger landed.
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mRenderer != null) {
                        float dx = x - mPreviousX;
                        float dy = y - mPreviousY;

                        // Vertical motion drives X rotation and horizontal motion drives Y
                        // rotation, e.g. dx = 100 px at density 2 gives rotationY = 100 / 2 / 2 =
                        // 25; each move overwrites the renderer's rotateX/rotateY with this
                        // per-event delta.
                        float rotationX = (dy / mDensity / 2);
                        float rotationY = (dx / mDensity / 2);
                        changeView(viewRadius, rotationX, rotationY);
                    }
                }
                // Updated on every single-finger event, including down, so the next delta is
                // relative to this event.
                mPreviousX = x;
                mPreviousY = y;
            }
            // Consuming every event is what keeps the move and up events of the gesture arriving
            // here.
            return true;
        }
        else{
            return super.onTouchEvent(e);
        }
    }

    /**
     * Writes only slot 0 and sets the count to 1, switching the renderer to a single sample; after
     * onRotationMovementForce, slot 0 is the caller's own array, which is thus modified.
     */
    public void onGivenRotation(float x, float y, float z) {
        if(mRenderer != null){
            mRenderer.mDeltaX[0] = x;
            mRenderer.mDeltaY[0] = y;
            mRenderer.mDeltaZ[0] = z;
            // number of data points
            mRenderer.mDataLen = 1;
        }
    }

    public void onGivenMovement(float x, float y, float z) {
        if(mRenderer != null){
            mRenderer.mMoveX[0] = x;
            mRenderer.mMoveY[0] = y;
            mRenderer.mMoveZ[0] = z;
            // number of data points
            mRenderer.mDataLen = 1;
        }
    }

    public void onForceChange(int force) {
        if(mRenderer != null){
            mRenderer.mForce[0] = force;
            // number of data points
            mRenderer.mDataLen = 1;
        }
    }

    /**
     * [x, y, z] rotation + [z, x, y] translate
     * */
    public void onRotationMovement(float rx, float ry, float rz, float tz, float tx, float ty){
        if(mRenderer != null){
            mRenderer.mDeltaX[0] = rx;
            mRenderer.mDeltaY[0] = ry;
            mRenderer.mDeltaZ[0] = rz;
            mRenderer.mMoveX[0] = tx;
            mRenderer.mMoveY[0] = ty;
            mRenderer.mMoveZ[0] = tz;
        }
    }

    /**
     * Takes the renderer's mdrawing permit while swapping all seven array references and the
     * length, so code holding that permit sees the whole old set or the whole new set. The arrays
     * are stored by reference, not copied, and the length comes from rx alone. An interrupt during
     * acquire is caught here, so nothing changes and no exception reaches the caller despite the
     * throws clause.
     */
    public void onRotationMovementForce(float rx[], float ry[], float rz[], float tz[], float tx[], float ty[], int f[]) throws InterruptedException {
        if(mRenderer != null){
            try {
                // assert: all arrays have the same length
                // number of data points
                mRenderer.mdrawing.acquire();
                Log.e(TAG, "change mDataLen to : " + String.valueOf(rx.length));
                mRenderer.mDataLen = rx.length;
                mRenderer.mDeltaX = rx;
                mRenderer.mDeltaY = ry;
                mRenderer.mDeltaZ = rz;
                mRenderer.mMoveX = tx;
                mRenderer.mMoveY = ty;
                mRenderer.mMoveZ = tz;
                mRenderer.mForce = f;
                mRenderer.mDataLen = rx.length;
                mRenderer.mdrawing.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setData(JSONArray strokeDetail,int fromSegmentNo, int numOfSegments, int highlightIndex, int[] sensorType, SparseBooleanArray sensorTypeVisible){
        if(mRenderer != null){
            mRenderer.setDataV2(strokeDetail,fromSegmentNo,numOfSegments, highlightIndex, sensorType,sensorTypeVisible);
        }
    }

    public void setData(JSONArray handraw,int deviceType){
        if(mRenderer != null){
            mRenderer.setData(handraw,deviceType);
        }
    }

    public void setDataWithHighlight(JSONArray handraw,int highlightIndex, int deviceType){
        if(mRenderer != null){
            mRenderer.setData(handraw,highlightIndex, deviceType);
        }
    }

    /**
     * Top view: clear rotation, then 90 degrees about Y followed by 90 degrees about X; the order
     * of the two turns matters.
     */
    public void topView(){
        if(mRenderer != null){
            mRenderer.resetRotation();
            mRenderer.rotateView(90, 0, 1.0f, 0);
            mRenderer.rotateView(90, 1.0f, 0, 0);
        }
    }

    public void sideView(){
        if(mRenderer != null){
            mRenderer.resetRotation();
            mRenderer.rotateView(90, 0, 1.0f, 0);
        }
    }

    /**
     * Front view: clear rotation, then a half turn about Y.
     */
    public void frontView(){
        if(mRenderer != null){
            mRenderer.resetRotation();
            mRenderer.rotateView(180, 0, 1.0f, 0);
        }
    }

    /** changeView
     *
     * r: view point radius [float]
     * x: rotation across X-axis [float]
     * y: rotation across Y-axis [float]
     *
     * */
    public void changeView(float r, float x, float y) {
        // Assigns absolute values; r becomes the renderer's lookDistance directly.
        if(mRenderer != null){
            mRenderer.lookDistance = r;
            mRenderer.rotateX = x;
            mRenderer.rotateY = y;
        }
    }

    /** sets graph type for rendering
     *
     * should follow enum HandGraphType defined in HandRenderer.java
     * */
    public void setHandGraphType(HandRenderer.HandGraphType t) {
        if(mRenderer != null){
                mRenderer.setHandGraphType(t);
        }
    }

    /** set center of the view point*/
    public void changeView(float x, float y, float z, float lx, float ly, float lz) {
        // Sets the eye position (x, y, z) and the look-at point (lx, ly, lz) in the renderer.
        if(mRenderer != null){
            mRenderer.eyeX = x;
            mRenderer.eyeY = y;
            mRenderer.eyeZ = z;

            mRenderer.lookX = lx;
            mRenderer.lookY = ly;
            mRenderer.lookZ = lz;
        }
    }

    /**
     * Fields are stored before super.setRenderer starts the GL thread, and viewRadius copies the
     * renderer's lookDistance so the first drag keeps the current distance; GLSurfaceView accepts
     * only one setRenderer call per view.
     */
    public void setRenderer(HandRenderer renderer, float density){

        mRenderer = renderer;
        mDensity = density;
        viewRadius = mRenderer.lookDistance;
        super.setRenderer(renderer);
    }

    /**
     * Null until setRenderer has run.
     */
    public Renderer getRenderer() {
        return mRenderer;
    }

    public void initScaleGestureDetector(Context c){

        // Only the first call builds the detector; later calls, even with another context, are
        // ignored.
        if(mScaleGestureDetector == null) {
            mContext = c;
            mScaleGestureDetector = new ScaleGestureDetector(mContext,  new ScaleGestureDetector.OnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) {
                    if(mRenderer != null){
                        // Re-reading lookDistance picks up distances set elsewhere, such as
                        // through changeView, before scaling.
                        viewRadius = mRenderer.lookDistance;
                    }

                    if(fixViewRadius > 0){
                        viewRadius = fixViewRadius;
                    } else {
                        // Dividing by the factor zooms in when fingers spread: radius 15 with
                        // factor 1.5 gives 10. The zero rotations mean a pinch step adds no
                        // rotation.
                        viewRadius /= detector.getScaleFactor();
                        changeView(viewRadius, 0, 0);
                    }
                    Log.d(TAG, "scaling factor: " + detector.getScaleFactor() + " viewRadius" + String.valueOf(viewRadius));
                    return true;
                }

                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    Log.d(TAG, "scale begin");
                    return true;
                }

                public void onScaleEnd(ScaleGestureDetector detector) {
                    Log.d(TAG, "scale end");
                }
            });
        }
    }

    public boolean isRotationEnabled() {
        return isRotationEnabled;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        isRotationEnabled = rotationEnabled;
    }

    public void setHighLightIndex(int idx){
        if(mRenderer != null){
            mRenderer.setHighlightIndex(idx);
        }
    }
}
