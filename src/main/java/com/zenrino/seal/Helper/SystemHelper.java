/*
 * Gathers UI and device helpers. Material dialogs report button choices through small callback
 * interfaces, and a gate runs work only when the device is online and the user is signed in.
 * Duration and date formatters, location permission and provider checks, and a static single-slot
 * holder for passing a Workout between callers complete the set. Dialog callbacks fire only from
 * their buttons, so a dialog closed any other way reports nothing. Methods that build dialogs need
 * a context that can show them and should run on the main thread; hideProgressDialog posts its own
 * work there.
 */
package com.zenrino.seal.Helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.amazonaws.mobilehelper.auth.IdentityManager;
import com.amazonaws.mobilehelper.auth.StartupAuthResult;
import com.amazonaws.mobilehelper.auth.StartupAuthResultHandler;
import com.amazonaws.mobilehelper.util.ViewHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenrino.seal.CustomTypes.CustomProgressDialog;
import com.zenrino.seal.CustomTypes.Mutable;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;
import com.zenrino.seal.aws.AWSMobileClient;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.annotation.Nullable;

import kotlin.jvm.functions.Function1;

public class SystemHelper {
    private static final String TAG = SystemHelper.class.getSimpleName();
    /**
     * Single shared slot, written by holdWorkout and read by retrieveWorkout. Reading does not
     * clear it, and a later hold replaces the earlier workout.
     */
    public static Workout workoutHolder;

    /**
     * Callback interfaces for the dialog helpers below; each receives only the user's button
     * choice or input.
     */
    public interface CompleteHandler {void completed();}
    public interface ConfirmHandler {void confirmed(boolean positive);}
    public interface PromptHandler {void response(@Nullable String response);}
    public interface PickerHandler {void selected(int selectedIndex);}

    public static void alert(Context context, String title, String message, String dismiss) {
        // The neutral button has no listener, so pressing it only dismisses the dialog.
        new MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message).setNeutralButton(dismiss, null).create().show();
    }

    /**
     * handler may be null. When it is given, it runs only when the dismiss button is pressed, not
     * when the dialog is cancelled another way.
     */
    public static void alert(Context context, String title, String message, String dismiss, final CompleteHandler handler) {
        new MaterialAlertDialogBuilder(context).setTitle(title).setMessage(message).setNeutralButton(dismiss, (dialogInterface, i) -> {
            if (handler!=null) handler.completed();
        }).create().show();
    }

    /**
     * The negative button reports false and the positive button reports true; closing the dialog
     * without either button calls nothing.
     */
    public static void confirm(Context context, String title, String message, String positive, String negative, final ConfirmHandler handler) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler!=null) handler.confirmed(false);
                    }
                }).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (handler!=null) handler.confirmed(true);
            }
        }).create().show();
    }

    public static void prompt(Context context, String title, String message, String positive, String negative, Integer inputType, final PromptHandler handler) {
        // Passes null as the default text, so the field starts empty.
        prompt(context, title, message, positive, negative, inputType, null, handler);
    }

    public static void prompt(Context context, String title, String message, String positive, String negative, Integer inputType, String defaultText, final PromptHandler handler) {
        // The field is wrapped in a LinearLayout so that horizontal padding can be set around it
        // inside the dialog.
        final EditText editText = new EditText(context);
        LinearLayout linearLayout = new LinearLayout(context);
        // A null inputType keeps the EditText's default input type.
        if (inputType != null) editText.setInputType(inputType);
        if (defaultText!=null) {
            editText.setText(defaultText);
            // Places the cursor after the default text, so typing appends to it.
            editText.setSelection(defaultText.length());
        }
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Sixteen times the one_dp dimension, already converted to pixels by getDimension, becomes
        // the left and right padding.
        int padding = (int) (16 * context.getResources().getDimension(R.dimen.one_dp));
        linearLayout.setPadding(padding,0,padding,0);
        linearLayout.addView(editText);

        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(linearLayout)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler!=null) handler.response(editText.getText().toString());
                    }
                }).create().show();
    }

    public static void picker(Context context, String title, String positive, String negative, CharSequence[] items, final int initialSelect, final PickerHandler handler) {
        // Mutable holds the current choice because the anonymous listeners can only capture
        // effectively final locals; it starts at initialSelect.
        final Mutable<Integer> selectedIndex = new Mutable<>(initialSelect);
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, initialSelect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each tap on an item overwrites the choice, so the last tapped row wins.
                        selectedIndex.setValue(which);
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports initialSelect if no item was tapped; the negative button reports
                // nothing.
                if (handler!=null) handler.selected(selectedIndex.getValue());
            }
        }).create().show();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as online; no active network gives false.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static void doOnlineAuthTask(final Activity activity, final Context context, final DoOnlineAuthTaskHandler handler) {
        // showAlert defaults to false, so failures end silently apart from the progress update.
        doOnlineAuthTask(activity, context, handler, false);
    }

    /**
     * handler must not be null, since every branch calls it. onProgressUpdate(true) comes first,
     * and each branch ends with onProgressUpdate(false); on success that call comes just before
     * doWithOnlineAuth.
     */
    public static void doOnlineAuthTask(final Activity activity, final Context context, final DoOnlineAuthTaskHandler handler, final boolean showAlert) {
        handler.onProgressUpdate(true);
        IdentityManager identityManager = AWSMobileClient.defaultMobileClient().getIdentityManager();

        // When offline, the method shows an optional error dialog, turns progress off and skips
        // the work.
        if (!isOnline(context)) {
            if (showAlert) ViewHelper.showDialog(activity, context.getString(R.string.Error), context.getString(R.string.Please_connect_to_the_Internet));
            handler.onProgressUpdate(false);
        } else {
            // If the user is already signed in, the work runs at once, synchronously on this
            // thread.
            if (identityManager.isUserSignedIn()) {
                handler.onProgressUpdate(false);
                handler.doWithOnlineAuth();
            } else {
                // Otherwise sign-in runs through doStartupAuth and the outcome arrives later in
                // onComplete, so doWithOnlineAuth may run after this method returns.
                identityManager.doStartupAuth(activity, new StartupAuthResultHandler() {
                    @Override
                    public void onComplete(StartupAuthResult startupAuthResult) {
                        if (startupAuthResult.isUserSignedIn()) {
                            handler.onProgressUpdate(false);
                            handler.doWithOnlineAuth();
                        } else {
                            // A failed sign-in shows the log-in-again message only when showAlert
                            // is set.
                            if (showAlert) ViewHelper.showDialog(activity, context.getString(R.string.Error), context.getString(R.string.please_log_in_again));
                            handler.onProgressUpdate(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles three ranges. An hour or more gives h:mm:ss rounded to the whole second, so 3725.6
     * becomes 1:02:06. A minute or more gives m:ss.ss with two decimals, so 65.5 becomes 1:05.50.
     * Anything shorter is formatted through the time_2fs string resource.
     */
    public static String precise_time_str(Context context, double duration) {
        if (duration >= 3600) {
            String hours = String.valueOf((int)(Math.round(duration)/3600));
            int min = (int)Math.round(duration)%3600/60;
            String minutes = (min < 10 ? "0":"") +
                    String.valueOf(min);

            int sec = (int)Math.round(duration)%60;
            String seconds = (sec < 10 ? "0":"") +
                    String.valueOf(((int)Math.round(duration)%60));
            return hours + ":" + minutes + ":" + seconds;
        } else if (duration >= 60) {
            // Seconds are the remainder after whole minutes. A remainder below 10 gets a leading
            // zero, so 5.5 prints as 05.50.
            return String.valueOf((int)duration/60) + ":"
                    + ((duration - 60 * (int)(duration/60) < 10) ? "0" : "")
                    + String.format(Locale.ROOT, "%.2f", duration - 60 * (int)(duration/60));
        } else {
            return context.getString(R.string.time_2fs, duration);
        }
    }

    /**
     * Matches precise_time_str for an hour or more and for under a minute. The middle range
     * instead rounds to whole seconds, so 125.4 gives 2:05.
     */
    public static String short_time_str(Context context, double duration) {
        if (duration >= 3600) {
            String hours = String.valueOf((int)(Math.round(duration)/3600));
            int min = (int)Math.round(duration)%3600/60;
            String minutes = (min < 10 ? "0":"") +
                    String.valueOf(min);

            int sec = (int)Math.round(duration)%60;
            String seconds = (sec < 10 ? "0":"") +
                    String.valueOf(((int)Math.round(duration)%60));
            return hours + ":" + minutes + ":" + seconds;
        } else if (duration >= 60) {
            // The cast binds before the division, so minutes come from the rounded total as an
            // int.
            String minutes = String.valueOf((int)Math.round(duration)/60);

            int sec = (int)(Math.round(duration)%60);
            String seconds = (sec < 10 ? "0":"") +
                    String.valueOf(((int)Math.round(duration)%60));
            return minutes + ":" + seconds;
        } else {
            return context.getString(R.string.time_2fs, duration);
        }
    }

    /**
     * Always gives three fields, showing hours as 0 under an hour: 75 gives 0:01:15 and 3725 gives
     * 1:02:05.
     */
    public static String long_time_str(int duration) {
        String hours = duration>=3600 ? (String.valueOf(((int)(duration/3600.0))) + ":"):"0:";
        String minutes = "";
        if (duration>=60) {
            // Minutes within the hour: 3725 % 3600 = 125, and 125 / 60.0 truncates to 2.
            int mod = (int)(duration%3600/60.0);
            if (mod < 10) minutes = hours + "0" + String.valueOf(mod) + ":";
            else minutes = hours + String.valueOf(mod) + ":";
        } else minutes = hours + "00:";
        String seconds = "";
        if ((duration % 60) < 10) seconds = minutes + "0" + String.valueOf((duration%60));
        else seconds = minutes + String.valueOf(duration%60);
        return seconds;
    }

    public static String getLogsDirectory() {
        // Same folder as FileHelper.external, built fresh on each call. The trailing separator
        // lets a file name be appended directly.
        return Environment.getExternalStorageDirectory() + File.separator + "Zenrino" + File.separator + "Seal" + File.separator + "Logs" + File.separator;
    }

    /**
     * Sizes the buffer from available() and decodes the bytes as UTF-8. Any exception, such as a
     * missing file, is logged and returns null.
     */
    public static String loadJSONFromFile(File file) {
        String json = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
        return json;
    }

    public static void checkLocation(final Activity activity) {
        checkLocation(activity, null);
    }

    /**
     * Runs only on Android M and later, where location permission is granted at run time; on older
     * versions nothing happens and callback is not called. callback receives the grant response
     * and may be null.
     */
    public static void checkLocation(final Activity activity, @Nullable final Function1<PermissionGrantedResponse, Void> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                            // Only this grant path calls callback; the rationale and denial paths
                            // reach it only by leading to a later grant.
                            if (callback != null)
                                callback.invoke(permissionGrantedResponse);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(final PermissionRequest permissionRequest, final PermissionToken permissionToken) {
                            // Explains the request first. OK continues it and Cancel cancels it,
                            // so Dexter gets an answer on the token either way.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setMessage(activity.getString(R.string.prompt_for_location_permission))
                                    .setTitle(activity.getString(R.string.Permission_required));
                            builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    dialog.cancel();
                                    // The result goes to callback on a grant.
                                    permissionToken.continuePermissionRequest();
                                }
                            });
                            builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    permissionToken.cancelPermissionRequest();
                                }
                            });
                            builder.create().show();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                            // After a denial the explanation is shown again. Cancel just closes
                            // the dialog and leaves callback uncalled.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                            builder.setMessage(activity.getString(R.string.prompt_for_location_permission))
                                    .setTitle(activity.getString(R.string.Permission_required));
                            builder.setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.i(TAG, "Clicked");
                                    // Asks again through the same check, so a grant reaches callback.
                                    checkLocation(activity, callback);
                                }
                            });
                            builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                        }
                    })
                    .check();
        }
    }

    public static void checkLocationEnabled(final Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // A null LocationManager, or a provider check that throws, leaves that provider counted as
        // disabled.
        if (locationManager != null) {
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }

            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        // The dialog appears only when both GPS and network location are off; one enabled provider
        // is enough to skip it.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.prompt_for_enable_location));
            builder.setPositiveButton(context.getString(R.string.OPEN_LOCATION_SETTINGS), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                // Opens the system location settings screen; nothing reports the user's choice
                // there back to this method.
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(callGPSSettingIntent);
            }
            });
            builder.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    /**
     * Left-pads the binary form with zeros to bitCount, so (5, 8) gives "00000101". Longer
     * strings are not cut, and negative values give 32 digits.
     */
    public static String intToBitString(int i, int bitCount) {
        String binary = Integer.toBinaryString(i);
        // The width pads the string with leading spaces, which the replace then turns into zeros.
        String str = String.format("%" + bitCount + "s",binary);
        return str.replace(' ', '0');
    }

    /**
     * Dismisses the dialog on the main thread, so any thread may call it. A null or already
     * closed dialog is left alone.
     */
    public static void hideProgressDialog(@Nullable CustomProgressDialog dialog) {
        if (dialog == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    public static void holdWorkout(Workout workout) {
        workoutHolder = workout;
    }

    /**
     * Returns null until holdWorkout has been called.
     */
    public static Workout retrieveWorkout() {
        return workoutHolder;
    }

    /**
     * Takes the locale's short date pattern and strips each run of y letters together with the
     * non-letter separators around it. So "M/d/yy" becomes "M/d" and "dd.MM.yy" becomes "dd.MM".
     */
    public static DateFormat getShortDateInstanceWithoutYears(Locale locale) {
        // The cast relies on the platform returning a SimpleDateFormat, whose pattern can be read
        // and replaced.
        SimpleDateFormat dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
        String pattern = dateFormat.toPattern();
        String pattern_no_years = pattern.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "");
        dateFormat.applyPattern(pattern_no_years);
        return dateFormat;
    }
}
