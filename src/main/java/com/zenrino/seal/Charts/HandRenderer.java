/*
 * Draws sensor recordings as many instanced copies of body-part models with OpenGL ES 3.0, one
 * copy per recorded sample, each placed, turned and coloured from that sample. Data comes in
 * through setData, which fills flat per-sample arrays for one device, or through setDataV2, which
 * builds a SparseArray of ModelSegment per sensor; whether modelSegments is null decides which
 * path every later method takes. loadModel parses OBJ assets, and initGL uploads them once both
 * model and surface are ready. Each onDrawFrame rebuilds the view, fills per-instance buffers and
 * draws a highlighted pass, then a translucent pass.
 */
package com.zenrino.seal.Charts;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.zenrino.seal.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;

/**
 * GLSurfaceView calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on its render thread,
 * while the public setters and loaders may be called from other threads; the two semaphores below
 * are what keep those sides from touching the same data at once.
 */
public class HandRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "HandRenderer";
    private static final int MAX_INSTANCES = 128;

    /**
     * Starting value of maxForce on the single-device path; setData only ever raises it, so
     * colours there are scaled against at least 255, and a force of 128 gives a red share of about
     * 0.5.
     */
    private static final int FORCE_MAX = 0xff; //default maximum force
    /**
     * Raw displacement readings are multiplied by this factor to become GL units, so a reading of
     * 40 places the model 1.0 unit away (with both size scales at 1.0).
     */
    public static final float DISPLACEMENT_SCALE = 0.025f;
    public static final boolean HIDE_BODY = false; //Hide body models
    public static final float LEFT_RIGHT_SEPARATION = 0.0f; //Spacing in between left and right models
    /**
     * With HIDE_BODY false both derived scales are 1.0; if it were true, models would be enlarged
     * 1.5 times and the single-device X displacement stretched 4 times.
     */
    public static final float OBJECT_SIZE_SCALE = HIDE_BODY ? 1.5f : 1.0f; //Size scaling for models
    public static final float TIME_TO_DISPLACEMENT_SCALE = HIDE_BODY ? 4.0f : 1.0f; //Spacing in between two time displacements

    public static final int HIGHLIGHTED_DRAW_INTV = 1;
    public static final int NON_HIGHLIGHTED_DRAW_INTV = 2;

    /**
     * Body part a model instance is drawn as; loaders, vertex counts, client buffers and
     * buffer-object slots are all keyed by these constants.
     */
    public enum ModelType {
        HAND, FOOT, FOREARM, TORSO, HEAD, KNEE;

        public String getAssetName() {
            switch (this) {
                case HAND:
                    return HAND_ASSET_NAME;
                case FOOT:
                    return FOOT_ASSET_NAME;
                case FOREARM:
                    return FOREARM_ASSET_NAME;
                case TORSO:
                    return TORSO_ASSET_NAME;
                case KNEE:
                    return KNEE_ASSET_NAME;
                // HEAD is the only constant without its own case, so it reaches the default
                // branch.
                default:
                    return HEAD_ASSET_NAME;
            }
        }
    }

    //Asset names of models:
    public static final String HAND_ASSET_NAME = "hand.obj";
    public static final String FOOT_ASSET_NAME = "foot.obj";
    public static final String KNEE_ASSET_NAME = "knee.obj";
    public static final String FOREARM_ASSET_NAME = "forearm.obj";
    public static final String TORSO_ASSET_NAME = "torso.obj";
    public static final String HEAD_ASSET_NAME = "head.obj";
    //Model type of each sensor type, indexed by sensor type:
    public static ModelType[] modelTypes = new ModelType[]{ModelType.HAND, ModelType.HAND, ModelType.FOOT,
            ModelType.FOOT, ModelType.FOREARM, ModelType.FOREARM,
            ModelType.TORSO,ModelType.HEAD, ModelType.KNEE, ModelType.KNEE};

    /**
     * isSurfaceReady and isModelReady form a handshake: onSurfaceCreated and loadModel(int[]) each
     * set their own flag and call initGL only when the other flag is already set, so GL setup runs
     * once both the surface and the parsed models exist, in whichever order they arrive.
     */
    private boolean isSurfaceReady = false;
    private boolean isModelReady = false;
    private Context mContext;
    /**
     * Client-side hand geometry for the single-device path, filled by loadModel() and read
     * directly by drawModelsV1.
     */
    private FloatBuffer mHandPositions;
    private FloatBuffer mHandNormals;
    private int mHandPositionsBufferSize;
    private int mHandNormalsBufferSize;
    private FloatBuffer mArrowPositions;
    private FloatBuffer mArrowNormals;
    private FloatBuffer mArrowColors;

    private FloatBuffer mFootPositions;
    private FloatBuffer mFootNormals;
    private FloatBuffer aColors;
    private float[] mModelMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    private float[] mProjectionMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mLightModelMatrix = new float[16];
    /**
     * Replaced by a new map at each loadModel(int[]) call and filled by several loader threads at
     * once; createBuffers later walks its entries to build one pair of GL buffers per model.
     */
    private HashMap<ModelType, ObjLoaderV2> loaders = new HashMap<>();
    private int[] vaoId = new int[1];

    /**
     * Maps a model type to its slot i, whose positions live in vboBufferIds[2 * i] and normals in
     * vboBufferIds[2 * i + 1].
     */
    private HashMap<ModelType, Integer> vboIndices = new HashMap<>();
    private HashMap<ModelType, FloatBuffer> modelPositions = new HashMap<>();
    private HashMap<ModelType, FloatBuffer> modelNormals = new HashMap<>();

    /**
     * Per-instance model-view and model-view-projection matrices for the single-device path, split
     * into one buffer per matrix column; each column holds 4 floats per instance and feeds one of
     * four consecutive attribute locations.
     */
    private FloatBuffer[] aMVMatrixCols = new FloatBuffer[4];
    private FloatBuffer[] aMVPMatrixCols = new FloatBuffer[4];

    private final int mBytesPerFloat = 4;

    private final int mPositionDataSize = 3;
    private final int mColorDataSize = 4;
    private final int mNormalDataSize = 3;
    /**
     * The light sits at the origin of its own model space; onDrawFrame moves it to the eye
     * position each frame and converts it to eye space for the shader.
     */
    private final float[] mLightPosInModelSpace = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
    private final float[] mLightPosInWorldSpace = new float[4];
    private final float[] mLightPosInEyeSpace = new float[4];

    /**
     * mCurrentRotationMatrix holds only this frame's rotation from rotateX and rotateY, while
     * mAccumulatedRotationMatrix keeps the combined rotation of all frames and is what turns the
     * view.
     */
    private float[] mCurrentRotationMatrix = new float[16];
    private float[] mAccumulatedRotationMatrix = new float[16];

    /**
     * Distance of the eye from the look-at centre along X; onDrawFrame copies it into eyeX every
     * frame, so a new value takes effect on the next frame.
     */
    public float lookDistance = 20.0f;
    public float eyeX = 20.0f;
    public float eyeY = 0.0f;
    public float eyeZ = 0.0f;

    public float lookX= 0.0f;
    public float lookY = 0.0f;
    public float lookZ = 0.0f;
    private float upX = 0.0f;
    private float upY = 1.0f;
    private float upZ = 0.0f;

    /**
     * Pending rotation angles in degrees; onDrawFrame applies them once and then sets them back to
     * zero, so each value assigned here is consumed by a single frame.
     */
    public float rotateX=0.0f;
    public float rotateY=0.0f;

    /**
     * Bounding box of the data, written by setLookAtCentre and read by computeProjectionMatrix to
     * size the orthographic views of the time graphs.
     */
    private float maxX= 0.0f;
    private float minX= 0.0f;
    private float maxY= 0.0f;
    private float minY= 0.0f;
    private float maxZ= 0.0f;
    private float minZ= 0.0f;
    private int handVerticesCount;
    private boolean isLeft = false;
    private HashMap<ModelType, Integer> modelVerticesCount = new HashMap<>();
    private int footVerticesCount;
    private boolean use_arrow = false;
    private int mMVPMatrixHandle;
    private int mMVMatrixHandle;
    private int mColorHandle;
    private int aMVPMatrixHandle;
    private int aMVMatrixHandle;
    private int mLightPosHandle;
    private int aColorHandle;
    private int mNormalHandle;
    private int mPositionHandle;
    private int arrow_nvertices;

    /**
     * Single-device sample arrays, indexed by sample number and sized to mDataLen; volatile
     * applies to the array references, not to their elements.
     */
    public volatile float mMoveX[];
    public volatile float mMoveY[];
    public volatile float mMoveZ[];

    public volatile float mDeltaX[];
    public volatile float mDeltaY[];
    public volatile float mDeltaZ[];

    /**
     * Number of samples on the single-device path; it sizes every per-sample array and
     * per-instance buffer, and is the count along the time axis of the time graphs.
     */
    public volatile int mForce[];
    public volatile int mDataLen;

    private int mPerVertexProgramHandle;
    private int mPointProgramHandle;
    private int maxForce = FORCE_MAX;
    /**
     * Fair single-permit semaphores: mdrawing is held by setData, setDataV2 and onDrawFrame so
     * sample data and instance buffers are not replaced mid-frame, and changing_shape is held by
     * loadModel() and onDrawFrame around the hand and foot buffers.
     */
    public Semaphore mdrawing = new Semaphore(1, true);
    private Semaphore changing_shape = new Semaphore(1, true);
    private boolean use_fist;

    /**
     * A value of -1 means nothing is highlighted; zero or more selects a sample on the
     * single-device path, or a global segment position on the multi-sensor path, where each
     * segment's start offset is subtracted to find its own datum.
     */
    private int highlightIndex=-1;

    private ModelType modelType = ModelType.HAND;

    /**
     * Different types of hand graph that to show x,y,z:
     * position: PATH_POSITION
     * time vs y (side view): PATH_TIME_SIDE
     * time vs z (top view): PATH_TIME_TOP
     * time vs y (front view): PATH_TIME_FRONT
     * animation only: PATH_POSITION_ANIM_ONLY.
     */
    HandGraphType handGraphType = HandGraphType.PATH_POSITION;
    public enum HandGraphType {
        PATH_POSITION, PATH_TIME_SIDE, PATH_TIME_TOP, PATH_TIME_FRONT,PATH_POSITION_ANIM_ONLY
    }
    private int viewPortWidth=0;
    private int viewPortHeight=0;

    /**
     * Frame counting state: frames counts draws since startTime, and fps receives that count each
     * time a full second has passed.
     */
    long startTime = System.nanoTime();
    int frames = 0;
    int fps = 0;

    /**
     * A null value here is what selects the single-device path in setLookAtCentre,
     * computeProjectionMatrix, clearHandsBuffer, onDrawFrame and drawModels.
     */
    private SparseArray<ModelSegment> modelSegments; //Model data per sensor (V2 data structure)
    /**
     * Colours indexed by sensor type, read from resources; getSensorColorByType returns white for
     * any type outside this array.
     */
    int[] sensorTypeColors = new int[0];
    private int[] vboBufferIds; //Returned from glGenBuffer to buffer positions, normals.
    private boolean useVBOs = true;

    /**
     * Sensor type per sensor position; the default of eight zeros means eight hand sensors.
     */
    private int[] sensorType = new int[]{0,0,0,0,0,0,0,0};

    private int sensorCount = 1;
    /**
     * Only recomputed by setLookAtCentre for the time graphs, where it gives the length of the
     * time axis for the look-at centre and the projection.
     */
    private int maxSegmentLength = 0; //Maximum length of model data of the model segments
    /**
     * Reads use a default of true, so a sensor type with no entry is drawn.
     */
    private SparseBooleanArray sensorTypeVisible = new SparseBooleanArray(); //Visibility per sensor type

    /**
     * Creates a renderer for stroke details of several sensors.
     */
    public HandRenderer(Context context, HandGraphType handGraphType, JSONArray strokeDetail, int startOffset,
                        int numOfSegments, @NonNull int[] sensorType) {
        mContext = context;
        use_fist = true;
        this.handGraphType = handGraphType;
        sensorTypeColors = context.getResources().getIntArray(R.array.sensor_type_colors);
        // highlightIndex is still -1 at this point, so nothing is highlighted, and the null
        // visibility argument marks every sensor type with a model as visible.
        setDataV2(strokeDetail, startOffset, numOfSegments, highlightIndex, sensorType, null);
        // Loads only the model types that the given sensor types map to, deduplicated.
        loadModel(sensorType);
    }

    /**
     * Creates a renderer for the samples of a single device.
     */
    public HandRenderer(Context context, JSONArray handraw, int devicetype, HandGraphType handGraphType) {
        mContext = context;
        // The single-device view starts turned 90 degrees about Y; resetRotation discards this
        // starting turn as well.
        Matrix.setIdentityM(mAccumulatedRotationMatrix , 0);
        Matrix.rotateM(mAccumulatedRotationMatrix, 0, 90, 0.0f, 1.0f, 0.0f);
        use_fist = true;
        this.handGraphType = handGraphType;
        setData(handraw, devicetype);
        // drawModelsV1 draws the hand and foot geometry that loadModel() loads.
        loadModel();
        loadModel(new int[]{0,0,0,0,0,0,0,0});
    }

    public void setHandGraphType(HandGraphType handGraphType){
        this.handGraphType =handGraphType;
        // The look-at centre must be computed first, because it also sets the bounding box and
        // maxSegmentLength that the projection reads.
        setLookAtCentre();
        computeProjectionMatrix(viewPortWidth, viewPortHeight);
    }

    private SparseArray<ModelSegment> strokeDetailsToModelSegments(JSONArray strokeDetails, int fromSegmentNo,
                                                                   int numOfSegments, @NonNull int[] sensorType) {
        SparseArray<ModelSegment> resultModelSegments = new SparseArray<>();
        // The renderer-wide maximum is zeroed here; colour on this path uses the per-segment
        // maximum kept in each ModelSegment instead.
        maxForce = 0;
        //Preload data from json onto temporary segment
        for (int i = fromSegmentNo; i < fromSegmentNo + numOfSegments && i < strokeDetails.length(); i++) {
            JSONArray sensors = strokeDetails.optJSONArray(i);
            if (sensors != null) {
                //Loop over the samples at the segment and store the data onto the appropriate model/segment
                for (int j = 0; j < sensors.length(); j++) {
                    // Sensors whose type has no entry in modelTypes (type 10 or more) are skipped
                    // in every segment, so they never get a ModelSegment.
                    if (sensorType[j] >= HandRenderer.modelTypes.length) continue; //Ignore if it is not a valid model index
                    JSONArray sensor = sensors.optJSONArray(j);
                    if (sensor != null) {
                        // A segment is created at the first sample of its sensor, keyed by the
                        // sensor's position j; its start offset is relative to fromSegmentNo, so a
                        // sensor first seen at i = 7 with fromSegmentNo 5 starts at 2, which later
                        // aligns it with the highlight index.
                        if(resultModelSegments.get(j) == null){ //First time of set data for the new sensor
                            ModelSegment newMS = new ModelSegment(sensorType[j]);
                            newMS.setStartOffset(i - fromSegmentNo);
                            resultModelSegments.put(j , newMS);
                        }
                        //Map the sensor readings onto OpenGL coordinates
                        int force = sensor.optInt(0, 0);
                        float modelDatumDeltaX = sensor.optInt(2, 0);
                        float modelDatumDeltaY = sensor.optInt(3, 0);
                        float modelDatumDeltaZ = -sensor.optInt(1, 0);
                        float modelDatumMoveX = sensor.optInt(5, 0) * DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE;
                        float modelDatumMoveY = sensor.optInt(6, 0) * DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE;
                        // The separation constant is 0.0, so the Z shift chosen from isLeft()
                        // currently adds nothing.
                        float modelDatumMoveZ = sensor.optInt(4, 0) * DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE +
                                (resultModelSegments.get(j).isLeft() ? LEFT_RIGHT_SEPARATION : -LEFT_RIGHT_SEPARATION);
                        resultModelSegments.get(j).getModelData().add(new ModelDatum(force,
                                modelDatumMoveX, modelDatumMoveY, modelDatumMoveZ,
                                modelDatumDeltaX, modelDatumDeltaY, modelDatumDeltaZ));
                        // The per-segment maximum force becomes the divisor of the colour factor
                        // in addHandBuffer(ModelSegment, int).
                        if(force > resultModelSegments.get(j).getMaxForce()){
                            resultModelSegments.get(j).setMaxForce(force);
                        }
                    }
                }
            }
        }
        //Compute model matrices to ModelSegments which have loaded all its model data
        for(int i=0; i< resultModelSegments.size(); i++){
            ModelSegment ms = resultModelSegments.get(resultModelSegments.keyAt(i));
            ms.computeModelMatrices();

            //Allocate direct buffers for mvCols and mvpCols
            for(int j=0; j< ms.getMvCols().length; j++){
                // Each buffer holds 4 floats per datum, so 30 data give 480 bytes per column;
                // direct native-order buffers are needed because GL reads these client-side arrays
                // in drawModelsV2.
                ms.getMvCols()[j] = ByteBuffer.allocateDirect(ms.getModelData().size() * 4 * mBytesPerFloat) //one matrix column per instance
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
            }
            for(int j=0; j< ms.getMvpCols().length; j++){
                ms.getMvpCols()[j] = ByteBuffer.allocateDirect(ms.getModelData().size() * 4 * mBytesPerFloat) //one matrix column per instance
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
            }
            ms.setColors(ByteBuffer.allocateDirect(ms.getModelData().size() * 4 * mBytesPerFloat) //RGBA color per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer());
        }
        return resultModelSegments;
    }

    /**
     * Version 2 of setData(), using in-memory data structure ModelSegment
     * @param strokeDetail JSON of list of segments involved, each segment being a list of events,
     *                 each event being a list of samples from sensors at its sampled time
     * @param fromSegmentNo segment no. to begin parsing from
     * @param numOfSegments number of segments to parse from the strokeDetail attribute
     * @param highlightedModelDatumIndex Index of modelDatum which is to be highlighted
     */
    public void setDataV2(JSONArray strokeDetail, int fromSegmentNo, int numOfSegments, int highlightedModelDatumIndex,
                          @NonNull int[] sensorType, SparseBooleanArray sensorTypeVisible){
        this.sensorType = sensorType;
        //Stops at the first sensor type without a model
        for(int i = 0; i < sensorType.length && sensorType[i] < HandRenderer.modelTypes.length; i++){
            int st = sensorType[i];
            // Entries are merged into the existing map rather than replacing it; with a null
            // argument every type becomes visible, otherwise the caller's value is copied, with a
            // missing type counted as visible.
            this.sensorTypeVisible.put(st, (sensorTypeVisible == null || sensorTypeVisible.get(st, true)));
        }
        highlightIndex = highlightedModelDatumIndex;
        try{
            // The permit is held while modelSegments is swapped and the look-at centre and
            // projection are recomputed, so onDrawFrame sees either the old or the new data but
            // never a mix.
            mdrawing.acquire();
            modelSegments = strokeDetailsToModelSegments(strokeDetail, fromSegmentNo, numOfSegments, sensorType);
            setLookAtCentre();
            // Only the time graphs need a new projection, because their orthographic size depends
            // on the data ranges; the perspective frustum of the position graphs does not.
            if (handGraphType != HandGraphType.PATH_POSITION && handGraphType != HandGraphType.PATH_POSITION_ANIM_ONLY){
                computeProjectionMatrix(viewPortWidth,viewPortHeight); //reset for orthoM
            }
            mdrawing.release();
        }catch (Exception e){
            Log.e(TAG, e.toString());
            mdrawing.release();
        }

    }

    public SparseBooleanArray getSensorTypeVisible() {
        return sensorTypeVisible;
    }

    public void setSensorTypeVisible(SparseBooleanArray sensorTypeVisible) {
        // The map is replaced as given; because reads default to visible, any sensor type absent
        // from it is still drawn.
        this.sensorTypeVisible = sensorTypeVisible;
    }

    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    /**
     * Version 1 of setData(), using datum arrays instead of ModelSegment data structure
     * @param handraw List of samples from sensors
     * @param deviceType 0: left hand; 1: right hand; 2: left foot; 3: right foot
     */
    public void setData(JSONArray handraw, int deviceType) {
        // Delegates with -1, so setting data this way clears any highlight.
        setData(handraw, -1, deviceType);
    }

    public void setData(JSONArray handraw, int highlightIndex, int deviceType) {
        // Device types 2 and 3 draw feet and the rest hands; types 0 and 2 are left-side and are
        // mirrored in addHandBuffer(int).
        modelType  = (deviceType == 2 || deviceType == 3)? ModelType.FOOT : ModelType.HAND;
        isLeft = deviceType == 0 || deviceType == 2;
        this.highlightIndex = highlightIndex;
        try {
            mdrawing.acquire();
            Log.e(TAG, "change mDataLen to : " + String.valueOf(handraw.length()));
            mDataLen = handraw.length();
            // All arrays are reallocated at the new length, so samples from an earlier call never
            // remain.
            mDeltaX = new float[mDataLen];
            mDeltaY = new float[mDataLen];
            mDeltaZ = new float[mDataLen];
            mMoveX = new float[mDataLen];
            mMoveY = new float[mDataLen];
            mMoveZ = new float[mDataLen];
            mForce = new int[mDataLen];
            // Reset to 255 so that only a sample stronger than that raises the colour divisor.
            this.maxForce = FORCE_MAX;
            for (int i = 0; i < mDataLen; i++) {
                JSONArray mdata = handraw.optJSONArray(i);
                // A sample that is not an array stays zero, so the buffers below are still sized.
                if (mdata == null) continue;
                mForce[i] = mdata.optInt(0, 0);

                //Map the sensor axes onto the OpenGL axes
                mDeltaX[i] = mdata.optInt(2, 0);
                mDeltaY[i] = mdata.optInt(3, 0);
                mDeltaZ[i] = -mdata.optInt(1, 0);
                // X is also multiplied by TIME_TO_DISPLACEMENT_SCALE, which is 1.0 while HIDE_BODY
                // is false; a raw 40 then gives 1.0 unit.
                mMoveX[i] = mdata.optInt(5, 0) * DISPLACEMENT_SCALE * TIME_TO_DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE;
                mMoveY[i] = mdata.optInt(6, 0) * DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE;
                mMoveZ[i] = mdata.optInt(4, 0) * DISPLACEMENT_SCALE * OBJECT_SIZE_SCALE;
                if (mForce[i] > maxForce) {
                    maxForce = mForce[i];
                }

            }
            // Called before the buffers are allocated because it only reads the sample arrays and
            // mDataLen.
            setLookAtCentre();
            // Each of the eight column buffers holds 4 floats per sample, so 100 samples give 1600
            // bytes per column.
            aMVMatrixCols[0] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVMatrixCols[1] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVMatrixCols[2] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVMatrixCols[3] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVPMatrixCols[0] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVPMatrixCols[1] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVPMatrixCols[2] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            aMVPMatrixCols[3] = ByteBuffer.allocateDirect(mDataLen * 4 * mBytesPerFloat) //one matrix column per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // Four floats, RGBA, per sample; addHandBuffer(int) appends one colour per instance it
            // adds.
            aColors = ByteBuffer.allocateDirect(mDataLen * mColorDataSize * mBytesPerFloat) //RGBA color per instance
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            if (handGraphType != HandGraphType.PATH_POSITION && handGraphType != HandGraphType.PATH_POSITION_ANIM_ONLY){
                computeProjectionMatrix(viewPortWidth,viewPortHeight); //reset for orthoM
            }

            mdrawing.release();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mdrawing.release();
        }
    }

    /**
     * Compute lookX,lookY,lookZ and extreme values of position of data.
     * Those values are used later to determine the view and projection matrix.
     */
    private void setLookAtCentre() {
        // The multi-sensor branch derives the centre from the dx, dy and dz of every datum in
        // every segment.
        if (modelSegments != null) {
            // Position graphs always look at the origin, and the bounding box and maxSegmentLength
            // are left as they were.
            if (handGraphType == HandGraphType.PATH_POSITION || handGraphType == HandGraphType.PATH_POSITION_ANIM_ONLY) {
                lookZ = 0.0f;
                lookY = 0.0f;
                lookX = 0.0f;
                return;
            }
            // The first datum seeds all six bounds so the box spans only real data and is not
            // stretched to include zero.
            boolean first = true;
            maxSegmentLength = 0;
            for(int i=0; i< modelSegments.size(); i++){
                ModelSegment ms = modelSegments.get(modelSegments.keyAt(i));
                if(ms.getModelData().size() > maxSegmentLength){
                    maxSegmentLength = ms.getModelData().size();
                }
                for(int j=0; j< ms.getModelData().size(); j++){
                    ModelDatum md = ms.getModelData().get(j);
                    if(first){
                        maxX = md.dx;
                        minX = md.dx;
                        maxY = md.dy;
                        minY = md.dy;
                        maxZ = md.dz;
                        minZ = md.dz;
                        first = false;
                        continue;
                    }
                    if (md.dx > maxX) {
                        maxX = md.dx;
                    }
                    if (md.dx < minX) {
                        minX = md.dx;
                    }
                    if (md.dy > maxY) {
                        maxY = md.dy;
                    }
                    if (md.dy < minY) {
                        minY = md.dy;
                    }
                    if (md.dz > maxZ) {
                        maxZ = md.dz;
                    }
                    if (md.dz < minZ) {
                        minZ = md.dz;
                    }
                }
            }
            // The centre of the box is taken first, then each time graph replaces one axis with
            // the middle of the time axis.
            lookX = (minX + maxX) / 2;
            lookY = (minY + maxY) / 2;
            lookZ = (minZ + maxZ) / 2;
            // Along the time axis a datum sits at its index, so a longest segment of 40 data puts
            // the centre at 20.
            switch (handGraphType){
                case PATH_TIME_SIDE:
                    lookX = 1.0f * maxSegmentLength / 2.0f;
                    lookZ = 0.0f;
                    break;
                case PATH_TIME_TOP:
                    lookX = 1.0f * maxSegmentLength / 2.0f;
                    lookY = 0.0f;
                    break;
                case PATH_TIME_FRONT:
                    lookZ = 1.0f * maxSegmentLength / 2.0f;
                    lookX = 0.0f;
                    break;
            }
        } else { //old data structure
            // The first sample seeds the bounds; with zero samples the bounds and look-at values
            // keep their previous values.
            if (mDataLen > 0) {
                maxX = mMoveX[0];
                minX = mMoveX[0];
                maxY = mMoveY[0];
                minY = mMoveY[0];
                maxZ = mMoveZ[0];
                minZ = mMoveZ[0];
            }
            if (mDataLen > 1) {
                for (int i = 0; i < mDataLen; i++) {
                    if (mMoveX[i] > maxX) {
                        maxX = mMoveX[i];
                    }
                    if (mMoveX[i] < minX) {
                        minX = mMoveX[i];
                    }
                    if (mMoveY[i] > maxY) {
                        maxY = mMoveY[i];
                    }
                    if (mMoveY[i] < minY) {
                        minY = mMoveY[i];
                    }
                    if (mMoveZ[i] > maxZ) {
                        maxZ = mMoveZ[i];
                    }
                    if (mMoveZ[i] < minZ) {
                        minZ = mMoveZ[i];
                    }
                }
                lookX = (minX + maxX) / 2;
                lookY = (minY + maxY) / 2;
                lookZ = (minZ + maxZ) / 2;
            } else if (mDataLen == 1) {
                lookX = mMoveX[0];
                lookY = mMoveY[0];
                lookZ = mMoveZ[0];
            }
            // The same time-axis override as above, using the sample count as the length.
            switch (handGraphType){
                case PATH_TIME_SIDE:
                    lookX = 1.0f * mDataLen / 2.0f;
                    lookZ = 0.0f;
                    break;
                case PATH_TIME_TOP:
                    lookX = 1.0f * mDataLen / 2.0f;
                    lookY = 0.0f;
                    break;
                case PATH_TIME_FRONT:
                    lookZ = 1.0f * mDataLen / 2.0f;
                    lookX = 0.0f;
                    break;
            }
        }

        Log.d(TAG, "Looking at "+lookX+","+lookY+","+lookZ);
        Log.d(TAG, "X-range="+String.valueOf(maxX-minX)+", Y-range="+String.valueOf(maxY-minY)+", Z-range="+String.valueOf(maxZ-minZ));
    }

    /**
     * Load model(s) specified by modelTypes attribute
     * @param sensorType 0,1-hands; 2,3-feet; 4,5-forearm; 6-torso; 7-head; 8,9-knees
     */
    public void loadModel(@NonNull int[] sensorType) {
        // The set removes duplicates, so sensor types {0, 1, 2, 3} load only HAND and FOOT, each
        // on its own thread; types of 10 or more are ignored.
        HashSet<ModelType> modelTypesToLoad = new HashSet<>();
        for(int i=0; i< sensorType.length; i++){
            if(sensorType[i] < modelTypes.length)
                modelTypesToLoad.add(modelTypes[sensorType[i]]);
        }
        //Load the models by creating and executing threads concurrently
        loaders = new HashMap<>();
        ArrayList<Thread> threads = new ArrayList<>();
        for(ModelType mt : modelTypesToLoad){
            final String file_name = mt.getAssetName();
            // Each thread opens its asset and parses it; any exception is logged inside the
            // thread, so one failing model does not stop the others.
            Thread loadingThread = new Thread(() -> {
                Log.d(TAG, "Preload "+file_name+" obj model start.");
                try {
                    ObjLoaderV2 objLoaderV2 = ObjLoaderV2.getInstance(file_name,
                            mContext.getAssets().open(file_name), OBJECT_SIZE_SCALE);
                    // Several threads put into the same HashMap at once, so each put is serialised
                    // on the map.
                    synchronized (loaders) {
                        loaders.put(mt, objLoaderV2);
                    }
                    objLoaderV2.openfile();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "Preload "+file_name+" obj model done.");
            });
            threads.add(loadingThread);
            loadingThread.start();
        }
        // Joining every thread ensures all parsing has finished before the vertex data is used.
        for(Thread t : threads){
            try{
                t.join();
            }catch(Exception e){
                Log.e(TAG, e.toString());
            }
        }
        // Cleared so that createBuffers refills them from the new loaders the next time initGL
        // runs.
        modelVerticesCount.clear();
        modelPositions.clear();
        modelNormals.clear();
        isModelReady = true;
        if(isSurfaceReady){
            initGL();
        }
    }

    private void createBuffers() {
        // Two buffer objects per model, one for positions and one for normals, so three models
        // need six ids.
        int numOfModels = loaders.size();
        int bufferCount = numOfModels * 2; //a position and a normal buffer per model
        GLES30.glGenBuffers(bufferCount, vboBufferIds = new int[bufferCount], 0);

        //Binding buffer data to buffers of OpenGL
        int i = 0;
        // HashMap iteration order decides each model's slot; vboIndices records it so drawModelsV2
        // finds the right pair whatever that order is.
        for(Map.Entry<ModelType, ObjLoaderV2> entry : loaders.entrySet()){
            ModelType mt = entry.getKey();
            ObjLoaderV2 modelLoader = entry.getValue();

            //Load position and normal
            modelVerticesCount.put(mt, modelLoader.nVertices);
            // The data is also kept in client-side buffers, which drawModelsV2 uses when useVBOs
            // is false.
            FloatBuffer posBuffer = ByteBuffer.allocateDirect(modelLoader.posData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            posBuffer.put(modelLoader.posData).position(0);
            modelPositions.put(mt, posBuffer);

            FloatBuffer normBuffer = ByteBuffer.allocateDirect(modelLoader.normData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            normBuffer.put(modelLoader.normData).position(0);
            modelNormals.put(mt, normBuffer);
            vboIndices.put(mt, i);

            //Bind buffer data to their buffers
            posBuffer.position(0);
            normBuffer.position(0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboBufferIds[i * 2]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, posBuffer.capacity() * mBytesPerFloat, posBuffer, GLES30.GL_STATIC_DRAW);

            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboBufferIds[i * 2 + 1]);
            GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, normBuffer.capacity() * mBytesPerFloat, normBuffer, GLES30.GL_STATIC_DRAW);
            i++;
        }
        // Unbinding matters because while a buffer is bound to GL_ARRAY_BUFFER,
        // glVertexAttribPointer treats its last argument as an offset into it, which would break
        // the client-side instance buffers.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
    }

    public void loadModel() {

        // Load the geometric model
        try {
            // Holding changing_shape keeps onDrawFrame from reading the hand and foot buffers
            // while they are being replaced.
            changing_shape.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ObjLoaderV2 handLoader = null;
        ObjLoaderV2 footLoader = null;
        try {
            // Both loaders are created on the calling thread; their parsing then runs on two
            // threads in parallel.
            handLoader = ObjLoaderV2.getInstance(HAND_ASSET_NAME,
                    mContext.getAssets().open(HAND_ASSET_NAME), 1.0f);
            footLoader = ObjLoaderV2.getInstance(FOOT_ASSET_NAME,
                    mContext.getAssets().open(FOOT_ASSET_NAME), 1.0f);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            footLoader = null;
        }
        ObjLoaderV2 finalHandLoader = handLoader;
        ObjLoaderV2 finalFootLoader = footLoader;
        Thread handThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (finalHandLoader != null) {
                    finalHandLoader.openfile();
                }
            }
        });
        Thread footThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (finalFootLoader != null) {
                    finalFootLoader.openfile();
                }
            }
        });
        handThread.start();
        footThread.start();
        try {
            handThread.join();
            footThread.join();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // These counts become the vertex count of every instanced draw in drawModelsV1.
        handVerticesCount = handLoader.nVertices;
        footVerticesCount = footLoader.nVertices;
        Log.e(TAG, "finish loading hand OBJ with " + handVerticesCount + " vertices");
        Log.e(TAG, "finish loading foot OBJ with " + footVerticesCount + " vertices");
        mHandPositions = ByteBuffer.allocateDirect(handLoader.posData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mHandPositionsBufferSize = handLoader.posData.length * mBytesPerFloat;
        mHandPositions.put(handLoader.posData).position(0);
        mHandNormals = ByteBuffer.allocateDirect(handLoader.normData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mHandNormalsBufferSize = handLoader.normData.length * mBytesPerFloat;
        mHandNormals.put(handLoader.normData).position(0);

        mFootPositions = ByteBuffer.allocateDirect(footLoader.posData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFootPositions.put(footLoader.posData).position(0);
        mFootNormals = ByteBuffer.allocateDirect(footLoader.normData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFootNormals.put(footLoader.normData).position(0);

        // When enabled, the arrow model is loaded at 0.05 scale and given its own position, colour
        // and normal buffers.
        if (use_arrow) {
            OBJLoader objLoader = null;
            try {

                objLoader = OBJLoader.getInstance("/arrow5.obj", mContext.getAssets().open("/arrow5.obj"), 0.05f);
                objLoader.openfile();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            arrow_nvertices = objLoader.nVertices;
            mArrowPositions = ByteBuffer.allocateDirect(objLoader.posData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mArrowPositions.put(objLoader.posData).position(0);
            // ColorData holds 4 floats per vertex, and every vertex is set to opaque red (1, 0, 0,
            // 1).
            for (int i = 0; i < objLoader.ColorData.length / 4; i++) {
                objLoader.ColorData[4 * i + 0] = 1.f;
                objLoader.ColorData[4 * i + 1] = 0.f;
                objLoader.ColorData[4 * i + 2] = 0.f;
                objLoader.ColorData[4 * i + 3] = 1.f;
            }

            mArrowColors = ByteBuffer.allocateDirect(objLoader.ColorData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mArrowColors.put(objLoader.ColorData).position(0);
            mArrowNormals = ByteBuffer.allocateDirect(objLoader.normData.length * mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            mArrowNormals.put(objLoader.normData).position(0);
        }
        changing_shape.release();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // Sets this side of the handshake with loadModel(int[]).
        isSurfaceReady = true;
        if(isModelReady){
            initGL();
        }
    }

    /**
     * Builds the shader program, uploads the model buffers and caches attribute and uniform
     * locations, all of which need the current GL context.
     */
    private void initGL(){
        // Set the background clear color to gray.
        GLES30.glClearColor(0.5f, 0.5f, 0.5f, 0.5f);

        // Use culling to remove back faces.
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        // Enable depth testing
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);

        // Set our view matrix. This matrix can be said to represent the camera position.
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
        // Both shader sources are read from raw resources and decoded as UTF-8.
        String vertexShader = new String(ByteStreamsKt.readBytes(mContext.getResources().openRawResource(R.raw.vertex_shader)),
                Charsets.UTF_8);
        String fragmentShader = new String(ByteStreamsKt.readBytes(mContext.getResources().openRawResource(R.raw.fragment_shader)),
                Charsets.UTF_8);
        int vertexShaderHandle = compileShader(GLES30.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderHandle = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentShader);
        // The three names are bound to locations 0, 1 and 2 in that order, which is why the
        // position, colour and normal handles below are constants instead of being queried.
        mPerVertexProgramHandle = createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
                new String[]{"a_Position", "a_Color", "a_Normal"});

        createBuffers();

        GLES30.glUseProgram(mPerVertexProgramHandle);
        mMVPMatrixHandle = GLES30.glGetUniformLocation(mPerVertexProgramHandle, "u_MVPMatrix");
        mMVMatrixHandle = GLES30.glGetUniformLocation(mPerVertexProgramHandle, "u_MVMatrix");
        mLightPosHandle = GLES30.glGetUniformLocation(mPerVertexProgramHandle, "u_LightPos");
        mPositionHandle = 0;
        mNormalHandle = 2;
        // A mat4 attribute takes four consecutive locations, so handle + k addresses matrix column
        // k in the draw methods.
        aMVMatrixHandle = GLES30.glGetAttribLocation(mPerVertexProgramHandle, "a_MVMatrix");
        aMVPMatrixHandle = GLES30.glGetAttribLocation(mPerVertexProgramHandle, "a_MVPMatrix");
        aColorHandle = 1;
    }

    public void resetRotation(){
        // Drops all accumulated rotation, including the 90 degree start of the single-device
        // constructor.
        Matrix.setIdentityM(mAccumulatedRotationMatrix , 0);
    }

    public void rotateView(float angle,float dvx, float dvy, float dvz){
        // Post-multiplies a rotation of angle degrees about the axis (dvx, dvy, dvz) into the
        // accumulated rotation.
        Matrix.rotateM(mAccumulatedRotationMatrix, 0, angle, dvx, dvy, dvz);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // The size is stored so that setHandGraphType, setData and setDataV2 can recompute the
        // projection later.
        GLES30.glViewport(0, 0, width, height);
        this.viewPortWidth = width;
        this.viewPortHeight = height;
        computeProjectionMatrix(width, height);
    }

    /**
     * Computes the projection matrix for the current graph type
     * @param width - view port width
     * @param height - view port height
     */
    private void computeProjectionMatrix(int width, int height) {

        // Before onSurfaceChanged both sizes are 0, and the matrix is computed again once
        // onSurfaceChanged supplies the real size.
        final float ratio = (float) width / height;//glES-viewport ratio
        final float left = -ratio;
        final float right = ratio;
        final float near = 1.0f;
        final float far = 100.0f;
        final float bottom = -1.0f;
        final float top = 1.0f;
        // Length of the time axis: the longest segment on the multi-sensor path, or the sample
        // count on the single-device path.
        int maxCount = modelSegments != null? maxSegmentLength : mDataLen;
        //Build the projection matrix, such that the whole model fits within view with margins of 4 units at each direction.
        if (handGraphType == HandGraphType.PATH_POSITION || handGraphType == HandGraphType.PATH_POSITION_ANIM_ONLY) {
            // Position graphs use a perspective frustum from 1 to 100 units, which does not depend
            // on the data.
            Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
        } else {
            float modelZRange = 1.0f;
            float modelYRange = 1.0f;
            if (handGraphType == HandGraphType.PATH_TIME_SIDE) {
                // The time axis spans the count, and the other axis spans the Y range, or the Z
                // range in the top view.
                modelZRange = 1.0f * maxCount;
                modelYRange = maxY - minY;
            } else if (handGraphType == HandGraphType.PATH_TIME_TOP) {
                modelZRange = 1.0f * maxCount;
                modelYRange = maxZ - minZ;
            } else if (handGraphType == HandGraphType.PATH_TIME_FRONT) {
                modelZRange = 1.0f * maxCount;
                modelYRange = maxY - minY;
            } else {
                modelZRange = 1.0f * maxCount;
                modelYRange = modelZRange / ratio;
            }
            final float margin = 8.0f; //total margin of projection matrix, 4 units on each side
            modelZRange += margin;
            modelYRange += margin;
            //Fit whichever max. range fits best to the viewport and get its corresponding ortho frustum
            if ((modelZRange / modelYRange) > ratio) {
                Matrix.orthoM(mProjectionMatrix, 0, modelZRange / 2 * -1.0f, modelZRange / 2 * 1.0f,
                        modelZRange / 2 / ratio * -1.0f, modelZRange / 2 / ratio * 1.0f, 1.0f, 9999.0f);
            } else {
                Matrix.orthoM(mProjectionMatrix, 0, modelYRange / 2 * ratio * -1.0f, modelYRange / 2 * ratio * 1.0f,
                        modelYRange / 2 * -1.0f, modelYRange / 2 * 1.0f, 1.0f, 9999.0f);
            }
        }
    }

    public int getFps() {
        return fps;
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        try {
            changing_shape.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            mdrawing.acquire();

            // Once at least one second has passed, the frames counted become fps and counting
            // restarts.
            frames++;
            // Another second has passed..
            if (System.nanoTime() - startTime >= 1000000000) {
                fps = frames;
                frames = 0;
                startTime = System.nanoTime();
            }

            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            // This frame's rotation turns rotateX degrees about −Z and rotateY degrees about Y.
            Matrix.setIdentityM(mCurrentRotationMatrix , 0);
            Matrix.rotateM(mCurrentRotationMatrix, 0, rotateX, 0.0f, 0.0f,-1.0f);
            Matrix.rotateM(mCurrentRotationMatrix, 0, rotateY, 0.0f, 1.0f, 0.0f);
            rotateX=0.0f;
            rotateY=0.0f;
            Matrix.multiplyMM(mAccumulatedRotationMatrix, 0, mCurrentRotationMatrix, 0, mAccumulatedRotationMatrix, 0);
            // eyeX follows lookDistance each frame, so the eye stays that far from the look-at
            // centre along X.
            eyeX= lookDistance;
            float eye4[] = new float[]{eyeX, eyeY, eyeZ, 1.0f};
            float lookAt[] = new float[16];
            Matrix.setIdentityM(lookAt, 0);
            Matrix.translateM(lookAt, 0, lookX, lookY, lookZ);
            Matrix.multiplyMV(eye4, 0, lookAt, 0, eye4, 0);
            // The eye looks at the centre found by setLookAtCentre, with Y as up.
            Matrix.setLookAtM(mViewMatrix, 0, eye4[0], eye4[1], eye4[2], lookX, lookY, lookZ, upX, upY, upZ);

            // Rotate the view about the look-at centre
            Matrix.translateM(mViewMatrix, 0, lookX, lookY, lookZ);
            Matrix.multiplyMM(mViewMatrix, 0, mViewMatrix, 0, mAccumulatedRotationMatrix, 0);
            Matrix.translateM(mViewMatrix, 0, -lookX, -lookY, -lookZ);

            // Place the light at the eye position
            Matrix.setIdentityM(mLightModelMatrix, 0);
            float[] tmpMatrix = new float[16];
            Matrix.setIdentityM(tmpMatrix, 0);
            Matrix.translateM(tmpMatrix, 0, eye4[0], eye4[1], eye4[2]);
            Matrix.multiplyMM(mLightModelMatrix, 0, tmpMatrix, 0, mLightModelMatrix, 0);
            Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mLightPosInModelSpace, 0);
            Matrix.multiplyMV(mLightPosInEyeSpace, 0, mViewMatrix, 0, mLightPosInWorldSpace, 0);

            //datumStep is the step between model instances loaded to the buffer;
            //every instance is loaded when highlighting, every second one otherwise
            int datumStep = highlightIndex >= 0? 1 : 2;
            // Rewinds every instance buffer so the highlighted pass writes from the start.
            clearHandsBuffer();
            if(highlightIndex >= 0){
                if(modelSegments != null){
                    for(int i=0; i< modelSegments.size(); i++){
                        ModelSegment ms = modelSegments.get(modelSegments.keyAt(i));
                        if(ms != null && sensorTypeVisible.get(ms.getSensorType(), true)){
                            //only segments that have started by the highlighted index
                            if(highlightIndex >= ms.getStartOffset())
                                addHandBuffer(ms, highlightIndex - ms.getStartOffset());
                        }
                    }
                }else {
                    addHandBuffer(highlightIndex);
                }
            }
            // First pass: the highlighted instances, drawn opaque.
            drawModels(true);

            // Rewound again so the second pass overwrites the buffers from the start.
            clearHandsBuffer();
            // The animation-only graph draws just the highlighted pass.
            if(handGraphType != HandGraphType.PATH_POSITION_ANIM_ONLY) {
                if (modelSegments != null) {
                    for (int i = 0; i < modelSegments.size(); i++) {
                        ModelSegment ms = modelSegments.get(modelSegments.keyAt(i));
                        if (ms != null && sensorTypeVisible.get(ms.getSensorType(), true)) {
                            for (int j = 0; j < ms.getModelData().size(); j += datumStep) {
                                // The highlighted datum is skipped here because the first pass
                                // already drew it.
                                if (highlightIndex < 0 || j != (highlightIndex - ms.getStartOffset())) {
                                    addHandBuffer(ms, j);
                                }
                            }
                        }
                    }
                } else {//old data structure
                    for (int j = 0; j < mDataLen; j += datumStep) {
                        if (highlightIndex < 0 || j != highlightIndex) {
                            addHandBuffer(j);
                        }
                    }
                }
                drawModels(false);
            }
            // mdrawing is released before changing_shape, the reverse of the order they were
            // taken.
            mdrawing.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        changing_shape.release();
    }

    private void clearHandsBuffer(){
        // Only positions are rewound; old contents stay in the buffers until new puts overwrite
        // them.
        if(modelSegments != null){
            for(int i=0; i<modelSegments.size(); i++){
                ModelSegment ms = modelSegments.get(modelSegments.keyAt(i));
                for(int j=0; j< ms.getMvCols().length; j++){
                    if(ms.getMvCols()[j] != null)
                        ms.getMvCols()[j].position(0);
                }
                for(int j=0; j< ms.getMvpCols().length; j++){
                    if(ms.getMvpCols()[j] != null)
                        ms.getMvpCols()[j].position(0);
                }
                if(ms.getColors() != null)
                    ms.getColors().position(0);
            }
        } else { //old data structure
            if(aMVMatrixCols != null){
                aMVMatrixCols[0].position(0);
                aMVMatrixCols[1].position(0);
                aMVMatrixCols[2].position(0);
                aMVMatrixCols[3].position(0);
            }
            if(aMVPMatrixCols != null){
                aMVPMatrixCols[0].position(0);
                aMVPMatrixCols[1].position(0);
                aMVPMatrixCols[2].position(0);
                aMVPMatrixCols[3].position(0);
            }
            if(aColors != null)
                aColors.position(0);
        }
    }

    /**
     * Version 2. See {@link #addHandBuffer(int)}
     */
    private void addHandBuffer(ModelSegment ms, int modelDatumIndex) {
        // Each datum owns 4 matrices of 16 floats, so datum n exists only if the array is longer
        // than n × 64 floats.
        if(ms != null && modelDatumIndex >= 0 && ms.getModelMatrices().length > modelDatumIndex * 4/*column*/ * 16/*element*/){
            // The matrix for the current graph type is picked by ordinal, with the animation-only
            // graph reusing the position matrix: datum 3 in the top view (ordinal 2) starts at 3 ×
            // 64 + 2 × 16 = 224.
            int modelMatricesOffset = modelDatumIndex * 16 * 4 + (
                    handGraphType.ordinal() == HandGraphType.PATH_POSITION_ANIM_ONLY.ordinal() ?
                            0 : handGraphType.ordinal()
            ) * 16;
            // Model-view is the view times the datum's matrix, and model-view-projection is the
            // projection times that.
            float[] mvMatrix = new float[16];
            float[] mvpMatrix = new float[16];
            Matrix.multiplyMM(mvMatrix, 0, mViewMatrix, 0, ms.getModelMatrices(), modelMatricesOffset);
            Matrix.multiplyMM(mvpMatrix, 0, mProjectionMatrix, 0,
                    mvMatrix, 0);
            // Android matrices are column-major, so the four floats at 4 × i are column i and go
            // to buffer i, one instance at a time.
            for(int i = 0; i< 4/*columns*/; i++){
                ms.getMvCols()[i].put(mvMatrix[i * 4]);
                ms.getMvCols()[i].put(mvMatrix[i * 4 + 1]);
                ms.getMvCols()[i].put(mvMatrix[i * 4 + 2]);
                ms.getMvCols()[i].put(mvMatrix[i * 4 + 3]);

                ms.getMvpCols()[i].put(mvpMatrix[i * 4]);
                ms.getMvpCols()[i].put(mvpMatrix[i * 4 + 1]);
                ms.getMvpCols()[i].put(mvpMatrix[i * 4 + 2]);
                ms.getMvpCols()[i].put(mvpMatrix[i * 4 + 3]);
            }
            // Copy colors into buffer for this modelDatum:
            float colorFactor = 0.0f;
            float modelDatumForce = ms.getModelData().get(modelDatumIndex).force;
            if(ms.getMaxForce() > 0.0f && modelDatumForce > 0.0f){
                colorFactor = modelDatumForce / ms.getMaxForce();
            }
            int lightColor = Color.WHITE;
            int darkColor = getSensorColorByType(ms.getSensorType());
            // Blends from white to the sensor type's colour, so force 50 of a maximum 200 goes a
            // quarter of the way.
            int argbColor = ColorUtils.blendARGB(lightColor, darkColor, colorFactor);
            // RGB is scaled to 0–1, and while a highlight is active every other instance gets
            // alpha 0.1.
            float[] colors = {
                    Color.red(argbColor) / 255f,
                    Color.green(argbColor) / 255f,
                    Color.blue(argbColor) / 255f,
                    highlightIndex >= 0 &&
                            modelDatumIndex + ms.getStartOffset() != highlightIndex
                            ? 0.1f : 1.0f  /*transparency*/};

            if(ms.getColors() != null){
                ms.getColors().put(colors);
            }
        }
    }

    private int getSensorColorByType(int sensorType){
        // Negative or unknown sensor types fall back to white.
        if(sensorType < 0 || sensorType >= sensorTypeColors.length) return Color.WHITE;
        return sensorTypeColors[sensorType];
    }

    /**
     * Version 1. See {@link #addHandBuffer(ModelSegment, int)}
     */
    private void addHandBuffer(int datumIndex) {
        // Each call builds the sample's model matrix from fresh translate, rotate and scale parts,
        // then appends its matrices and colour to the V1 buffers.
        float[] mModelTranslate = new float[16];
        float[] mModelRotate = new float[16];
        float[] mModelScale = new float[16];

        Matrix.setIdentityM(mModelScale, 0);
        Matrix.setIdentityM(mModelTranslate, 0);
        Matrix.setIdentityM(mModelRotate, 0);

        // Time graphs use the sample index as one coordinate: in the side view, sample 7 is placed
        // at x = 7 and y = mMoveY[7].
        switch (handGraphType){
            case PATH_TIME_SIDE:
                Matrix.translateM(mModelTranslate, 0, 1.0f * datumIndex, mMoveY[datumIndex], 0);
                break;
            case PATH_TIME_TOP:
                Matrix.translateM(mModelTranslate, 0, 1.0f * datumIndex, 0, mMoveZ[datumIndex]);
                break;
            case PATH_TIME_FRONT:
                Matrix.translateM(mModelTranslate, 0, 0, mMoveY[datumIndex], 1.0f * datumIndex);
                break;
            case PATH_POSITION:
            default:
                Matrix.translateM(mModelTranslate, 0, mMoveX[datumIndex], mMoveY[datumIndex], mMoveZ[datumIndex]);
        }

        // The angles are taken as degrees, about X, then Y, then −Z.
        Matrix.rotateM(mModelRotate, 0, mDeltaX[datumIndex], 1.0f, 0, 0);
        Matrix.rotateM(mModelRotate, 0, mDeltaY[datumIndex], 0, 1.0f, 0);
        Matrix.rotateM(mModelRotate, 0, mDeltaZ[datumIndex], 0, 0, -1.0f);
        // Left-side devices are mirrored by negating Z.
        Matrix.scaleM(mModelScale, 0, 1.0f, 1.0f, isLeft ? -1.0f : 1.0f);


        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.multiplyMM(mModelMatrix, 0, mModelScale, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mModelMatrix, 0, mModelRotate, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mModelMatrix, 0, mModelTranslate, 0, mModelMatrix, 0);

        float[] mvMatrix = new float[16];
        float[] mvpMatrix = new float[16];

        // Model-view and model-view-projection are formed the same way as on the multi-sensor
        // path.
        Matrix.multiplyMM(mvMatrix, 0, mViewMatrix, 0,
                mModelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mProjectionMatrix, 0,
                mvMatrix, 0);
        // Column k of each matrix is appended to buffer k, matching the attribute layout in
        // drawModelsV1.
        aMVMatrixCols[0].put(mvMatrix[0]);
        aMVMatrixCols[0].put(mvMatrix[1]);
        aMVMatrixCols[0].put(mvMatrix[2]);
        aMVMatrixCols[0].put(mvMatrix[3]);

        aMVMatrixCols[1].put(mvMatrix[4]);
        aMVMatrixCols[1].put(mvMatrix[5]);
        aMVMatrixCols[1].put(mvMatrix[6]);
        aMVMatrixCols[1].put(mvMatrix[7]);

        aMVMatrixCols[2].put(mvMatrix[8]);
        aMVMatrixCols[2].put(mvMatrix[9]);
        aMVMatrixCols[2].put(mvMatrix[10]);
        aMVMatrixCols[2].put(mvMatrix[11]);

        aMVMatrixCols[3].put(mvMatrix[12]);
        aMVMatrixCols[3].put(mvMatrix[13]);
        aMVMatrixCols[3].put(mvMatrix[14]);
        aMVMatrixCols[3].put(mvMatrix[15]);

        aMVPMatrixCols[0].put(mvpMatrix[0]);
        aMVPMatrixCols[0].put(mvpMatrix[1]);
        aMVPMatrixCols[0].put(mvpMatrix[2]);
        aMVPMatrixCols[0].put(mvpMatrix[3]);

        aMVPMatrixCols[1].put(mvpMatrix[4]);
        aMVPMatrixCols[1].put(mvpMatrix[5]);
        aMVPMatrixCols[1].put(mvpMatrix[6]);
        aMVPMatrixCols[1].put(mvpMatrix[7]);

        aMVPMatrixCols[2].put(mvpMatrix[8]);
        aMVPMatrixCols[2].put(mvpMatrix[9]);
        aMVPMatrixCols[2].put(mvpMatrix[10]);
        aMVPMatrixCols[2].put(mvpMatrix[11]);

        aMVPMatrixCols[3].put(mvpMatrix[12]);
        aMVPMatrixCols[3].put(mvpMatrix[13]);
        aMVPMatrixCols[3].put(mvpMatrix[14]);
        aMVPMatrixCols[3].put(mvpMatrix[15]);

        float[] color = new float[4];
        // Red grows and blue shrinks with force: force 255 of 255 gives (1, 0, 1 − 1) = (1, 0, 0),
        // and force 0 gives pure blue.
        color[0] = (float) mForce[datumIndex] / this.maxForce;
        color[1] = 0.f;
        color[2] = 1.f - (float) mForce[datumIndex] / this.maxForce;
        // While a highlight is active every sample but the highlighted one is drawn at alpha 0.1.
        color[3] = highlightIndex >= 0 && datumIndex != highlightIndex ? 0.1f : 1.0f;
        aColors.put(color);


    }

    private void drawModels(boolean isHighlightView) {
        // Dispatches by data path, using the same null test as everywhere else.
        if(modelSegments != null){
            drawModelsV2(isHighlightView, modelSegments);
        }else {//old data structure
            drawModelsV1(isHighlightView);
        }
    }

    /**
     * Draws the model instances of each visible segment with instanced rendering.
     * @param isHighlightView Whether the item is of highlighted effect on
     * @param modelSegments List of segments as model instances to load, where each segment owns its range of model index.
     */
    private void drawModelsV2(boolean isHighlightView, SparseArray<ModelSegment> modelSegments){
        for(int i = 0; i<modelSegments.size(); i++){
            ModelSegment ms = modelSegments.get(modelSegments.keyAt(i));
            if(ms == null) continue;
            // Hidden sensor types are skipped, and in the highlighted pass so are segments whose
            // start offset lies after the highlight.
            if(sensorTypeVisible.get(ms.getSensorType(), true) == false
                    || (isHighlightView && highlightIndex < ms.getStartOffset()) ){ continue; }
            ModelType modelType = ms.getModelType();

            //head and torso are hidden in the time graphs
            if(!(handGraphType == HandGraphType.PATH_POSITION || handGraphType == HandGraphType.PATH_POSITION_ANIM_ONLY)
                    && (modelType == ModelType.HEAD || modelType == ModelType.TORSO)){
                continue;
            }

            // A model without a recorded vertex count gets 0 vertices, and its vertex attributes
            // are not set up.
            int numOfEntries = modelVerticesCount.get(modelType) != null ?
                    modelVerticesCount.get(modelType) : 0;

            // A model type without a buffer slot was not uploaded by createBuffers, so the segment
            // is skipped.
            if(!vboIndices.containsKey(modelType)) continue;

            int vboIndex = vboIndices.get(modelType);
            FloatBuffer mNormals = modelNormals.get(modelType);
            FloatBuffer mPositions = modelPositions.get(modelType);

            // Enable user vertices
            if(numOfEntries > 0 && mPositions != null && mNormals != null){
                // With buffer objects, the last glVertexAttribPointer argument is the byte offset
                // 0 into the bound buffer; the buffer is unbound afterwards so the client-side
                // instance buffers below are read as pointers.
                if(useVBOs){
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboBufferIds[vboIndex * 2]);
                    GLES30.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES30.GL_FLOAT, false, 0, 0);
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vboBufferIds[vboIndex * 2 + 1]);
                    GLES30.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES30.GL_FLOAT, false, 0, 0);
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
                }else{
                    // load vertex position and normal data into graphics card
                    mPositions.position(0);
                    GLES30.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES30.GL_FLOAT, false, 0, mPositions);
                    mNormals.position(0);
                    GLES30.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES30.GL_FLOAT, false, 0, mNormals);
                }
                GLES30.glEnableVertexAttribArray(mPositionHandle);
                GLES30.glEnableVertexAttribArray(mNormalHandle);
            }
            // A divisor of 1 makes the colour advance once per instance instead of once per
            // vertex.
            if(ms.getColors() != null){
                ms.getColors().position(0);
                // Pass in the color information
                GLES30.glVertexAttribPointer(aColorHandle, mColorDataSize, GLES30.GL_FLOAT, true, 0, ms.getColors());
                GLES30.glEnableVertexAttribArray(aColorHandle);
                GLES30.glVertexAttribDivisor(aColorHandle, 1);
            }
            // The four matrix columns of both matrices are wired up the same way, one attribute
            // location per column.
            for(int k=0; k<4; k++){
                ms.getMvCols()[k].position(0);
                GLES30.glVertexAttribPointer(aMVMatrixHandle + k, 4, GLES30.GL_FLOAT, false, 0, ms.getMvCols()[k]);
                GLES30.glEnableVertexAttribArray(aMVMatrixHandle + k);
                GLES30.glVertexAttribDivisor(aMVMatrixHandle + k, 1); // Advance this attribute once per instance.

                ms.getMvpCols()[k].position(0);
                GLES30.glVertexAttribPointer(aMVPMatrixHandle + k, 4, GLES30.GL_FLOAT, false, 0, ms.getMvpCols()[k]);
                GLES30.glEnableVertexAttribArray(aMVPMatrixHandle + k);
                GLES30.glVertexAttribDivisor(aMVPMatrixHandle + k, 1); // Advance this attribute once per instance.

            }

            GLES30.glUniform3f(mLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2]);
            // Mirrored geometry reverses triangle winding, so left-side segments switch the front
            // face to keep back-face culling removing the right faces.
            GLES30.glFrontFace(ms.isLeft() ? GLES30.GL_CW : GLES30.GL_CCW);
            // This changes the clear colour used by the next frame's glClear, replacing the gray
            // set in initGL.
            GLES30.glClearColor(0.2f, 0.2f, 0.2f, 0.1f);
            // Three cases: no highlight, the highlighted pass with blending off, or the other
            // instances blended over it with depth writes off.
            if (highlightIndex < 0) {
                GLES30.glEnable(GLES30.GL_BLEND);
                GLES30.glEnable(GLES30.GL_DEPTH_TEST);
                GLES30.glEnable(GLES30.GL_DEPTH_WRITEMASK);
                GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, numOfEntries, ms.getModelData().size()/2);
            } else if (isHighlightView) { //Only draw highlighted model instance
                GLES30.glDisable(GLES30.GL_BLEND);
                GLES30.glEnable(GLES30.GL_DEPTH_TEST);
                GLES30.glEnable(GLES30.GL_DEPTH_WRITEMASK);
                GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, numOfEntries, 1);
            } else { //Draw all model instances except highlighted one
                GLES30.glEnable(GLES30.GL_DEPTH_TEST);
                GLES30.glDisable(GLES30.GL_DEPTH_WRITEMASK);
                GLES30.glEnable(GLES30.GL_BLEND);
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
                GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, numOfEntries, ms.getModelData().size() - 1);
            }
            // Flushes after each segment's draw.
            GLES30.glFlush();
        }
    }

    /**
     * Version 1. See {@link #drawModelsV2(boolean,SparseArray)}
     */
    private void drawModelsV1(boolean isHighlightView){
        // Prepare the user object data
        if(modelType == ModelType.FOOT){
            // Enable user vertices
            mFootPositions.position(0);
            GLES30.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES30.GL_FLOAT, false, 0, mFootPositions);
            GLES30.glEnableVertexAttribArray(mPositionHandle);

            // Enable user normals
            mFootNormals.position(0);
            GLES30.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES30.GL_FLOAT, false, 0, mFootNormals);
            GLES30.glEnableVertexAttribArray(mNormalHandle);
        }
        else{
            mHandPositions.position(0);
            GLES30.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES30.GL_FLOAT, false, 0, mHandPositions);
            GLES30.glEnableVertexAttribArray(mPositionHandle);
            mHandNormals.position(0);
            GLES30.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES30.GL_FLOAT, false, 0, mHandNormals);
            GLES30.glEnableVertexAttribArray(mNormalHandle);
        }
        // The colour and matrix instance attributes are wired exactly as in drawModelsV2, from the
        // single-device buffers.
        aColors.position(0);
        // Pass in the color information
        GLES30.glVertexAttribPointer(aColorHandle, mColorDataSize, GLES30.GL_FLOAT, true, 0, aColors);
        GLES30.glEnableVertexAttribArray(aColorHandle);
        GLES30.glVertexAttribDivisor(aColorHandle, 1);
        for(int i=0; i<4; i++){
            aMVMatrixCols[i].position(0);
            GLES30.glVertexAttribPointer(aMVMatrixHandle + i, 4, GLES30.GL_FLOAT, false, 0, aMVMatrixCols[i]);
            GLES30.glEnableVertexAttribArray(aMVMatrixHandle + i);
            GLES30.glVertexAttribDivisor(aMVMatrixHandle + i, 1); // Advance this attribute once per instance.


            aMVPMatrixCols[i].position(0);
            GLES30.glVertexAttribPointer(aMVPMatrixHandle + i, 4, GLES30.GL_FLOAT, false, 0, aMVPMatrixCols[i]);
            GLES30.glEnableVertexAttribArray(aMVPMatrixHandle + i);
            GLES30.glVertexAttribDivisor(aMVPMatrixHandle + i, 1); // Advance this attribute once per instance.

        }

        GLES30.glUniform3f(mLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2]);
        // Both hand and foot use clockwise front faces here.
        GLES30.glFrontFace(GLES30.GL_CW);
        if (highlightIndex < 0) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glEnable(GLES30.GL_DEPTH_WRITEMASK);
            GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, (modelType == ModelType.FOOT)?
                            footVerticesCount : handVerticesCount
                    , mDataLen/2);
        } else if (isHighlightView) { //Only draw highlighted model instance
            GLES30.glDisable(GLES30.GL_BLEND);
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glEnable(GLES30.GL_DEPTH_WRITEMASK);
            GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, (modelType == ModelType.FOOT)?
                            footVerticesCount : handVerticesCount
                    , 1);
        } else { //Draw all model instances except highlighted one
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glDisable(GLES30.GL_DEPTH_WRITEMASK);
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            GLES30.glDrawArraysInstanced(GLES30.GL_TRIANGLES, /*first index:*/0, (modelType == ModelType.FOOT)?
                            footVerticesCount : handVerticesCount
                    , mDataLen - 1);
        }
    }

    /** Draws the arrow model with the current model matrix. */
    private void drawArrow() {
        // Draws one arrow with plain uniforms instead of per-instance attributes, using whatever
        // mModelMatrix holds at the time of the call.
        mArrowPositions.position(0);
        GLES30.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES30.GL_FLOAT, false, 0, mArrowPositions);
        GLES30.glEnableVertexAttribArray(mPositionHandle);
        mArrowColors.position(0);
        GLES30.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES30.GL_FLOAT, false, 0, mArrowColors);
        GLES30.glEnableVertexAttribArray(mColorHandle);
        mArrowNormals.position(0);
        GLES30.glVertexAttribPointer(mNormalHandle, mNormalDataSize, GLES30.GL_FLOAT, false, 0, mArrowNormals);
        GLES30.glEnableVertexAttribArray(mNormalHandle);

        // Pass in the modelview matrix, then the combined matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        GLES30.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES30.glUniform3f(mLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2]);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, arrow_nvertices);
    }

    /** Draws a point representing the position of the light. */
    private void drawLight() {
        // The locations are looked up in mPointProgramHandle on every call rather than cached.
        final int pointMVPMatrixHandle = GLES30.glGetUniformLocation(mPointProgramHandle, "u_MVPMatrix");
        final int pointPositionHandle = GLES30.glGetAttribLocation(mPointProgramHandle, "a_Position");

        // Pass in the position.
        GLES30.glVertexAttrib3f(pointPositionHandle, mLightPosInModelSpace[0], mLightPosInModelSpace[1], mLightPosInModelSpace[2]);

        // Since we are not using a buffer object, disable vertex arrays for this attribute.
        GLES30.glDisableVertexAttribArray(pointPositionHandle);

        // Pass in the transformation matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mLightModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES30.glUniformMatrix4fv(pointMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Draw the point.
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, 1);
    }

    private int compileShader (final int shaderType, final String shaderSource){
        // Returns a compiled shader handle; both a failed create and a failed compile end in a
        // RuntimeException, the latter after logging the info log and deleting the shader.
        int shaderHandle = GLES30.glCreateShader(shaderType);
        if (shaderHandle != 0) {
            // Pass in the shader source.
            GLES30.glShaderSource(shaderHandle, shaderSource);
            // Compile the shader.
            GLES30.glCompileShader(shaderHandle);
            // Get the compilation status.
            final int[] compileStatus = new int[1];
            GLES30.glGetShaderiv(shaderHandle, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                Log.e(TAG, "Error compiling shader: " + GLES30.glGetShaderInfoLog(shaderHandle));
                GLES30.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }
        if (shaderHandle == 0) {
            throw new RuntimeException("Error creating shader.");
        }
        return shaderHandle;
    }

    /**
     * Compiles OpenGL program given a vertex shaderHandle and fragment shaderHandle,
     * along with the desired name of the vertex attributes.
     *
     * @param vertexShaderHandle A valid GLES shaderHandle that has been compiled with source code.
     * @param fragmentShaderHandle A valid GLES shaderHandle that has been compiled with source code.
     * @param attributes Name of attributes (can be null).
     * @return Handle of program within {@link GLES30}
     * @throws RuntimeException if the program could not be created or linked
     */
    private int createAndLinkProgram (final int vertexShaderHandle,
                                      final int fragmentShaderHandle,
                                      final String[] attributes){
        int programHandle = GLES30.glCreateProgram();
        // Attributes are bound before linking because bindings only take effect at link time; a
        // link failure logs the info log, deletes the program and throws.
        if (programHandle != 0) {
            // Bind the vertex shaderHandle to the program.
            GLES30.glAttachShader(programHandle, vertexShaderHandle);
            // Bind the fragment shaderHandle to the program.
            GLES30.glAttachShader(programHandle, fragmentShaderHandle);
            // Bind attributes
            if (attributes != null) {
                final int size = attributes.length;
                for (int i = 0; i < size; i++) {
                    // Each attribute's location is its position in the array.
                    GLES30.glBindAttribLocation(programHandle, i, attributes[i]);
                }
            }
            // Link the two shaders together into a program.
            GLES30.glLinkProgram(programHandle);
            // Get the link status.
            final int[] linkStatus = new int[1];
            GLES30.glGetProgramiv(programHandle, GLES30.GL_LINK_STATUS, linkStatus, 0);
            // If the link failed, delete the program.
            if (linkStatus[0] == 0) {
                Log.e(TAG, "Error compiling program: " + GLES30.glGetProgramInfoLog(programHandle));
                GLES30.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }
        if (programHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
        return programHandle;
    }

    /**
     * Converts hue, saturation and value to RGB by hue sector: h = 0.5, s = 1, v = 1 gives sector
     * 3 and (0, 1, 1); h = 1.0 gives sector 6, which has no case and returns white.
     */
    public static float[] hsvToRgb(float h, float s, float v) {
        int h_i = (int)(h * 6);
        float f = h * 6 - h_i;
        float p = v * (1 - s);
        float q = v * (1 - f * s);
        float t = v * (1 - (1 - f) * s);
        switch (h_i) {
            case 0: return new float[] {v, t, p};
            case 1: return new float[] {q, v, p};
            case 2: return new float[] {p, v, t};
            case 3: return new float[] {p, q, v};
            case 4: return new float[] {t, p, v};
            case 5: return new float[] {v, p, q};
        }
        return new float[] {1,1,1};
    }

}
