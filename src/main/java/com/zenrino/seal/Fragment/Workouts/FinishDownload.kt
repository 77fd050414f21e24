/*
 * Refreshes the summary screen's UI, then closes the given progress dialog.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.Dialog

internal fun WorkoutSummaryFragment.finishDownload(progressDialog: Dialog) {
    this.setUiElements()
    progressDialog.dismiss()
}
