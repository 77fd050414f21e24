/*
 * Shows the user's workouts from the local database as a scrolling list grouped under month
 * headers, adding more rows as the user nears the bottom, and opens a finished workout's summary
 * with a shared-element container transform. When the view is created, a background thread starts
 * one lookup thread per pending or processing workout against the DynamoDB table, writes the
 * server's status back into the local table, waits for every lookup, then reloads the list. The
 * fields workouts and workoutsWithMonthSeparator are shared by the adapter, scroll loader, click
 * handlers, context menu and refresh paths, and list positions always index the separated list. A
 * long press gives rename, which changes the server first and then the local row, for finished
 * workouts, and local removal for the rest; a post-processing bus event also reloads the list.
 */
package com.zenrino.seal.Fragment.Workouts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.google.android.material.transition.Hold;
import com.google.android.material.transition.MaterialContainerTransform;
import com.zenrino.seal.DrawerLocker;
import com.zenrino.seal.Helper.MessageEvent;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.OnFragmentInteractionListener;
import com.zenrino.seal.R;
import com.zenrino.seal.aws.AWSMobileClient;
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WorkoutListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WorkoutListFragment extends Fragment {
    public final static String TAG = WorkoutListFragment.class.getSimpleName();
    private View rootView;
    private OnFragmentInteractionListener mListener;
    private LocalDatabaseHelper db;
    /**
     * workouts holds the loaded rows in database order; workoutsWithMonthSeparator is built from
     * it by getWorkoutsWithMonthSeparator with a placeholder row before each new month, and every
     * ListView position refers to this second list.
     */
    private ArrayList<Workout> workouts, workoutsWithMonthSeparator;
    private WorkoutListAdapter workoutListAdapter;
    private ListView listView;
    /**
     * Highest "total rows minus two" that has already started a page load, so repeated scroll
     * callbacks near the same end start only one load.
     */
    private int listLast = 0;
    /**
     * Used both as menu item id and as menu order; onContextItemSelected switches on these ids.
     */
    public static final int MENU_ITEM_RENAME = 0;
    public static final int MENU_ITEM_REMOVE = 1;
    private FragmentManager fm;
    private Context context;
    private DrawerLocker drawerLocker;


    public WorkoutListFragment() {
        // Required empty public constructor
    }

    public static WorkoutListFragment newInstance() {
        return new WorkoutListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Hold keeps this list on screen, unchanged, beneath the summary fragment while the
        // container transform grows over it.
        setExitTransition(new Hold());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a destroyed list takes no more events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The enter transition waits for the first pre-draw, so that on return from the summary
        // the rows are laid out and the row carrying the matching transition name exists for the
        // shared element.
        postponeEnterTransition();
        ViewKt.doOnPreDraw(requireView(), (drawnView) -> {
            startPostponedEnterTransition();
            return Unit.INSTANCE;
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_workout_list, container, false);

        listView = rootView.findViewById(R.id.history_list);

        db = new LocalDatabaseHelper(this.getContext());
        // First page from the local table; later pages are appended by loadMoreWorkoutTask.
        workouts = db.getWorkoutTable().listPart(0, 10);
        workoutsWithMonthSeparator = getWorkoutsWithMonthSeparator(workouts);

        // Reset because the fields survive view recreation, and a stale value from an earlier,
        // longer list would block page loads.
        listLast = 0;

        // The adapter keeps a reference to this same list object, so the in-place removals in
        // onContextItemSelected show after notifyDataSetChanged.
        workoutListAdapter = new WorkoutListAdapter(workoutsWithMonthSeparator, inflater);

        // get FragmentManager, Fragment transaction manager
        fm = getParentFragmentManager();

        // show the adapter content in the list view
        listView.setAdapter(workoutListAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts include separator rows. Example: 12 rows gives lastItem 10; when
                // firstVisibleItem plus visibleItemCount reaches 10 and 10 exceeds listLast, a
                // load starts and listLast becomes 10. If the page comes back empty the row count
                // stays 12, so no further load starts.
                final int lastItem = totalItemCount - 2;
                if (lastItem > listLast && firstVisibleItem + visibleItemCount >= lastItem) {
                    listLast = lastItem;
                    loadMoreWorkoutTask loadMoreWorkoutTask = new loadMoreWorkoutTask(WorkoutListFragment.this);
                    // The two arguments are the start and end positions handed to listPart,
                    // starting after the workouts already loaded and excluding separators.
                    loadMoreWorkoutTask.execute(workouts.size(), workouts.size() + 10);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The separator test must come first: separator rows only have a user id and swim
                // time set, so their status is never compared.
                final Workout w = workoutsWithMonthSeparator.get(position);
                if ( !w.getUserID().equals("month_separator") && w.getStatus().equals("DONE")) {
                    SystemHelper.holdWorkout(w);
                    // This transition name matches the one getView sets on the row at the same
                    // position, which is how the row and the summary container are paired.
                    WorkoutSummaryFragment fragment = WorkoutSummaryFragment.newInstance("shared_element_container_" + position, w.getSwimTime());
                    MaterialContainerTransform materialContainerTransform = new MaterialContainerTransform();
                    fragment.setSharedElementEnterTransition(materialContainerTransform);
                    fm.beginTransaction()
                            .setReorderingAllowed(true)
                            .addSharedElement(view, "shared_element_container_" + position)
                            .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                            .addToBackStack(fragment.getClass().getName())
                            .commit();

                    // force the fragment transaction commit
                    fm.executePendingTransactions();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press on a separator so no context menu opens;
                // false lets a workout row's long press reach the context menu registered below.
                if (workoutsWithMonthSeparator.get(position).getUserID().equals("month_separator"))
                    return true;
                else
                    return false;
            }
        });
        registerForContextMenu(listView);

        // Check for processing and pending workouts;
        new Thread(()-> {
            // Both lists are read on this worker thread, off the UI thread.
            ArrayList<Workout> processing = db.getWorkoutTable().listProcessing();
            ArrayList<Workout> pending    = db.getWorkoutTable().listPending();

            ArrayList<Thread> threads = new ArrayList<>();

            for (Workout w : pending) {
                Log.d(TAG, "Check for pending workout : " + w.getSwimTime());
                Thread t = new Thread(()-> {
                    Workout w_pending = w;
                    try {
                        DynamoDBMapper mapper               = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

                        SealWorkoutTable primary_key = new SealWorkoutTable();
                        primary_key.setUserID(w_pending.getUserID());
                        primary_key.setSwimTime(w_pending.getSwimTime());

                        // Looks up the server item by its key, user id and swim time; null means
                        // the server holds no such item.
                        SealWorkoutTable w_checking = mapper.load(primary_key);

                        // For a pending workout only ERROR changes the local row, copying status
                        // and error; a server status other than ERROR or PENDING also leaves it as
                        // it is.
                        if (w_checking != null) {
                            if (w_checking.getStatus().equals("ERROR")) {
                                Log.d(TAG, "workout " + w_pending.getSwimTime() + " process error");
                                w_pending.setStatus(w_checking.getStatus());
                                w_pending.setError(w_checking.getError());
                                db.getWorkoutTable().put(w_pending);
                            } else if (w_checking.getStatus().equals("PENDING")) {
                                Log.d(TAG, "workout " + w_pending.getSwimTime() + " still pending");
                            }
                        } else {
                            Log.d(TAG, "workout " + w_pending.getSwimTime() + " was pending now removed");
                            // No server item for a pending workout means the local row is deleted.
                            db.getWorkoutTable().remove(w_pending);
                        }
                    } catch (Exception e) {
                        // A failed lookup (offline, say) leaves the workout as it is, to be checked
                        // again next time.
                        Log.e(TAG, e.getMessage());
                    }
                });

                threads.add(t);
                t.start();
            }

            for (Workout w : processing) {
                Log.d(TAG, "Check for processing workout : " + w.getSwimTime());
                Thread t = new Thread(()-> {
                    Workout w_processing = w;
                    try {
                        DynamoDBMapper mapper               = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

                        SealWorkoutTable primary_key = new SealWorkoutTable();
                        primary_key.setUserID(w_processing.getUserID());
                        primary_key.setSwimTime(w_processing.getSwimTime());

                        SealWorkoutTable w_checking = mapper.load(primary_key);

                        if (w_checking != null) {
                            // DONE copies every result field from the server item into the local
                            // row; the sensor location is narrowed to a byte, the type the local
                            // setter takes.
                            if (w_checking.getStatus().equals("DONE")) {
                                Log.d(TAG, "workout " + w_processing.getSwimTime() + " process done");
                                // we can update local data
                                w_processing.setStatus(w_checking.getStatus());
                                w_processing.setAvgLapTime(w_checking.getAvgLapTime());
                                w_processing.setLaps(w_checking.getLaps());
                                w_processing.setAvgStrokes(w_checking.getAvgStrokes());
                                w_processing.setStyle(w_checking.getStyle());
                                w_processing.setSyncTime(w_checking.getSyncTime());
                                w_processing.setLastEditTime(w_checking.getLastEditTime());
                                w_processing.setTitle(w_checking.getTitle());
                                w_processing.setSensorLocation(w_checking.getSensorLocation().byteValue());
                                db.getWorkoutTable().put(w_processing);
                            } else if (w_checking.getStatus().equals("ERROR")) {
                                Log.d(TAG, "workout " + w_processing.getSwimTime() + " process error");
                                w_processing.setStatus(w_checking.getStatus());
                                w_processing.setError(w_checking.getError());
                                db.getWorkoutTable().put(w_processing);
                            } else {
                                Log.d(TAG, "workout " + w_processing.getSwimTime() + " still processing");
                            }
                        } else {
                            Log.d(TAG, "workout " + w_processing.getSwimTime() + " was processing now removed");
                            // A processing workout that the server no longer holds is deleted
                            // locally.
                            db.getWorkoutTable().remove(w_processing);
                        }
                    } catch (Exception e) {
                        // As for a pending workout, a failed lookup keeps the local one.
                        Log.e(TAG, e.getMessage());
                    }
                });

                threads.add(t);
                t.start();
            }

            // Waiting for every lookup means the list is reloaded once, after all local writes; an
            // interrupted join is logged and the loop goes on to the next thread.
            for (Thread t : threads) {
                try {
                    t.join();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Called on this worker thread, so the database read in refreshWorkoutList runs off
            // the UI thread and only the adapter update is posted.
            refreshWorkoutList();
        }).start();

        return rootView;
    }

    /**
     * Runs on a worker thread after the status checks, and on the main thread for events. It
     * reloads the first page (positions 0 to 10), or as many workouts as the list already holds
     * when more have been scrolled in.
     */
    private void refreshWorkoutList() {
        // Example: with 25 workouts loaded the end argument is 24; with 5 loaded it is 10, the
        // same as the first page.
        workouts = db.getWorkoutTable().listPart(0, Math.max(workouts.size() - 1,10));
        workoutsWithMonthSeparator = getWorkoutsWithMonthSeparator(workouts);

        // Only update ListView on UI thread
        OnFragmentInteractionListener listener = mListener;
        if (listener != null) {
            listener.doOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hands the adapter the new list object; the ListView is only touched here, on
                    // the UI thread.
                    workoutListAdapter.setWorkouts(workoutsWithMonthSeparator);
                }
            });
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // drawerLocker is set only when the host implements it and otherwise stays null.
        if (context instanceof DrawerLocker){
            drawerLocker = (DrawerLocker) context;
        }
        // A host that is not an OnFragmentInteractionListener stops attachment at once, since
        // refreshWorkoutList posts its UI update through mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With mListener null, a refresh still running after detach reloads the data but skips the
        // adapter update.
        mListener = null;
        unregisterForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemPosition = info.position;
        Workout w = workoutsWithMonthSeparator.get(itemPosition);
        // DONE workouts get rename only; every other status, processing, error, pending or
        // unknown, gets remove only. The fragment's hashCode is the group id so
        // onContextItemSelected can tell its own items from those of other fragments that get the
        // same callback.
        if (w.getStatus().equals("DONE"))
            menu.add(hashCode(), MENU_ITEM_RENAME, MENU_ITEM_RENAME, R.string.rename);
        else
            menu.add(hashCode(), MENU_ITEM_REMOVE, MENU_ITEM_REMOVE, R.string.remove);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        final int groupId = item.getGroupId();
        // Items from another group fall straight through to the superclass result.
        if (groupId == hashCode()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int itemPosition = info.position;
            // The menu position, like click positions, indexes the separated list.
            final Workout selectedWorkout = workoutsWithMonthSeparator.get(itemPosition);

            switch (item.getItemId()) {
                case MENU_ITEM_RENAME:
                    // Do rename
                    SystemHelper.prompt(context, getString(R.string.rename), getString(R.string.rename_msg), getString(R.string.OK), getString(R.string.Cancel), InputType.TYPE_CLASS_TEXT, selectedWorkout.getTitle(), new SystemHelper.PromptHandler() {
                        @Override
                        public void response(String text) {
                            // Do rename on server
                            RenameTask renameTask = new RenameTask(WorkoutListFragment.this);
                            renameTask.execute(selectedWorkout, text);
                        }
                    });
                    break;
                case MENU_ITEM_REMOVE:
                    // Removal is local only, with no server call. The workout is taken out of both
                    // lists so they agree until the next rebuild, and the adapter, which holds
                    // workoutsWithMonthSeparator, is told to redraw.
                    db.getWorkoutTable().remove(selectedWorkout);
                    workouts.remove(selectedWorkout);
                    workoutsWithMonthSeparator.remove(selectedWorkout);
                    workoutListAdapter.notifyDataSetChanged();
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Draws two kinds of row, month separators and workouts, telling a recycled view's kind by the
     * class of its tag.
     */
    private class WorkoutListAdapter extends BaseAdapter {
        private ArrayList<Workout> mWorkouts;
        private LayoutInflater mInflator;

        private WorkoutListAdapter(ArrayList<Workout> workouts, LayoutInflater inflater) {
            super();
            // Keeps the caller's list by reference, not a copy; setWorkouts swaps in a new one.
            mWorkouts = workouts;
            mInflator = inflater;
        }

        private void setWorkouts(ArrayList<Workout> workouts) {
            mWorkouts = workouts;
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView mDate, mLap, mTime, mStroke, mStyle, mTitle;
            ImageView[] imgSensorLocation;
            LinearLayout sensorsContainer;
            ImageView mImgMoreIcon, imgShared;
        }

        private class SeparatorHolder {
            TextView mDate;
        }

        public Workout getRecord(int position) {
            return mWorkouts.get(position);
        }

        public void clear() {
            mWorkouts.clear();
        }

        @Override
        public int getCount() {
            return mWorkouts.size();
        }

        @Override
        public Object getItem(int i) {
            return mWorkouts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the id, so ids change when rows are inserted or
            // removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Workout workout = mWorkouts.get(i);

            if (workout.getUserID().equals("month_separator")) {
                SeparatorHolder holder;
                // getViewTypeCount and getItemViewType are not overridden, so a recycled view may
                // come from either layout; only a view tagged with a SeparatorHolder is reused
                // here, and any other is replaced by a new inflation.
                if (view != null && view.getTag().getClass().equals(SeparatorHolder.class)) {
                    holder = (SeparatorHolder) view.getTag();
                } else {
                    view = mInflator.inflate(R.layout.workout_month_separator, null);
                    holder = new SeparatorHolder();
                    holder.mDate = view.findViewById(R.id.workout_month_separator_text);
                    view.setTag(holder);
                }
                SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                // Swim time is in seconds, turned into milliseconds for Date and shown as the full
                // month name and four-digit year in the default locale.
                String dateStr = monthDateFormat.format(new Date(workout.getSwimTime() * 1000));
                holder.mDate.setText(dateStr);
            } else {
                ViewHolder holder;
                // Same reuse check as for separators: a recycled separator view is never filled
                // with workout data.
                if (view != null && view.getTag().getClass().equals(ViewHolder.class)) {
                    holder = (ViewHolder) view.getTag();
                } else {// create a new ViewHolder
                    view = mInflator.inflate(R.layout.workout_item, null);

                    // construct a new ViewHolder record and view binding.
                    holder = new ViewHolder();
                    holder.mDate = view.findViewById(R.id.workout_date);
                    holder.mLap = view.findViewById(R.id.workout_laps);
                    holder.mTime = view.findViewById(R.id.workout_time);
                    holder.mStroke = view.findViewById(R.id.workout_stroke);
                    holder.mStyle = view.findViewById(R.id.workout_style);
                    holder.mImgMoreIcon = view.findViewById(R.id.imgMoreIcon);
                    holder.mTitle = view.findViewById(R.id.workout_title);
                    holder.sensorsContainer = view.findViewById(R.id.sensors);
                    holder.imgShared = view.findViewById(R.id.imgShared);

                    // The array order fixes which bit of the sensor location each icon stands for:
                    // index 0 is imgLH, through index 7 for imgHead.
                    int [] sensorLocationIds = {R.id.imgLH, R.id.imgRH, R.id.imgLF, R.id.imgRF, R.id.imgLA, R.id.imgRA, R.id.imgWaist, R.id.imgHead};
                    holder.imgSensorLocation = new ImageView[sensorLocationIds.length];
                    for (int id = 0; id < sensorLocationIds.length; id++) {
                        holder.imgSensorLocation[id] = view.findViewById(sensorLocationIds[id]);
                    }

                    // set the view's Holder to holder.
                    view.setTag(holder);
                }

                // Set on every workout row so the item click can name this row as the shared
                // element for its position.
                ViewCompat.setTransitionName(view, "shared_element_container_" + i);
                // wire the holder record with the real data in this workout.
                holder.mDate.setText(workout.getLocalizedDateString());

                if (workout.getStatus().equals("DONE")) {
                    holder.mImgMoreIcon.setVisibility(View.VISIBLE);
                    // The plural form is chosen by the lap count, which is also the number
                    // formatted into the text.
                    CharSequence text = getResources().getQuantityString(R.plurals.d_Laps, workout.getLaps(), workout.getLaps());
                    holder.mLap.setText(text);
                    holder.mTime.setVisibility(View.VISIBLE);
                    holder.mTime.setText(getString(R.string.time_s_lap, SystemHelper.short_time_str(context, workout.getAvgLapTime())));
                    holder.mStroke.setVisibility(View.VISIBLE);
                    holder.mStroke.setText(WorkoutListFragment.this.getString(R.string.stroke_1f_lap, workout.getAvgStrokes()));
                    holder.mStyle.setVisibility(View.VISIBLE);
                    holder.mStyle.setText(workout.getStyle());
                    holder.mTitle.setVisibility(View.VISIBLE);
                    holder.mTitle.setText(TextUtils.isEmpty(workout.getTitle()) ? "" : workout.getTitle());
                    holder.mTitle.setSelected(true);
                    holder.sensorsContainer.setVisibility(View.VISIBLE);
                    holder.imgShared.setVisibility(TextUtils.isEmpty(workout.getCopiedFrom()) ? View.GONE : View.VISIBLE);
                    // dim the sensor icons whose location bit is not set
                    for (int id = 0; id < holder.imgSensorLocation.length; id++) {
                        // Each icon shows at full alpha only if its bit is set. Example: a sensor
                        // location of 5 sets bits 0 and 2, so imgLH and imgLF are at 1.0 and the
                        // other six at 0.3.
                        holder.imgSensorLocation[id].setAlpha(((workout.getSensorLocation() & (1 << id)) != 0) ? 1.0f : 0.3f);
                    }
                } else {
                    // Rows that are not DONE show only a status label in the lap field, and any
                    // status not listed gets the unknown label.
                    String status;
                    if (workout.getStatus().equals("PROCESSING")) {
                        status = WorkoutListFragment.this.getString(R.string.status_processing);
                    } else if (workout.getStatus().equals("ERROR")) {
                        status = WorkoutListFragment.this.getString(R.string.status_error);
                    } else if (workout.getStatus().equals("PENDING")) {
                        status = WorkoutListFragment.this.getString(R.string.status_pending);
                    } else {
                        status = WorkoutListFragment.this.getString(R.string.status_unknown);
                    }

                    // A recycled DONE row may have these views visible, so each is hidden here
                    // again.
                    holder.mImgMoreIcon.setVisibility(View.GONE);
                    holder.mLap.setText(status);
                    holder.mTime.setVisibility(View.GONE);
                    holder.mStroke.setVisibility(View.GONE);
                    // The style field is made INVISIBLE, so it still keeps its space, while the
                    // other hidden views are GONE.
                    holder.mStyle.setVisibility(View.INVISIBLE);
                    holder.mTitle.setVisibility(View.GONE);
                    holder.sensorsContainer.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Appends the next page of workouts on a background thread and rebuilds the separated list on
     * the main thread afterwards.
     */
    private static class loadMoreWorkoutTask extends AsyncTask<Object, Void, Boolean> {
        WorkoutListFragment self;

        private loadMoreWorkoutTask(WorkoutListFragment self) {
            super();
            this.self = self;
        }

        protected Boolean doInBackground(Object... params) {
            Log.d("ListView", "Async load workout start");
            // addAll returns false when listPart gives no rows, so an empty page leaves the
            // adapter as it is.
            return self.workouts.addAll(self.db.getWorkoutTable().listPart((Integer)params[0], (Integer)params[1]));
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Boolean result) {
            // return records and update the view immediately.
            Log.d("ListView", "Async load workout end");
            if (result) {
                // The separated list is rebuilt from the whole grown workouts list, so month
                // headers stay right across page boundaries.
                self.workoutsWithMonthSeparator = self.getWorkoutsWithMonthSeparator(self.workouts);
                self.workoutListAdapter.setWorkouts(self.workoutsWithMonthSeparator);
            }
        }
    }

    /**
     * Saves a new title to the DynamoDB item first and, only if that succeeds, to the local row
     * the list shows.
     */
    private static class RenameTask extends AsyncTask<Object, Void, Boolean> {
        String title;
        Workout selectedWorkout;
        WorkoutListFragment self;

        public RenameTask(WorkoutListFragment self) {
            super();
            this.self = self;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is disabled and dimmed while the rename runs, so no other row can be acted
            // on in the meantime.
            self.listView.setEnabled(false);
            self.listView.setAlpha(0.5f);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                selectedWorkout = (Workout) params[0];
                title = (String) params[1];

                DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                // Loads the server item by user id and swim time, the same key the status checks
                // use.
                SealWorkoutTable workoutTableItem = mapper.load(SealWorkoutTable.class, selectedWorkout.getUserID(), selectedWorkout.getSwimTime());
                if ( workoutTableItem != null ) {
                    workoutTableItem.setTitle(title);
                    long currentTime = System.currentTimeMillis();
                    // The last-edit time is stored in seconds, like the swim times.
                    workoutTableItem.setLastEditTime(currentTime / 1000);
                    mapper.save(workoutTableItem); // DynamoDB item was updated with new title
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return false;
            }

            // Reached when the server holds no item for this workout; no local change is made in
            // that case.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Update the selected workout item
                selectedWorkout.setTitle(title);
                self.db.getWorkoutTable().put(selectedWorkout);
                self.workoutListAdapter.notifyDataSetChanged();
            } else if (self.isAdded()) {
                // The failure is told only while the list is still on its screen.
                SystemHelper.alert(self.context, self.getString(R.string.rename_fail), self.getString(R.string.please_check_internet), self.getString(R.string.OK));
            }
            // The list is re-enabled after both success and failure.
            self.listView.setEnabled(true);
            self.listView.setAlpha(1f);
        }
    }

    /**
     * Puts a separator placeholder before the first workout and before each workout whose month or
     * year differs from the last separator's. Example: workouts in April, April, March give
     * separator, w1, w2, separator, w3. An empty input gives an empty list.
     */
    private ArrayList<Workout> getWorkoutsWithMonthSeparator(ArrayList<Workout> workouts) {
        ArrayList<Workout> separated = new ArrayList<>();
        Workout previous = null;

        for (Workout current : workouts) {
            // The long factor keeps the conversion from seconds to milliseconds in long
            // arithmetic.
            Date currentWorkoutDate = new Date(current.getSwimTime() * (long) 1000);
            Calendar currentWorkoutDateCalendar = Calendar.getInstance();
            currentWorkoutDateCalendar.setTime(currentWorkoutDate);
            int currentWorkoutMonth = currentWorkoutDateCalendar.get(Calendar.MONTH);
            int currentWorkoutYear = currentWorkoutDateCalendar.get(Calendar.YEAR);

            // The separator takes the first workout's swim time for its month, which getView
            // formats as the header text.
            if (previous == null) { // First workout
                previous = new Workout();
                previous.setUserID("month_separator"); // SEPARATOR
                previous.setSwimTime(current.getSwimTime());
                separated.add(previous);
            } else {
                Date previousWorkoutDate = new Date(previous.getSwimTime() * (long) 1000);
                Calendar previousWorkoutDateCalendar = Calendar.getInstance();
                previousWorkoutDateCalendar.setTime(previousWorkoutDate);
                int previousWorkoutMonth = previousWorkoutDateCalendar.get(Calendar.MONTH);
                int previousWorkoutYear = previousWorkoutDateCalendar.get(Calendar.YEAR);

                // previous is always the last separator, not the last workout, so each workout is
                // compared with the month that opened its group, using the default calendar and
                // time zone.
                if ( (currentWorkoutMonth != previousWorkoutMonth) || (currentWorkoutYear != previousWorkoutYear) ) {
                    previous = new Workout();
                    previous.setUserID("month_separator");
                    previous.setSwimTime(current.getSwimTime());
                    separated.add(previous);
                }
            }
            separated.add(current);
        }
        return separated;
    }

    /**
     * MAIN thread mode runs this handler, and the database read in refreshWorkoutList, on the UI
     * thread; events other than the post-processing notification are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event) {
            case RECEIVED_POST_PROCESSING_NOTIFICATION:
                refreshWorkoutList();
                break;
            default:
                // Do nothing
        }
    }

}
