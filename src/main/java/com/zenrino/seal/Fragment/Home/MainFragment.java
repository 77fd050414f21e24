/*
 * Home screen for a set of Seal swim sensors: it starts and stops a swim on every sensor, offers a
 * post-swim batch sync, opens the camera and pages through three summary views. onAttach stores
 * the host activity before onCreate builds the settings objects from it, and onViewCreated wires
 * the buttons and pager and then calls refreshUI. refreshUI derives the button states from the
 * Seal connection and swim status. As the SealListener for the sensors, the fragment turns their
 * events into dialogs and UI refreshes, and it forwards each event to an open DeviceInfoFragment
 * while that fragment is visible. openDeviceInfo and onResume set and clear that fragment
 * reference.
 */
package com.zenrino.seal.Fragment.Home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.transition.Hold;
import com.google.android.material.transition.MaterialContainerTransform;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zenrino.seal.CameraActivity;
import com.zenrino.seal.CustomTypes.CustomProgressDialog;
import com.zenrino.seal.Fragment.Devices.DeviceInfoFragment;
import com.zenrino.seal.Fragment.Devices.SensorPositionFragment;
import com.zenrino.seal.Fragment.Workouts.WorkoutListFragment;
import com.zenrino.seal.Helper.DataHelper;
import com.zenrino.seal.Helper.FileHelper;
import com.zenrino.seal.Helper.KotlinExtensionsKt;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.MainActivity;
import com.zenrino.seal.OnFragmentInteractionListener;
import com.zenrino.seal.R;
import com.zenrino.seal.Seal.Seal;
import com.zenrino.seal.Seal.SealListener;
import com.zenrino.seal.Settings.AppCache;
import com.zenrino.seal.Settings.DeviceSetting;
import com.zenrino.seal.Settings.UserSetting;
import com.zenrino.seal.SyncDataService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class MainFragment extends Fragment implements SealListener{
    private static final String TAG = "MainFragment";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; nothing else in this class reads it.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Assigned in onAttach before onCreate runs, which uses it for the settings objects; the pager
     * adapter, dialogs and runOnUiThread also rely on it.
     */
    MainActivity activity;
    private FragmentManager fm;
    private FragmentManager cfm;

    private Handler mHandler;

    private ProgressDialog progressDialog;

    /**
     * True while the main button offers START. refreshUI only flips it when every connected sensor
     * agrees, so a mixed group keeps the button in its previous state.
     */
    private boolean isStartingSwim = true;
    /**
     * Set in onPause so refreshUI skips the work while the fragment is not resumed.
     */
    private boolean isPaused = false;
    private ViewPager2 pager;

    private Button btnStartStop;
    private Button btnPostSwimAnalysis;
    // Every instance makes its child pages, including one the system recreates through the empty
    // constructor.
    private SummaryAchievementFragment summaryAchievementFragment = SummaryAchievementFragment.newInstance();
    private SummaryDeviceStateFragment summaryDeviceStateFragment = SummaryDeviceStateFragment.newInstance();
    private SummaryBodyFragment summaryBodyFragment = SummaryBodyFragment.newInstance();
    private ImageButton btnCamera;


    /**
     * Non-null only between openDeviceInfo and the next onResume; while set and visible, every
     * Seal callback here is passed on to it.
     */
    private DeviceInfoFragment deviceInfoFragment;

    private UserSetting mUserSetting;
    private DeviceSetting mDeviceSetting;

    /**
     * Stops go out at once. Starts first align every sensor's real-time clock so the recordings
     * share one time base, and only then send remoteStart, dismissing the blocking dialog
     * afterwards.
     */
    private View.OnClickListener btnStartStopOnClick = view -> {
        Date currentTime = new Date();
        if (!isStartingSwim) {
            Log.d(TAG, "Stop swim " + currentTime.getTime() + " " + currentTime.toString());
            for (Seal seal : Seal.getInstances()) {
                seal.remoteStop();
            }
        } else {
            Log.d(TAG, "Start swim " + currentTime.getTime() + " " + currentTime.toString());
            CustomProgressDialog progressDialog = CustomProgressDialog.show(activity, getString(R.string.syncing_seals), false);
            Seal.syncAllRealTimeMillis(() -> {
                for (Seal seal : Seal.getInstances()) {
                    seal.remoteStart();
                }

                progressDialog.dismiss();
            });
        }
    };

    /**
     * A batch sync needs a network connection, so offline it only warns. Online it asks for
     * confirmation before starting the sync service.
     */
    private View.OnClickListener btnPostSwimAnalysisOnClick = view -> {
        Context context = getContext();
        if (context != null) {
            if (!SystemHelper.isOnline(context)) {
                SystemHelper.alert(context,getString(R.string.warning),
                        getString(R.string.sync_no_internet_message),getString(R.string.OK));
            } else {
                SystemHelper.confirm(context, getString(R.string.batch_sync_diag_title),
                        getString(R.string.batch_sync_diag_msg),
                        getString(R.string.Yes), getString(R.string.No), new SystemHelper.ConfirmHandler() {
                            @Override
                            public void confirmed(boolean confirmed) {
                                if (confirmed) {
                                    SyncDataService.startActionSync(context);
                                }
                            }
                        });
            }
        }
    };

    /**
     * Stops every sensor and resyncs its clock with no completion callback. Returning true
     * consumes the long press, so the normal click handler does not also run.
     */
    private boolean btnStartStopOnLongClick(View v) {
        for (Seal seal : Seal.getInstances()) {
            seal.remoteStop();
            seal.syncRealTimeMillis(null);
        }
        return true;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String param1, String param2) {
        // The two strings travel in the arguments Bundle, so they survive a recreation that goes
        // through the empty constructor and are read back in onCreate.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        fm = getParentFragmentManager();
        cfm = getChildFragmentManager();

        mHandler = new Handler();

        mUserSetting = new UserSetting(activity);
        mDeviceSetting = new DeviceSetting(activity);

        // The body page needs a reference back here for calls such as openDeviceInfo.
        if(summaryBodyFragment != null)summaryBodyFragment.setMainFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnPostSwimAnalysis = view.findViewById(R.id.btnPostSwim);
        btnPostSwimAnalysis.setOnClickListener(btnPostSwimAnalysisOnClick);

        btnStartStop = view.findViewById(R.id.btnStartStop);
        btnStartStop.setOnClickListener(btnStartStopOnClick);
        btnStartStop.setOnLongClickListener(this::btnStartStopOnLongClick);
    
        btnCamera = view.findViewById(R.id.btnCamera);
        // Both CAMERA and RECORD_AUDIO must be granted. If either one is denied, the check ends
        // without opening CameraActivity and without any message.
        btnCamera.setOnClickListener(v -> {
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO
                    )
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if(report.areAllPermissionsGranted()){
                                Intent intent = new Intent(activity, CameraActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequests, PermissionToken permissionToken) {
                            // A permission denied before is asked for again; a token left
                            // waiting would hold every later request.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        });

        pager = view.findViewById(R.id.pager);

        // The adapter is built on the activity rather than this fragment, so the pages belong to
        // the activity's fragment manager and lifecycle.
        pager.setAdapter(new FragmentStateAdapter(activity) {
            @Override
            public int getItemCount() {
                // Must match the three entries in the list below.
                return 3;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the body page, 1 the device state page and 2 the achievement page.
                // The same pre-built instances are returned each time instead of new fragments.
                return Arrays.asList(
                        summaryBodyFragment,
                        summaryDeviceStateFragment,
                        summaryAchievementFragment
                ).get(position);
            }
        });

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Remembers the last page shown so the next view creation reopens it.
                AppCache.setCacheSummaryPage(activity, position);
            }
        });

        // Passing false jumps straight to the cached page without a scroll animation.
        pager.setCurrentItem(AppCache.getCacheSummaryPage(activity),false);

        // Only the primary sensor is checked here. When it has an address and is connected, its
        // clock is synced first and device info is requested once the sync completes.
        if (Seal.getInstance().getMacAddress() != null && Seal.getInstance().getStatus() == Seal.Status.CONNECTED) {
            Seal.getInstance().syncRealTimeMillis(() -> Seal.getInstance().requestDeviceInfo());
        }

        // Only the primary sensor gets this listener here; onResume registers it on all of them.
        Seal.getInstance().setSealListener(this);

        refreshUI();

        // Delays the enter transition until the view is about to draw, so a shared-element return
        // from DeviceInfoFragment animates into laid-out views.
        postponeEnterTransition();
        ViewKt.doOnPreDraw(requireView(), drawnView -> {
            startPostponedEnterTransition();
            return Unit.INSTANCE;
        });

    }

     private void refreshUI() {

        if (isPaused) {
            return;
        }

        // Posted to the UI thread so Seal callbacks can call this from any thread.
        activity.runOnUiThread(() -> {
            if (Seal.isAnyConnected()) {
                // Example with two connected sensors where only one is swimming: if the button
                // showed START it keeps START, because not all are swimming; if it showed STOP it
                // keeps STOP, because at least one still is.
                if(isStartingSwim){
                    if(Seal.isAllConnectedSwimming()){
                        isStartingSwim = false;
                    }
                } else if(!Seal.isAnyConnectedSwimming()){
                    isStartingSwim = true;
                }

                // Post-swim analysis is offered only while no connected sensor is swimming, and it
                // is greyed out otherwise.
                btnPostSwimAnalysis.setBackground(ContextCompat.getDrawable(activity, !Seal.isAnyConnectedSwimming()?(R.drawable.button_green):(R.drawable.bu_light_grey_bg)));
                btnPostSwimAnalysis.setEnabled(!Seal.isAnyConnectedSwimming());
                btnStartStop.setBackground(ContextCompat.getDrawable(activity, !isStartingSwim?(R.drawable.button_red):(R.drawable.button_green)));
                btnStartStop.setEnabled(true);
                btnStartStop.setText(!isStartingSwim?(R.string.STOP_SWIM):(R.string.START_SWIM));
            } else {
                // With no sensor connected, both buttons are disabled and the main button is reset
                // to START.
                btnPostSwimAnalysis.setBackground(ContextCompat.getDrawable(activity,R.drawable.bu_light_grey_bg));
                btnPostSwimAnalysis.setEnabled(false);
                btnStartStop.setBackground(ContextCompat.getDrawable(activity, R.drawable.bu_light_grey_bg));
                btnStartStop.setEnabled(false);
                btnStartStop.setText(R.string.START_SWIM);
            }

            btnCamera.setVisibility(View.VISIBLE);
            summaryDeviceStateFragment.refreshUI();
            summaryBodyFragment.refreshUI();
        });
     }

    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;

        // When openDeviceInfo caused the pause, the device tooltip is left in place for the
        // shared-element transition; otherwise it is cleared.
        if (deviceInfoFragment == null && summaryBodyFragment != null) summaryBodyFragment.clearDeviceTooltip();
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        // Registers on every sensor, covering any that connected while this fragment was not
        // resumed.
        Seal.setSealListenerForAll(this);

        refreshUI();

        // Drops the Hold set in openDeviceInfo and stops forwarding events, because returning here
        // means device info is no longer on top.
        setExitTransition(null);
        deviceInfoFragment = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
            this.activity = (MainActivity)context;
        } else {
            // Hosts that lack the interface fail at once. The cast on the line above also requires
            // the host to be a MainActivity.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Refreshes the achievement page and the last sync label. Before the view exists, only the
     * page is updated; with no cached time the label shows "---".
     */
    public void workoutInfoUpdate(){
        if(summaryAchievementFragment != null)summaryAchievementFragment.workoutInfoUpdate();

        View view = getView();
        if(view != null) {
           TextView lastSyncDateView = view.findViewById(R.id.last_sync_date);
            if(AppCache.getCacheLastSyncTime(activity) != null){
               lastSyncDateView.setText(AppCache.getCacheLastSyncTime(activity));
            } else {
               lastSyncDateView.setText("---");
            }
        }
    }

    // show loading with message “Connect to Seal”
    private void showProgressDialog() {
        // Must run before updateSyncDataProgressDialog, which reuses this field and dereferences
        // it without a null check.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.Connect_to_Seal));
        progressDialog.show();
    }

    // show sync progress, then the workout list once done
    private void updateSyncDataProgressDialog(final double percentage) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setMessage(getString(R.string.sync_data_progress, percentage));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // A value of 100 or more ends the progress display, for example 100.0; a value
                // like 99.5 only updates the message. The done dialog cannot be cancelled, so the
                // user must press OK.
                if (percentage >= 100) {
                    progressDialog.dismiss();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(getString(R.string.sync_data_done));
                    alertDialog.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /***Show workout list***/
                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            fm.beginTransaction()
                                    .replace(R.id.content_frame, WorkoutListFragment.newInstance())
                                    .commit();
                        }
                    });
                    final AlertDialog doneDialog = alertDialog.create();
                    doneDialog.setCanceledOnTouchOutside(false);
                    doneDialog.setCancelable(false);
                    doneDialog.show();
                }
            }
        });
    }

    @Override
    public void sealDidConnect(Seal seal) {
        refreshUI();

        if(deviceInfoFragment != null && deviceInfoFragment.isVisible()) deviceInfoFragment.getSealListener().sealDidConnect(seal);
    }

    @Override
    public void sealDidDisconnect(Seal seal) {
        refreshUI();

        if(deviceInfoFragment != null && deviceInfoFragment.isVisible()) deviceInfoFragment.getSealListener().sealDidDisconnect(seal);
    }

    @Override
    public void sealDidReceiveData(Seal seal, final byte[] data) {
        // Packets that arrive while the sensor is streaming a data sync are bulk data, not
        // commands. Only outside that mode is the first byte read as an opcode, and the rest of
        // the packet holds its fields.
        if (!seal.isDataReceiving()) {
            byte cmd = data[0];

            switch(cmd) {
                case Seal.SealOpCode.UPLOAD_SIZE:
                    // The upload size is read from the bytes starting at offset 1. A value of 0
                    // means nothing is waiting and leads to the "no new data" alert.
                    int uploadSize = DataHelper.longUnsignedAtOffset(data, 1);
                    Log.d(TAG, "upload size " + uploadSize);
                    if (uploadSize > 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(getString(R.string.sync_data_with_s,
                                getString(R.string.seal_at_position, seal.getDeviceName(), Workout.sensorTypeToString(activity, seal.getSensorLocation()))))
                                .setMessage(getString(R.string.auto_sync_diag_msg, FileHelper.fileSize2String(uploadSize)))
                                .setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Registered before the position screen is added. Adding
                                        // that screen raises the back stack count to 1, which this
                                        // listener ignores; when the user leaves it and the count
                                        // drops to 0, the sync starts and the listener removes
                                        // itself so it runs once.
                                        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                                            @Override
                                            public void onBackStackChanged() {
                                                if (fm.getBackStackEntryCount() == 0){
                                                    // A swimming sensor is stopped first and flagged to
                                                    // restart remotely when the sync ends.
                                                    if (seal.isSwimming()) {
                                                        seal.setRemoteStartWhenSyncDataEnd(true);
                                                        seal.remoteStop();
                                                    }
                                                    // Resumes from the flash address cached for this MAC
                                                    // address, which sealSyncDataProgress stores when a
                                                    // sync finishes.
                                                    seal.syncByAddress(mDeviceSetting.getCacheSealSyncAddress(seal.getMacAddress()));
                                                    fm.removeOnBackStackChangedListener(this);
                                                }

                                            }
                                        });

                                        fm.beginTransaction()
                                                .add(R.id.content_frame, SensorPositionFragment.newInstance(seal), SensorPositionFragment.class.getName())
                                                .addToBackStack(SensorPositionFragment.class.getName())
                                                .commit();
                                        // Commits the add right away so the position screen is on
                                        // the back stack before control returns.
                                        fm.executePendingTransactions();
                                    }
                                })
                                .setNegativeButton(R.string.later, (dialogInterface, which) -> { });

                        // Built on the callback's thread but shown on the UI thread.
                        activity.runOnUiThread(() -> dialog.create().show());
                    } else {
                        activity.runOnUiThread(() -> SystemHelper.alert(activity, getString(R.string.no_new_data), null, getString(R.string.OK)));
                    }
                    break;
                case Seal.SealOpCode.DEVICE_INFO:
                    refreshUI();
                    break;
                case Seal.SealOpCode.REMOTE_START_STOP_ACK:
                    refreshUI();
                    break;
            }
        }

        // Forwarded even while the sensor is receiving sync data, so device info sees every
        // packet.
        if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) deviceInfoFragment.getSealListener().sealDidReceiveData(seal, data);
    }

    @Override
    public void sealSyncDataTimeout(Seal seal) {
        // report the timeout and refresh the sync progress display
        activity.runOnUiThread(() -> {
            KotlinExtensionsKt.alert(this, getString(R.string.Error), getString(R.string.seal_sync_data_timeout, seal.getDeviceName()), getString(R.string.OK), null);
            if (summaryDeviceStateFragment != null) summaryDeviceStateFragment.notifyDataSetChanged();
            if (summaryBodyFragment != null) summaryBodyFragment.updateProgressBars();
        });

        if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) deviceInfoFragment.getSealListener().sealSyncDataTimeout(seal);
    }

    @Override
    public void sealSyncDataProgress(Seal seal, final int syncedSize, int totalSize) {
        activity.runOnUiThread(() -> {
            if (summaryDeviceStateFragment != null) summaryDeviceStateFragment.notifyDataSetChanged();
            if (summaryBodyFragment != null) summaryBodyFragment.updateProgressBars();

            // A finished sync, for example 4096 of 4096 bytes, caches the sensor's current flash
            // address under its MAC address. A partial one, such as 2048 of 4096, leaves the
            // cached value as it was.
            if (syncedSize >= totalSize) mDeviceSetting.setCacheSealSyncAddress(seal.getMacAddress(), seal.getFlashAddress());
        });

        if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) deviceInfoFragment.getSealListener().sealSyncDataProgress(seal, syncedSize, totalSize);
    }

    @Override
    public void sealRssiDidChange(Seal seal, int rssi) {
    }

    public void uiRefresh() {
    }

    /**
     * Opens device info with a container transform that grows from the tapped view.
     */
    public void openDeviceInfo(Seal seal, @Nullable View view) {

        // Hold keeps this screen visible beneath the transform instead of letting it fade.
        setExitTransition(new Hold());

        // The transition name given here must match the one used in addSharedElement below.
        deviceInfoFragment = DeviceInfoFragment.newInstance(seal, "shared_element_container");

        deviceInfoFragment.setSharedElementEnterTransition(new MaterialContainerTransform());
        getParentFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .addSharedElement(view, "shared_element_container")
                .replace(R.id.content_frame, deviceInfoFragment, DeviceInfoFragment.class.getSimpleName())
                .addToBackStack(DeviceInfoFragment.class.getSimpleName())
                .commit();
        // Runs the replace at once so deviceInfoFragment is attached before the next Seal callback
        // checks isVisible.
        getParentFragmentManager().executePendingTransactions();
    }
}
