/*
 * Static helpers that read and write the text of an Activity's EditText views and show simple
 * AlertDialogs. Each dialog overload returns without doing anything when the Activity is null;
 * otherwise it builds, titles and shows the dialog immediately.
 */
package com.amazonaws.mobilehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class ViewHelper {

    /**
     * Looks the view up by id in the activity's layout, so the id must name an EditText there. A
     * null activity yields an empty string instead of a lookup.
     */
    public static String getEditTextStringValue(Activity activity, int resourceViewId) {
        if (activity == null) {
            return "";
        }
        EditText editText = activity.findViewById(resourceViewId);
        return editText.getText().toString();
    }

    /**
     * A null value leaves the field as it is, so this cannot clear a field; passing an empty
     * string does.
     */
    public static void setEditTextStringValue(Activity activity, int resourceViewId, String value) {
        if (value != null) {
            EditText editText = activity.findViewById(resourceViewId);
            editText.setText(value);
        }
    }

    public static void showDialog(final Activity context,
                                  final String title, final String message, final DialogInterface.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // Shows a single neutral button labelled with the platform's OK string; the caller's
        // listener runs when it is pressed.
        dialog.setNeutralButton(android.R.string.ok, onClickListener);

        dialog.show();
    }

    public static void showDialog(final Activity context, final String title, final String message) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // With a null listener, the OK button only dismisses the dialog.
        dialog.setNeutralButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Two-button variant whose labels come from the caller; each listener is bound to its own
     * button.
     */
    public static void showDialog(final Activity context,
                                  final String title, final String message,
                                  final String positiveButtonString, DialogInterface.OnClickListener positiveButtonListener,
                                  final String negativeButtonString, DialogInterface.OnClickListener negativeButtonListener) {
        if (context == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(positiveButtonString, positiveButtonListener);
        dialog.setNegativeButton(negativeButtonString, negativeButtonListener);

        dialog.show();
    }
}
