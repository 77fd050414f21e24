/*
 * Lets the user choose where a sensor sits on a Seal device by tapping a colour-coded picture,
 * then saves that choice to the device. onCreate finds the Seal, either the one handed to
 * newInstance or a registered one with the same MAC address. onCreateView shows the stored
 * location and installs a touch listener. The listener turns a tap into a bitmap pixel, matches
 * that pixel's colour against posColorArray and records the match in selectedLocation through
 * setSelectedSensorPos. The OK menu item writes selectedLocation to the Seal, asks for fresh
 * device info and pops the back stack.
 */
package com.zenrino.seal.Fragment.Devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrino.seal.R;
import com.zenrino.seal.Seal.Seal;

public class SensorPositionFragment extends Fragment {
    private static final String TAG = "SensorPositionFragment";
    private static final String ARG_SEAL_ADDRESS = "arg_seal_address";
    private ImageView sensorPosColorView, sensorPosSelectedView;
    private View rootView;
    private Seal seal;
    private FragmentManager fm;

    /**
     * selectedLocation stays -1 until a location is shown or tapped, and OK does nothing while it
     * is -1.
     */
    private int sensorPosColorImageHeight, sensorPosColorImageWidth, selectedLocation = -1;
    /**
     * A colour's index in this array is the location code, so an exact Color.RED pixel selects
     * code 1. Reordering the array changes which code each colour sends, and pixels must match the
     * ARGB value exactly.
     */
    public static int[] posColorArray = {Color.YELLOW, Color.RED,
            Color.CYAN, Color.MAGENTA, Color.BLUE, Color.GREEN, Color.WHITE, Color.BLACK, Color.DKGRAY, Color.GRAY};

    /**
     * The seal must not be null here. Its MAC address goes into the arguments so a recreated
     * fragment can find the same Seal again.
     */
    public static SensorPositionFragment newInstance(Seal seal) {
        SensorPositionFragment fragment = new SensorPositionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEAL_ADDRESS, seal.getMacAddress());
        fragment.setArguments(args);
        fragment.seal = seal;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept for onOptionsItemSelected, which pops this screen after saving.
        fm = getFragmentManager();
        // A fragment the system recreates (after a rotation, say) has no seal yet: it takes the
        // registered seal with the address in its arguments, or none once that seal is gone.
        if (seal == null) {
            for (Seal registered : Seal.getInstances()) {
                if (registered.getMacAddress() != null && registered.getMacAddress().equals(getArguments().getString(ARG_SEAL_ADDRESS))) seal = registered;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves OK as the only action while this screen is shown.
        menu.clear();
        inflater.inflate(R.menu.ok_button, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            // The Seal, when there is one, is updated only for codes 0..15. After storing the code
            // it asks the device for its info again, then leaves this screen.
            if (seal != null && selectedLocation >= 0 && selectedLocation < 16) {
                seal.setSensorLocation(selectedLocation);
                seal.requestDeviceInfo();
                fm.popBackStackImmediate();
            }
        }

        // Other items, and OK with no valid code or no Seal, fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sensor_position, container, false);

        sensorPosColorView = rootView.findViewById(R.id.sensor_position_color);
        sensorPosSelectedView = rootView.findViewById(R.id.sensor_position_selected);
        // The layout's image must be a BitmapDrawable, or this cast throws; the listener reads
        // this one bitmap for every tap.
        Bitmap posColorDrawableBitmap = ((BitmapDrawable) sensorPosColorView.getDrawable()).getBitmap();

        // Map the touch point onto the colour-coded bitmap and pick the position by its pixel colour
        sensorPosColorView.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Inverting the image matrix turns view coordinates into drawable coordinates,
                // undoing the scaling and offset that the ImageView applies.
                Matrix invertMatrix = new Matrix();
                ((ImageView) v).getImageMatrix().invert(invertMatrix);
                float[] mappedPoints = new float[]{e.getX(), e.getY()};
                invertMatrix.mapPoints(mappedPoints);
                int x = (int) mappedPoints[0];
                int y = (int) mappedPoints[1];

                int w = posColorDrawableBitmap.getWidth();
                int h = posColorDrawableBitmap.getHeight();
                // Drawable bounds can differ from the bitmap's pixel size, so coordinates are
                // rescaled. For example, with a 600-pixel-wide bitmap and 300-wide bounds, xScale
                // is 2.0 and drawable x 120 becomes pixel 240.
                double xScale = (double) w / (sensorPosColorView.getDrawable().getBounds().width());
                double yScale = (double) h / (sensorPosColorView.getDrawable().getBounds().height());
                x = (int) Math.round(x * xScale);
                y = (int) Math.round(y * yScale);

                // Taps in the empty area around the picture map outside the bitmap and are
                // ignored.
                if (x < 0 || y < 0 || x >= w || y >= h) {
                    return false;
                }

                int color = posColorDrawableBitmap.getPixel(x, y);
                int index = 0;
                // A pixel that matches no entry, such as a blended edge pixel, leaves index at the
                // array length, so the selection stays as it was.
                while (index < posColorArray.length && posColorArray[index] != color) {
                    index++;
                }
                if (index < posColorArray.length) {
                    setSelectedSensorPos(index);
                }
            }

            return false;
        });

        // This also sets selectedLocation, so pressing OK without tapping sends the stored code
        // again.
        if (seal != null) setSelectedSensorPos(seal.getSensorLocation());

        return rootView;
    }

    /**
     * Taps yield only codes 0..9; codes 10..15 come only from the Seal and reuse the images for
     * 0..5. Any other value clears the image, but it is still kept in selectedLocation.
     */
    private void setSelectedSensorPos(int index) {
        selectedLocation = index;
        switch (index) {
            case 0:
            case 10:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_0));
                break;
            case 1:
            case 11:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_1));
                break;
            case 2:
            case 12:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_2));
                break;
            case 3:
            case 13:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_3));
                break;
            case 4:
            case 14:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_4));
                break;
            case 5:
            case 15:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_5));
                break;
            case 6:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_6));
                break;
            case 7:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_7));
                break;
            case 8:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_8));
                break;
            case 9:
                sensorPosSelectedView.setImageDrawable(getResources().getDrawable(R.drawable.sensor_position_9));
                break;
            default:
                sensorPosSelectedView.setImageDrawable(null);
                break;

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
