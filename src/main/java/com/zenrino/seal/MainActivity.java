/*
 * Main screen: a navigation drawer whose items swap fragments in a content frame, with one home
 * fragment instance kept and reused. On creation it warns if BLE is missing, asks to enable
 * Bluetooth, re-uploads local workouts not yet sent to the cloud when online, and fills the drawer
 * header from cached user details. When online it starts UserDataInitService; when offline it
 * summarizes local workouts at once. When the service posts DATA_INIT_DONE over EventBus, the
 * summary task runs, caches totals in AppCache and then refreshes the home fragment. A back stack
 * listener locks the drawer and shows a back arrow whenever fragments are stacked.
 */
package com.zenrino.seal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.material.internal.NavigationMenuPresenter;
import com.google.android.material.navigation.NavigationView;
import com.zenrino.seal.Fragment.AboutPlatysnes.AboutZenrinoFragment;
import com.zenrino.seal.Fragment.Devices.DevicesConnectFragment;
import com.zenrino.seal.Fragment.Home.MainFragment;
import com.zenrino.seal.Fragment.MySettings.MySettingsFragment;
import com.zenrino.seal.Fragment.Workouts.WorkoutListFragment;
import com.zenrino.seal.Helper.MessageEvent;
import com.zenrino.seal.Helper.SealWorkoutUploader;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.Seal.Seal;
import com.zenrino.seal.Settings.AppCache;
import com.zenrino.seal.Settings.DeviceSetting;
import com.zenrino.seal.Settings.UserSetting;
import com.zenrino.seal.aws.AWSConfiguration;
import com.zenrino.seal.aws.AWSMobileClient;
import com.zenrino.seal.aws.DynamoDB.SealLogTable;
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity
        implements DrawerLocker, NavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code that onActivityResult matches to recognise the reply to the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Static, so it is shared across instances. The first back press at the root sets it, and a
     * Runnable posted with a 2000 ms delay clears it.
     */
    private static boolean doubleBackToExitPressedOnce;
    private DrawerLayout drawer;
    /**
     * Replaced when the drawer is re-enabled, so code must read the field each time rather than
     * keep an earlier reference.
     */
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    private NavigationMenuPresenter navigationView;
    private FragmentManager fm;
    private Handler mHandler;
    /**
     * Kept so that the start_swim item reuses the same instance and the summary task can refresh
     * it in onPostExecute.
     */
    private MainFragment mMainFragment;
    private CognitoUser mCognitoUser;
    private PackageInfo pInfo;
    private UserSetting mUserSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity onCreate");

        setContentView(R.layout.activity_main);
        // Lets the layout extend behind the navigation bar while keeping stable insets.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        mUserSetting = new UserSetting(MainActivity.this);
        mHandler = new Handler();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Use this check to determine whether on the BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only a toast is shown; setup carries on without BLE.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        // Initializes Bluetooth adapter.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Ensures Bluetooth is available on the device and it is enabled. If not,
            // displays a dialog requesting user permission to enable Bluetooth.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The reply arrives later in onActivityResult; the rest of onCreate does not wait
                // for it.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // package info
        try {
            // The version name read here is later sent with uploaded workouts.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 還在未上傳的檔案 啟動上傳
        {
            // Runs only when online. Each workout the local table reports as not uploaded goes
            // through one shared uploader; when offline, they wait for a later launch.
            if (SystemHelper.isOnline(this)) {
                LocalDatabaseHelper tempLocalDatabaseHelper = new LocalDatabaseHelper(this);
                ArrayList<Workout> notUploadedToCloudWorkoutList = tempLocalDatabaseHelper.getWorkoutTable().listNotUploadedToCloud();
                if (!notUploadedToCloudWorkoutList.isEmpty()) {
                    SealWorkoutUploader uploader = new SealWorkoutUploader(this);
                    for (Workout notUploadedWorkout : notUploadedToCloudWorkoutList) {
                        uploader.reuploadWorkout(notUploadedWorkout);
                    }
                }
            }
        }

        // sidebar
        View navHead = mNavigationView.inflateHeaderView(R.layout.nav_header_main);

        // change the user name and user email
        TextView tvUser = navHead.findViewById(R.id.user_name);
        TextView tvUserEmail = navHead.findViewById(R.id.user_email);
        // Both values come from the UserSetting cache; a null value leaves the header's layout
        // default in place.
        String userName = mUserSetting.getCacheUserName();
        String userEmail = mUserSetting.getCacheUserEmail();
        if ((tvUser != null) && (userName != null)) {
            tvUser.setText(userName);
        }
        if ((tvUserEmail != null) && (userEmail != null)) {
            tvUserEmail.setText(userEmail);
        }

        fm = getSupportFragmentManager();
        // The first fragment is added without a back stack entry, so the count stays 0 and the
        // drawer stays enabled.
        mMainFragment = MainFragment.newInstance(null, null);
        fm.beginTransaction().replace(R.id.content_frame, mMainFragment).commit();

        // Each back stack change sets the drawer state. With a count of 0 the drawer is unlocked
        // with its hamburger icon; after one fragment is pushed, the count is 1, so the drawer
        // locks and the back arrow appears.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int backCount = fm.getBackStackEntryCount();
                setDrawerEnabled((backCount == 0));
            }
        });

        // Registered before UserDataInitService is started, so onMessageEvent can receive its
        // DATA_INIT_DONE; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // online: load user data through the service, offline: summarize local workouts
        if (!SystemHelper.isOnline(this)) {
            // Offline, the summary is built from the local database right away. Online, the
            // service gets the cached email as its user id, and the summary runs once
            // DATA_INIT_DONE arrives.
            new WorkoutSummaryProcessTask(this).execute();
        } else {
            Intent intent = new Intent(this, UserDataInitService.class);
            intent.putExtra(UserDataInitService.INTENT_USERID, mUserSetting.getCacheUserEmail());
            startService(intent);
        }
    }

    /**
     * Builds a log record with fixed sample values and saves it on a new thread, because
     * DynamoDBMapper.save is a blocking network call.
     */
    private void testUploadDebugLog() {
        SealLogTable sealLogTable = new SealLogTable();
        sealLogTable.setUserID("test");
        sealLogTable.setSyncTime(123456789L);
        sealLogTable.setDeviceCurrentAddress(23456);
        sealLogTable.setLastSyncAddress(12345);
        sealLogTable.setUploadSize(1234);
        sealLogTable.setReceivedDataSize(1234);
        sealLogTable.setBatteryLevel(100);
        sealLogTable.setSensorType(0);
        try {
            sealLogTable.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sealLogTable.setFirmwareVersion("test");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "UploadDebugLog test");
                AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(sealLogTable);
            }
        }).start();


    }

    /**
     * Records one sync: the device's current flash address, the address cached at its last sync,
     * expected and received byte counts, battery level, sensor type, app version and firmware. It
     * is saved to DynamoDB on a separate thread.
     */
    private void uploadDebugLog(Seal seal, long sealCurrentSyncTimestamp, int sensorType) {
        int flashAddress = seal.getFlashAddress();
        // The last sync address is cached per device, keyed by the seal's MAC address in
        // DeviceSetting.
        int lastSealFlashAddress = new DeviceSetting(MainActivity.this).getCacheSealSyncAddress(seal.getMacAddress());
        int uploadSize = seal.getNumberOfBytesToBeReceived();
        int receivedDataSize = seal.getNumberOfBytesReceived();
        int batteryLevel = seal.getBatteryLevel();

        SealLogTable sealLogTable = new SealLogTable();
        sealLogTable.setUserID(mUserSetting.getCacheUserEmail());
        sealLogTable.setSyncTime(sealCurrentSyncTimestamp);
        sealLogTable.setDeviceCurrentAddress(flashAddress);
        sealLogTable.setLastSyncAddress(lastSealFlashAddress);
        sealLogTable.setUploadSize(uploadSize);
        sealLogTable.setReceivedDataSize(receivedDataSize);
        sealLogTable.setBatteryLevel(batteryLevel);
        sealLogTable.setSensorType(sensorType);
        try {
            sealLogTable.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sealLogTable.setFirmwareVersion(seal.getFirmwareVersionString());
        new Thread(() -> {
            Log.d(TAG, "UploadDebugLog " + sealCurrentSyncTimestamp);
            AWSMobileClient.defaultMobileClient().getDynamoDBMapper().save(sealLogTable);
        }).start();
    }

    /**
     * Does everything on one background thread, in order. It writes a local Workout row with
     * status PROCESSING, then saves the matching cloud record, which also carries the FCM token
     * and sensor location, then starts the raw file upload.
     */
    private void uploadWorkout(Seal seal, File sealFile, int totalSwimTime, long sealSyncTime, int sensorLocation, String fcmToken) {
        new Thread(() ->
        {
            Log.d(TAG, "Update workout " + totalSwimTime);

            Workout w = new Workout();
            Log.d(TAG, "userID: " + mUserSetting.getCacheUserEmail());
            w.setUserID(mUserSetting.getCacheUserEmail());
            w.setSwimTime(totalSwimTime);
            w.setFWVersion(seal.getFirmwareVersionString());
            // The version name gets an "AND-" prefix, so 2.0.7 becomes "AND-2.0.7"; the cloud
            // record below uses the same string.
            w.setAppVersion("AND-" + pInfo.versionName);
            w.setStatus("PROCESSING");
            w.setSyncTime(sealSyncTime);
            LocalDatabaseHelper tempLocalDatabaseHelper = new LocalDatabaseHelper(this);
            // The local row is written before any network call, so it is stored even if the cloud
            // save later fails.
            tempLocalDatabaseHelper.getWorkoutTable().put(w);

            DynamoDBMapper db = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
            SealWorkoutTable workout = new SealWorkoutTable();
            workout.setUserID(mUserSetting.getCacheUserEmail());
            workout.setSwimTime(totalSwimTime);
            workout.setFWVersion(seal.getFirmwareVersionString());
            workout.setAppVersion("AND-" + pInfo.versionName);
            workout.setStatus("PROCESSING");
            workout.setFCMToken(fcmToken);
            workout.setSyncTime(sealSyncTime);
            workout.setSensorLocation(sensorLocation);
            db.save(workout);

            TransferUtility transferUtility = AWSMobileClient.defaultMobileClient().getTransferUtility(this);
            transferUtility.upload("sealapp", mUserSetting.getCacheUserEmail() + "/RAWDATA/" + sealFile.getName(), sealFile);

        }).start();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Every fragment case first pops the whole back stack, inclusive, so the new fragment
        // replaces at the root. The count drops to 0 and the listener re-enables the drawer.
        switch (item.getItemId()) {
            case R.id.start_swim:
                // Creates the home fragment only if none is held; otherwise it puts back the kept
                // instance and calls uiRefresh on it.
                if (mMainFragment == null) {
                    mMainFragment = MainFragment.newInstance(null, null);
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().replace(R.id.content_frame, mMainFragment).commit();
                } else {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().replace(R.id.content_frame, mMainFragment).commit();
                    mMainFragment.uiRefresh();
                }
                break;
            case R.id.my_setting:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().replace(R.id.content_frame, MySettingsFragment.newInstance()).commit();
                break;
            case R.id.history:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().replace(R.id.content_frame, WorkoutListFragment.newInstance()).commit();
                break;
            case R.id.devices:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().replace(R.id.content_frame, DevicesConnectFragment.newInstance()).commit();
                break;
            case R.id.about_platysnes:
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.beginTransaction().replace(R.id.content_frame, new AboutZenrinoFragment()).commit();
                break;
            case R.id.logout:
                // Logout only asks for confirmation here; nothing changes unless the user presses
                // Yes.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // set dialog message
                alertDialogBuilder
                        .setMessage(getString(R.string.confirm_logout))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        CognitoUserPool cognitoUserPool;
                                        // The pool is built with fixed ids and the region from
                                        // AWSConfiguration, only to fetch the currently cached
                                        // Cognito user.
                                        cognitoUserPool = new CognitoUserPool(getApplicationContext(),
                                                "YOUR_USER_POOL_ID",
                                                "YOUR_CLIENT_ID",
                                                "YOUR_CLIENT_SECRET",
                                                AWSConfiguration.AMAZON_COGNITO_REGION);
                                        mCognitoUser = cognitoUserPool.getCurrentUser();

                                        // clear the online id/pw cache
                                        mUserSetting.userLogout();
                                        dialog.cancel();

                                        // Cognito sign-out, identity manager sign-out and clearing
                                        // local workouts happen only when a current user exists.
                                        // The UserSetting cache above is cleared and
                                        // SplashActivity is opened in every case.
                                        if (mCognitoUser != null) {
                                            // Cognito log out
                                            mCognitoUser.signOut();
                                            // AWS Mobile log out
                                            AWSMobileClient.defaultMobileClient().getIdentityManager().signOut();

                                            // clear local db
                                            (new LocalDatabaseHelper(MainActivity.this)).getWorkoutTable().clear();
                                        }

                                        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                                        startActivity(intent);

                                        // Finishing removes this activity, so pressing back on the
                                        // splash screen does not return here.
                                        finish();
                                    }
                                })
                        .setNegativeButton(getString(R.string.No),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
                break;
            default:
                break;

        }
        // Every selection, logout included, closes the drawer and returns true so the item is
        // shown as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        // Stops the init service together with the activity, after unregistering from EventBus as
        // paired with onCreate.
        stopService(new Intent(this, UserDataInitService.class));
    }

    @Override
    public void doOnUiThread(Runnable runnable) {
        // Fragments reach this through OnFragmentInteractionListener to post UI work from
        // background threads.
        runOnUiThread(runnable);
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {

        final ActionBar actionBar = getSupportActionBar();

        // Without an action bar there is no indicator to switch, so neither mode is applied.
        if (actionBar == null) {
            return;
        }

        if (enabled) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // A fresh toggle replaces the old one, and syncState redraws the hamburger icon to
            // match the drawer's current state.
            toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            toggle.syncState();
        } else {
            // Disabling hides the hamburger icon, shows ic_back as the home-as-up icon, locks the
            // drawer closed and closes it if it is open. The arrow's press is handled in
            // onOptionsItemSelected.
            toggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            drawer.closeDrawer(GravityCompat.START);
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onBackPressed() {
        // Order of back handling: an open drawer closes first. At the root, two presses within 2 s
        // exit. For example, a press at 0 s shows the toast and a press at 1.5 s exits, but a
        // press at 2.5 s shows the toast again. Otherwise one fragment is popped.
        DrawerLayout drawerLayout = this.findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fm.getBackStackEntryCount() == 0) {

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, this.getResources().
                            getString(R.string.please_click_BACK_again_to_exit)
                    , Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            // Popping changes the count; when it reaches 0 the back stack listener unlocks the
            // drawer.
            fm.popBackStackImmediate();
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.e(TAG, "android.R.id.home");
                // The home arrow only shows while fragments are stacked, so it pops one entry just
                // as back does; the item still goes on to super.
                fm.popBackStackImmediate();
                break;
            default:
                Log.e(TAG, "NILL");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Delivered on the main thread. On DATA_INIT_DONE it marks setup finished in AppCache, then
     * rebuilds the cached summary now that initialization is done.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event) {
            case DATA_INIT_DONE:
                AppCache.finishSetUp(this);
                new WorkoutSummaryProcessTask(this).execute();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled Bluetooth request returns without calling super; every other result goes
            // to super, so fragment requests are still dispatched.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // workout summary task class
    private static class WorkoutSummaryProcessTask extends AsyncTask<Void, Void, Void> {

        /**
         * A WeakReference keeps the task from holding a finished activity; both callbacks check
         * get() for null before using it.
         */
        private WeakReference<MainActivity> activity;
        private LocalDatabaseHelper db;

        WorkoutSummaryProcessTask(MainActivity activity) {
            this.activity = new WeakReference<>(activity);

            // The database helper is created on the calling thread from the activity context,
            // before the background work starts.
            db = new LocalDatabaseHelper(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<Workout> workoutList = db.getWorkoutTable().listAll();

            MainActivity act = activity.get();
            if (act == null) {
                return null;
            }

            // cache total laps, workout/lap summary here on a worker thread
            if (workoutList.size() > 0) {
                // The first entry is treated as the latest swim, so this relies on the order
                // listAll returns.
                Workout lastSwim = workoutList.get(0);

                int totalLaps = 0;

                for (Workout workout : workoutList) {
                    Log.d(TAG, "workoutList: " + workout.getUserID() + "_" + workout.getSwimTime());
                    // For example, three workouts with 10, 20 and 5 laps cache "35", and the
                    // plural string is formatted with a count of 3.
                    totalLaps += workout.getLaps();
                }

                AppCache.setCacheSwimAchievement(act, String.valueOf(totalLaps));
                AppCache.setCacheSwimTimes(act, act.getResources().
                        getQuantityString(R.plurals.total_laps_in_d_swims
                                , workoutList.size(), workoutList.size()));

                // Swim time is taken as seconds since the epoch; multiplying by 1000L turns it
                // into milliseconds as a long.
                Date lastSwimDate = new Date(lastSwim.getSwimTime() * 1000L);
                AppCache.setCacheLastSwimDate(act, act.getString(R.string.last_swim_s_s
                        , DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(lastSwimDate)));
                // The last sync time is cached as a number of milliseconds and shown as a date
                // only.
                Date lastSyncTimeDate = new Date(AppCache.getCacheLastSyncTimeNumeric(act));
                AppCache.setCacheLastSyncTime(act, DateFormat.getDateInstance(DateFormat.MEDIUM).
                        format(lastSyncTimeDate));
            } else {
                // An empty list clears every summary key and resets the numeric sync time to 0, so
                // the home screen shows no old figures.
                AppCache.setCacheSwimAchievement(act, null);
                AppCache.setCacheSwimTimes(act, null);
                AppCache.setCacheLastSwimDate(act, null);
                AppCache.setCacheLastSwimInfo(act, null);
                AppCache.setCacheLastSyncTimeNumeric(act, 0L);
                AppCache.setCacheLastSyncTime(act, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            MainActivity act = activity.get();
            if (act != null) {
                // Runs on the UI thread after the cache is written and refreshes the home fragment
                // from it, but only if the activity still exists.
                act.mMainFragment.workoutInfoUpdate();
            }
        }
    }
}
