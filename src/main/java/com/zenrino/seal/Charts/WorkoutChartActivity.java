/*
 * Shows one workout as a drill-down of three chart fragments: swim, length and stroke. They are
 * stacked on the fragment back stack, and each entry is named and tagged with its fragment's class
 * name. Zoom tabs, the back button and the fragments themselves (through
 * WorkoutChartActivityInteractionListener) push or pop these entries. A back-stack listener maps
 * the top entry to a zoom level, restyles the shared buttons and retargets chartFragmentListener.
 * Toolbar, view-angle, transport and side-button clicks go to whichever fragment
 * chartFragmentListener holds at that moment. At start it opens the swim chart and loads hand
 * models for the attached sensors on background threads.
 */
package com.zenrino.seal.Charts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Lap;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;

import java.io.InputStream;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the interaction callbacks, so each chart fragment can ask its host to open a deeper
 * level, click a side button or restyle controls.
 */
public class WorkoutChartActivity extends AppCompatActivity implements
        WorkoutChartActivityInteractionListener {

    public static final String INTENT_BUNDLE = "intent_bundle";

    public static final String ARG_WORKOUT = "arg_workout";

    public static final String ARG_SWIMTIME = "arg_swimtime";

    private static final String TAG = "WorkoutChartActivity";

    /**
     * Loaded in onCreate. Its sensor-location mask, lap list and sensor ids decide which models
     * are preloaded and where the stroke chart starts.
     */
    private Workout mWorkout;

    private MaterialButton btnBack, btnView,
            btnTopview, btnFrontview, btnSideview,
            btnNext, btnPrev, btnPlay;

    /**
     * Tab-like zoom selectors. Their click handlers and setZoomLevel each check one tab and clear
     * the other two.
     */
    private ZoomBtn btnZoomSwim, btnZoomLength, btnZoomStroke;

    private FragmentManager fm;
    // fragments of the three zoom levels
    private SwimChartFragment mSwimChartFragment;
    /**
     * Replaced by a new instance on each zoomToLength. goStrokeChart reads its length index only
     * while it is visible.
     */
    private LengthChartFragment mLengthChartFragment;
    /**
     * Replaced on each zoomToStroke. It is compared with chartFragmentListener to tell whether a
     * stroke chart actually opened.
     */
    private StrokeChartFragment mStrokeChartFragment;

    // listener of the chart fragment currently in use
    private ChartFragmentListener chartFragmentListener;

    /**
     * Three side toggles whose labels change with the zoom level. Checked ones are drawn half
     * transparent.
     */
    private SideBtn sideBtn1, sideBtn2, sideBtn3;
    private LinearLayout transverseButtonsView, viewAngleButtonsView;
    /**
     * Overlay of controls that fragments can hide or show through toggleControl.
     */
    private RelativeLayout controlView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_chart);

        fm = getSupportFragmentManager();

        // All views are looked up before goSwimChart runs at the end of onCreate, because
        // setupBtnForSwim and setZoomLevel write to them.
        transverseButtonsView = (LinearLayout) findViewById(R.id.transverse_buttons);
        viewAngleButtonsView = (LinearLayout) findViewById(R.id.view_angle_buttons);

        /*
        Initial Side Buttons
         */
        sideBtn1 = new SideBtn((TextView) findViewById(R.id.sideBtn1));
        sideBtn2 = new SideBtn((TextView) findViewById(R.id.sideBtn2));
        sideBtn3 = new SideBtn((TextView) findViewById(R.id.sideBtn3));

        /*
        Initial basic UI
         */
        btnBack = (MaterialButton) findViewById(R.id.btnBack_aa);
        controlView = (RelativeLayout) findViewById(R.id.controlView);

        /*
        Set up Click Listener
         */
        btnView = (MaterialButton) findViewById(R.id.btnView);
        // chartFragmentListener stays null until goSwimChart runs at the end of onCreate. This
        // handler and the other forwarding handlers rely on a chart being open by the time a click
        // arrives.
        btnView.setOnClickListener(v -> chartFragmentListener.onBtnViewClick());

        // Back pops one zoom level. Popping the last entry empties the stack, and the back-stack
        // listener then calls finish.
        btnBack.setOnClickListener(v -> {
            if (fm.getBackStackEntryCount() > 0) {
                // if backstack exists, pop the fragment
                fm.popBackStackImmediate();
            } else {
                finish();
            }
        });
        // Runs after every push or pop, including the queued pops from the zoom tabs. Here the
        // tabs, side buttons and chartFragmentListener are made to follow the chart now on top.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.d(TAG, "backstack count = " + fm.getBackStackEntryCount());
                if (fm.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                    // Every entry is added under its fragment's class name, so the name identifies
                    // the level.
                    if (backStackEntry.getName().equals(SwimChartFragment.class.getName())) {
                        setZoomLevel(0);
                    } else if (backStackEntry.getName().equals(LengthChartFragment.class.getName())) {
                        setZoomLevel(1);
                    } else if (backStackEntry.getName().equals(StrokeChartFragment.class.getName())) {
                        setZoomLevel(2);
                    }
                } else {
                    // An empty stack means the swim chart itself was popped, so no chart is left
                    // to show.
                    finish();
                }
            }
        });

        /*
        Zoom Level Buttons
         */
        btnZoomSwim = new ZoomBtn((TextView) findViewById(R.id.btnZoomSwim));
        btnZoomLength = new ZoomBtn((TextView) findViewById(R.id.btnZoomLength));
        btnZoomStroke = new ZoomBtn((TextView) findViewById(R.id.btnZoomStroke));
        // Clicking a tab that is already checked does nothing. Otherwise the tabs are updated
        // first, and the navigation call then changes the stack.
        btnZoomSwim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!btnZoomSwim.isChecked()) {
                    btnZoomSwim.setChecked(true);
                    btnZoomLength.setChecked(false);
                    btnZoomStroke.setChecked(false);
                    WorkoutChartActivity.this.goSwimChart();
                }
            }
        });
        btnZoomLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!btnZoomLength.isChecked()) {
                    btnZoomSwim.setChecked(false);
                    btnZoomLength.setChecked(true);
                    btnZoomStroke.setChecked(false);
                    WorkoutChartActivity.this.goLengthChart();
                }
            }
        });
        btnZoomStroke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!btnZoomStroke.isChecked()) {
                    btnZoomSwim.setChecked(false);
                    btnZoomLength.setChecked(false);
                    btnZoomStroke.setChecked(true);
                    WorkoutChartActivity.this.goStrokeChart();
                    // A lap without stroke summaries opens no stroke chart; the tabs then show
                    // the level still on screen.
                    if (chartFragmentListener != mStrokeChartFragment) {
                        setZoomLevel(chartFragmentListener == mSwimChartFragment ? 0 : 1);
                    }
                }
            }
        });

        /*
        View Angle Buttons
         */
        btnTopview = (MaterialButton) findViewById(R.id.btnTopview);
        btnFrontview = (MaterialButton) findViewById(R.id.btnFrontview);
        btnSideview = (MaterialButton) findViewById(R.id.btnSideview);
        // Exactly one of the three view-angle buttons stays checked, and the fragment is always
        // told selected is true.
        btnSideview.setOnClickListener(view -> {
            btnSideview.setChecked(true);
            btnFrontview.setChecked(false);
            btnTopview.setChecked(false);
            chartFragmentListener.onSideviewClicked(view, true);
        });
        btnTopview.setOnClickListener(view -> {
            btnTopview.setChecked(true);
            btnSideview.setChecked(false);
            btnFrontview.setChecked(false);
            chartFragmentListener.onTopviewClicked(view, true);
        });
        btnFrontview.setOnClickListener(view -> {
            btnSideview.setChecked(false);
            btnFrontview.setChecked(true);
            btnTopview.setChecked(false);
            chartFragmentListener.onFrontViewClicked(view, true);
        });

        /*
        Transverse Buttons
         */
        btnNext = (MaterialButton) findViewById(R.id.btnNext);
        btnPrev = (MaterialButton) findViewById(R.id.btnPrev);
        btnPlay = (MaterialButton) findViewById(R.id.btnPlay);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartFragmentListener.onBtnNextClicked(view, true);
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartFragmentListener.onBtnPrevClicked(view, true);
            }
        });
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chartFragmentListener.onBtnPlayClicked(view, true);
            }
        });

        /*
    Setup Chart Content

    - start with the swim chart fragment
     */
        mWorkout = SystemHelper.retrieveWorkout();

        // Each side button toggles its own state first and passes the new state, so the fragment
        // learns whether the option was switched on or off. Before any chart is attached, the
        // click is ignored and the state is unchanged.
        sideBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chartFragmentListener != null) {
                    chartFragmentListener.onSideBtn1Clicked(view, sideBtn1.toggle());
                }
            }
        });
        sideBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chartFragmentListener != null) {
                    chartFragmentListener.onSideBtn2Clicked(view, sideBtn2.toggle());
                }
            }
        });
        sideBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chartFragmentListener != null) {
                    chartFragmentListener.onSideBtn3Clicked(view, sideBtn3.toggle());
                }
            }
        });

        // go workoutchart
        goSwimChart();
        // goSwimChart leaves the tabs alone, so the swim tab is checked here.
        btnZoomSwim.setChecked(true);

        // pre-load obj models in background threads
        preLoadObjModel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // Sticky immersive flags hide the status and navigation bars and lay content out as if
        // they were absent, so the charts fill the screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private void preLoadObjModel() {
        // check which sensors are attached on current workout
        HashSet<HandRenderer.ModelType> modelTypeSet = new HashSet<>();
        // Bit i of the sensor-location mask marks slot i as attached and selects modelTypes[i].
        // For example, a mask of 5 (bits 0 and 2) picks entries 0 and 2. Only the low 8 bits are
        // read, and the set loads each distinct model type once.
        for (int i = 0; i < 8; i++) {
            boolean attached = ((mWorkout.getSensorLocation() & (1 << i)) != 0);
            if (attached) {
                modelTypeSet.add(HandRenderer.modelTypes[i]);
            }
        }

        // load corresponded objModel by modelType
        for (HandRenderer.ModelType modelType : modelTypeSet) {
            String filename = modelType.getAssetName();

            // One thread per model type, so reading and parsing the asset stay off the main
            // thread. Any failure is only logged.
            new Thread(() -> {
                Log.d(TAG, "Preload " + filename + " obj model start.");

                try {
                    InputStream inputStream = getAssets().open(filename);
                    ObjLoaderV2 objLoaderV2 = ObjLoaderV2.getInstance(filename, inputStream, 1.0f);
                    objLoaderV2.openfile();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

                Log.d(TAG, "Preload " + filename + " obj model done.");
            }).start();
        }
    }

    /**
     * Clears all three side toggles, which restores full opacity.
     */
    private void resetSideBtn() {
        sideBtn1.setChecked(false);
        sideBtn2.setChecked(false);
        sideBtn3.setChecked(false);
    }

    /**
     * With more than one entry, a deeper chart is on top. The stack is popped back to the swim
     * entry, keeping it, instead of adding a second swim fragment. A recreated activity finds its
     * restored swim fragment, which is then neither added again nor left out of setZoomLevel.
     */
    private void goSwimChart() {
        if (mSwimChartFragment == null) {
            mSwimChartFragment = (SwimChartFragment) fm.findFragmentByTag(SwimChartFragment.class.getName());
        }
        // More than one entry means a length or stroke chart sits above swim. The pop is queued,
        // and the back-stack listener applies level 0 once it runs.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack(SwimChartFragment.class.getName(), 0);
        } else {
            if (mSwimChartFragment == null) {
                mSwimChartFragment = SwimChartFragment.newInstance();
            }
            if (!mSwimChartFragment.isAdded()) fm.beginTransaction()
                    .add(R.id.charts_content_frame, mSwimChartFragment, SwimChartFragment.class.getName())
                    .addToBackStack(SwimChartFragment.class.getName())
                    .commit();
        }
        // Buttons and the listener are set at once rather than after the queued pop.
        setupBtnForSwim();
        chartFragmentListener = mSwimChartFragment;
    }

    private void goLengthChart() {
        // More than two entries means a stroke chart sits above the length chart. Popping to the
        // length entry keeps that length and its position.
        if (fm.getBackStackEntryCount() > 2) {
            fm.popBackStack(LengthChartFragment.class.getName(), 0);
            setupBtnForLength();
        } else {
            // Otherwise any length chart is dropped back to swim and a fresh one opens at length
            // 0. The pop is only queued, but executePendingTransactions in zoomToLength runs it
            // before the new add, so the stack ends as swim then length.
            fm.popBackStack(SwimChartFragment.class.getName(), 0);
            zoomToLength(0);
        }
    }

    private void goStrokeChart() {
        // Default length chart fragment is in the first index
        int lengthIndex = 0;
        // The length chart's position counts only while it is on screen. From the swim chart, the
        // stroke chart starts at length 0.
        if (mLengthChartFragment != null && fm.findFragmentByTag(LengthChartFragment.class.getName()) != null && fm.findFragmentByTag(LengthChartFragment.class.getName()).isVisible()) {
            // get length chart index showed on current screen
            lengthIndex = mLengthChartFragment.getLengthIndex();
        }

        // get current lap
        Lap currentLap = mWorkout.getLapList().get(lengthIndex);
        // The length index is used directly as the index into the lap list.
        if (currentLap != null) {
            String strokeSummariesJsonStr = currentLap.getStrokeSummariesJsonStr();
            if (strokeSummariesJsonStr != null) {
                try {
                    // The stroke summaries are read as a JSON array indexed by sensor id. Each
                    // element is an array of entries carrying strokeDetailOffset and
                    // strokeDetailLength.
                    JSONArray strokeSummariesJsonArray = new JSONArray(strokeSummariesJsonStr);
                    // Default use first sensor's strokeDetails
                    int sensorId = mWorkout.getSensorIdType().keyAt(0);
                    // A missing or non-array element at that sensor id yields null, and no chart
                    // opens.
                    JSONArray strokeDetailJsonArray = strokeSummariesJsonArray.optJSONArray(sensorId);
                    if (strokeDetailJsonArray != null) {
                        // default use the first entry
                        JSONObject lapSummaryJsonObject = strokeDetailJsonArray.optJSONObject(0);
                        if (lapSummaryJsonObject != null) {
                            if (lapSummaryJsonObject.has("strokeDetailOffset") && lapSummaryJsonObject.has("strokeDetailLength")) {
                                int strokeDetailOffset = lapSummaryJsonObject.optInt("strokeDetailOffset");
                                int strokeDetailLength = lapSummaryJsonObject.optInt("strokeDetailLength");

                                // extend the range up to the end of the second entry if present
                                if (1 < strokeDetailJsonArray.length()) {
                                    JSONObject nextLastJsonObject = strokeDetailJsonArray.optJSONObject(1);
                                    if (nextLastJsonObject != null) {
                                        if (nextLastJsonObject.has("strokeDetailOffset") && nextLastJsonObject.has("strokeDetailLength")) {
                                            // The range now runs from the first entry's offset to
                                            // the end of the second entry. For example, offsets
                                            // 100 and 150 with lengths 40 and 30 give 150 - 100 +
                                            // 30 = 80, covering 100 to 180.
                                            strokeDetailLength = nextLastJsonObject.optInt("strokeDetailOffset") - strokeDetailOffset + nextLastJsonObject.optInt("strokeDetailLength");
                                        }
                                    }
                                }
                                // Index 0 selects the first entry. If any field or array is
                                // missing, no stroke chart opens and chartFragmentListener keeps
                                // its value, which the stroke tab handler checks afterwards.
                                zoomToStroke(lengthIndex, sensorId, strokeDetailJsonArray, 0, strokeDetailOffset, strokeDetailLength);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON ends up here, and the stroke chart is simply not opened.
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void performClickSideBtn(int value) {
        // Runs the side button's own click listener, so toggling and forwarding happen as for a
        // tap. Values other than 1, 2 or 3 are ignored.
        switch (value) {
            case 1:
                sideBtn1.getTextView().performClick();
                break;
            case 2:
                sideBtn2.getTextView().performClick();
                break;
            // there are only three side buttons
            case 3:
                sideBtn3.getTextView().performClick();
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Levels 0, 1 and 2 mean swim, length and stroke. Side-button states are restored from the
     * swim or length fragment. The stroke level checks only force, the chart it shows at start.
     * Unknown levels leave all three unchecked and keep the current listener.
     */
    public void setZoomLevel(int level) {
        boolean[] sideBtnStates = {false, false, false};
        switch (level) {
            case 0:
                btnZoomSwim.setChecked(true);
                btnZoomLength.setChecked(false);
                btnZoomStroke.setChecked(false);
                setupBtnForSwim();
                // The swim and length fragments report their own side-button states and
                // re-register their value-selection listener. This undoes the unregister done when
                // a deeper chart was pushed over them.
                sideBtnStates = mSwimChartFragment.getSideBtnState();
                chartFragmentListener = mSwimChartFragment;
                mSwimChartFragment.registerChartValueSelectedListener();
                break;
            case 1:
                btnZoomSwim.setChecked(false);
                btnZoomLength.setChecked(true);
                btnZoomStroke.setChecked(false);
                setupBtnForLength();
                sideBtnStates = mLengthChartFragment.getSideBtnState();
                chartFragmentListener = mLengthChartFragment;
                mLengthChartFragment.registerChartValueSelectedListener();
                break;
            case 2:
                btnZoomSwim.setChecked(false);
                btnZoomLength.setChecked(false);
                btnZoomStroke.setChecked(true);
                setupBtnForStroke();
                sideBtnStates = new boolean[]{true, false, false};
                chartFragmentListener = mStrokeChartFragment;
                break;
        }
        sideBtn1.setChecked(sideBtnStates[0]);
        sideBtn2.setChecked(sideBtnStates[1]);
        sideBtn3.setChecked(sideBtnStates[2]);
    }

    /**
     * Swim level hides the transport and view-angle rows, and the side buttons read force, stroke
     * amplitude and pace.
     */
    private void setupBtnForSwim() {
        transverseButtonsView.setVisibility(View.INVISIBLE);

        viewAngleButtonsView.setVisibility(View.INVISIBLE);

        sideBtn1.getTextView().setVisibility(View.VISIBLE);
        sideBtn1.getTextView().setText(R.string.Force);
        sideBtn1.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.force_button));

        sideBtn2.getTextView().setVisibility(View.VISIBLE);
        sideBtn2.getTextView().setText(R.string.Stroke_Amplitude);
        sideBtn2.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.stroke_length_button));

        sideBtn3.getTextView().setVisibility(View.VISIBLE);
        sideBtn3.getTextView().setText(R.string.Pace);
        sideBtn3.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.pace_button));
    }

    /**
     * Length level shows the transport and view-angle rows, uses force and stroke amplitude, and
     * hides the third side button.
     */
    private void setupBtnForLength() {
        transverseButtonsView.setVisibility(View.VISIBLE);

        viewAngleButtonsView.setVisibility(View.VISIBLE);

        btnPlay.setVisibility(View.VISIBLE);

        sideBtn1.getTextView().setVisibility(View.VISIBLE);
        sideBtn1.getTextView().setText(R.string.Force);
        sideBtn1.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.force_button));

        sideBtn2.getTextView().setVisibility(View.VISIBLE);
        sideBtn2.getTextView().setText(R.string.Stroke_Amplitude);
        sideBtn2.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.stroke_length_button));

        sideBtn3.getTextView().setVisibility(View.INVISIBLE);
    }

    /**
     * Stroke level reuses the side slots for force and two path plots.
     */
    private void setupBtnForStroke() {
        transverseButtonsView.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.VISIBLE);

        viewAngleButtonsView.setVisibility(View.VISIBLE);

        sideBtn1.getTextView().setVisibility(View.VISIBLE);
        sideBtn1.getTextView().setText(R.string.Force);
        sideBtn1.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.force_button));

        sideBtn2.getTextView().setVisibility(View.VISIBLE);
        sideBtn2.getTextView().setText(R.string.path_vs_time);
        sideBtn2.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.stroke_length_button));

        sideBtn3.getTextView().setVisibility(View.VISIBLE);
        sideBtn3.getTextView().setText(R.string.path_vs_position);
        sideBtn3.getTextView().setBackgroundColor(ContextCompat.getColor(this, R.color.pace_button));
    }

    @Override
    public void zoomToLength(int position) {
        // Assigned before the transaction runs, because executePendingTransactions fires the
        // back-stack listener, whose setZoomLevel(1) reads this field.
        mLengthChartFragment = LengthChartFragment.newInstance(position);
        fm.beginTransaction()
                .add(R.id.charts_content_frame, mLengthChartFragment, LengthChartFragment.class.getName())
                .addToBackStack(LengthChartFragment.class.getName())
                .commit();
        // execute pending transaction immediately
        fm.executePendingTransactions();

        setupBtnForLength();

        chartFragmentListener = mLengthChartFragment;
        if (mSwimChartFragment != null) {
            // The swim chart stops reacting to value selections while the length chart covers it.
            // setZoomLevel(0) re-registers it.
            mSwimChartFragment.unregisterChartValueSelectedListener();
        }
    }

    @Override
    public void zoomToStroke(int lengthIndex, int strokeIndex) {
        // The reference is replaced before commit, so the back-stack listener and later
        // comparisons see this instance.
        mStrokeChartFragment = StrokeChartFragment.newInstance(lengthIndex, strokeIndex);
        fm.beginTransaction()
                .add(R.id.charts_content_frame, mStrokeChartFragment, StrokeChartFragment.class.getName())
                .addToBackStack(StrokeChartFragment.class.getName())
                .commit();

        // execute pending transaction immediately
        fm.executePendingTransactions();

        // for interaction of buttons
        chartFragmentListener = mStrokeChartFragment;
        // stop the length chart from handling value selections
        if (mLengthChartFragment != null) {
            mLengthChartFragment.unregisterChartValueSelectedListener();
        }

        // Clicking side view checks it, clears the other angles and tells the new stroke chart to
        // start in side view.
        btnSideview.performClick();
    }

    @Override
    public void zoomToStroke(int lengthIndex, int sensorId, JSONArray strokeDetailJsonArray, int index, int strokeAnimationOffset, int strokeAnimationLength) {
        // Works like the other overload, but the stroke chart also receives the sensor's stroke
        // entries and the range to animate.
        mStrokeChartFragment = StrokeChartFragment.newInstance(lengthIndex, sensorId, strokeDetailJsonArray, index, strokeAnimationOffset, strokeAnimationLength);
        fm.beginTransaction()
                .add(R.id.charts_content_frame, mStrokeChartFragment, StrokeChartFragment.class.getName())
                .addToBackStack(StrokeChartFragment.class.getName())
                .commit();

        // execute pending transaction immediately
        fm.executePendingTransactions();

        // for interaction of buttons
        chartFragmentListener = mStrokeChartFragment;
        // stop the length chart from handling value selections
        if (mLengthChartFragment != null) {
            mLengthChartFragment.unregisterChartValueSelectedListener();
        }

        btnSideview.performClick();
    }

    @Override
    public void toggleControl() {
        // Flips between VISIBLE and GONE. An INVISIBLE overlay becomes VISIBLE.
        controlView.setVisibility(controlView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setBtnPlayIcon(Drawable drawable) {
        // The calling fragment chooses the icon; the activity only applies it.
        btnPlay.setIcon(drawable);
    }

    /**
     * Returns hue in degrees, with saturation and value of 1. The type's last digit times 7 mod 10
     * permutes 0 to 9, in steps of 36 degrees from 225. For example, type 1 gives 7, 225 + 252 =
     * 477, and 477 % 360 = 117. Types with the same last digit share a color.
     */
    public static float[] getSensorColorFloatArrayByType(int sensorType) {
        return new float[]{(225 + (360 * (sensorType * 7 % 10) / 10)) % 360, 1, 1};
    }

    public static int getSensorColorByType(int sensorType) {
        return Color.HSVToColor(getSensorColorFloatArrayByType(sensorType));
    }

    /**
     * Hue is 20 plus a multiple of 22.5 degrees. id * 5 mod 8 permutes 0 to 7, so ids 0 to 7 get
     * distinct hues from 20 to 177.5. For example, id 1 gives 5, and 20 + 112.5 = 132.5. Ids that
     * differ by 8 repeat.
     */
    public static float[] getSensorColorFloatArrayById(int sensorId) {
        return new float[]{20 + (sensorId * 5 % 8) * 180 / 8.0f, 1, 1};
    }

    public static int getSensorColorById(int sensorId) {
        return Color.HSVToColor(getSensorColorFloatArrayById(sensorId));
    }

    /**
     * Implemented by all three chart fragments, since each is assigned to chartFragmentListener.
     * Each call passes the clicked view and a selected flag: true for the fixed controls, and the
     * new toggle state for side buttons.
     */
    public interface ChartFragmentListener {
        void onBtnViewClick();

        void onBtnNextClicked(View v, boolean selected);

        void onBtnPrevClicked(View v, boolean selected);

        void onBtnPlayClicked(View v, boolean selected);

        void onSideviewClicked(View v, boolean selected);

        void onTopviewClicked(View v, boolean selected);

        void onFrontViewClicked(View v, boolean selected);

        void onSideBtn1Clicked(View v, boolean selected);

        void onSideBtn2Clicked(View v, boolean selected);

        void onSideBtn3Clicked(View v, boolean selected);
    }

    /**
     * Pairs a TextView with a checked flag kept here, not in the view. Subclasses override
     * setChecked to draw the state, and toggle goes through that override.
     */
    private class TextBtn {
        private TextView textView;

        private boolean checked;

        public TextBtn(TextView textView) {
            this.textView = textView;
        }

        public void setChecked(boolean b) {
            checked = b;
        }

        public boolean isChecked() {
            return checked;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            textView.setOnClickListener(listener);
        }

        public boolean toggle() {
            setChecked(!isChecked());
            return isChecked();
        }
    }

    /**
     * A checked side button is drawn at half opacity, an unchecked one at full.
     */
    private class SideBtn extends TextBtn {
        public SideBtn(TextView textView) {
            super(textView);
        }
        public void setChecked(boolean checked) {
            super.setChecked(checked);
            if (checked) {
                getTextView().setAlpha(0.5f);
            } else {
                getTextView().setAlpha(1.0f);
            }
        }
    }

    /**
     * A checked zoom tab gets the selected text color and a yellow outline; unchecked tabs get
     * white text and a white outline.
     */
    private class ZoomBtn extends TextBtn {
        public ZoomBtn(TextView textView) {
            super(textView);
        }

        public void setChecked(boolean checked) {
            super.setChecked(checked);
            if (checked) {
                getTextView().setTextColor(ContextCompat.getColor(WorkoutChartActivity.this, R.color.chart_button_selected));
                getTextView().setBackground(ContextCompat.getDrawable(WorkoutChartActivity.this, R.drawable.rect_outline_yellow));
            } else {
                getTextView().setTextColor(ContextCompat.getColor(WorkoutChartActivity.this, R.color.white));
                getTextView().setBackground(ContextCompat.getDrawable(WorkoutChartActivity.this, R.drawable.rect_outline_white));
            }
        }
    }

    /**
     * Same checked-flag pattern for an ImageView, swapping between two drawables. It starts
     * unchecked and shows the unchecked drawable.
     */
    private class ImageBtn {
        private ImageView imageView;
        private Drawable uncheckedDrawable, checkedDrawable;

        private boolean checked;

        public ImageBtn(ImageView imageView, Drawable unchecked, Drawable checked) {
            this.imageView = imageView;
            this.checkedDrawable = checked;
            this.uncheckedDrawable = unchecked;
            imageView.setImageDrawable(unchecked);
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setOnClickListener(View.OnClickListener listener) {
            imageView.setOnClickListener(listener);
        }

        public boolean toggle() {
            setChecked(!isChecked());
            return isChecked();
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
            imageView.setImageDrawable(checked ? checkedDrawable : uncheckedDrawable);
        }

        public boolean isChecked() {
            return checked;
        }
    }
}
