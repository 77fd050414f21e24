/*
 * Shows one workout's summary figures and its list of lap times. newInstance packs the Workout
 * into the fragment's arguments and onCreate reads it back into mWorkout. The framework calls
 * onAttach and onCreate before onCreateView, so by the time views are filled both the workout and
 * the stored Context are set. onCreateView fills four summary text views and hands the workout's
 * lap list to the inner adapter, which builds one row per lap and reuses row views through a
 * tag-held ViewHolder.
 */
package com.zenrino.seal.Fragment.Workouts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Lap;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WorkoutLapsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WorkoutLapsFragment extends Fragment {
    /**
     * Key shared by newInstance, which stores the workout under it, and onCreate, which reads it
     * back.
     */
    private static final String ARG_WORKOUT = "arg_workout";

    private Workout mWorkout;

    private View rootView;
    private ListView listView;
    private LapListAdapter lapListAdapter;
    private TextView textDate;
    private TextView textTotalTime;
    private TextView textAvgLapTime;
    private TextView textLaps;

    private Context context;
    public WorkoutLapsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment WorkoutLapsFragment.
     */
    public static WorkoutLapsFragment newInstance(Workout workout) {
        WorkoutLapsFragment fragment = new WorkoutLapsFragment();
        Bundle args = new Bundle();
        // Storing the workout in the arguments Bundle, not a field, lets the framework restore it
        // when it recreates the fragment.
        args.putParcelable(ARG_WORKOUT, workout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mWorkout = getArguments().getParcelable(ARG_WORKOUT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for SystemHelper.short_time_str, which both the summary and every adapter row call
        // with this Context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_workout_laps, container, false);

        listView = rootView.findViewById(R.id.listViewLaps);
        // The adapter reads the workout's list directly, so a null lap list shows no rows because
        // getCount returns 0.
        lapListAdapter = new LapListAdapter(inflater, mWorkout.getLapList());
        listView.setAdapter(lapListAdapter);
        textDate = rootView.findViewById(R.id.textDate);
        textTotalTime = rootView.findViewById(R.id.textTotalTime);
        textAvgLapTime = rootView.findViewById(R.id.textAvgLapTime);
        textLaps = rootView.findViewById(R.id.textLaps);

        textDate.setText(mWorkout.getLocalizedDateString());
        textTotalTime.setText(SystemHelper.long_time_str(mWorkout.getTotalTime()));
        textAvgLapTime.setText(SystemHelper.short_time_str(context,mWorkout.getAvgLapTime()));
        // getQuantityString uses the first count to pick the plural form and the second to fill
        // the format, so the lap count is passed twice; one lap selects the singular form.
        textLaps.setText(getResources().getQuantityString(R.plurals.d_Laps, mWorkout.getLaps(), mWorkout.getLaps()));
        return rootView;
    }

    private class LapListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        ArrayList<Lap> lapList;

        public LapListAdapter(LayoutInflater inflater, ArrayList<Lap> lapList) {
            this.lapList = lapList;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which also stops getView from being asked for any
            // position.
            if (lapList == null) return 0;
            return lapList.size();
        }

        @Override
        public Object getItem(int position) {
            if (lapList == null)
                return null;
            else
                return lapList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the lap's own index, not its position in the list.
            if (lapList == null)
                return 0;
            else
                return lapList.get(position).getIndex();
        }

        /**
         * Holds a row's child views so that findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            TextView mLap;
            TextView mTime;
            ImageView mMoreIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // No recycled row is available, so inflate one and tag it with a new holder; otherwise
            // reuse the holder already in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lap_list_item, null);
                holder = new ViewHolder();
                holder.mLap = convertView.findViewById(R.id.textLap);
                holder.mTime = convertView.findViewById(R.id.textTime);
                holder.mMoreIcon = convertView.findViewById(R.id.imageViewMore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Lap lap = lapList.get(position);
            // Lap_d formats the lap's index into the row label, so a lap with index 3 is labelled
            // with 3.
            holder.mLap.setText(getString(R.string.Lap_d, lap.getIndex()));
            holder.mTime.setText(SystemHelper.short_time_str(context, lap.getTime()));

            return convertView;
        }
    }
}
