/*
 * Shows an alert dialog that is already built, without changing it.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.AlertDialog

internal fun showAlertDialog(alertDialog: AlertDialog) {
    alertDialog.show()
}
