/*
 * Opens a progress dialog whose download message starts at 0.0, and returns it so the caller can
 * update or dismiss it.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.Dialog
import android.content.Context
import com.zenrino.seal.CustomTypes.CustomProgressDialog
import com.zenrino.seal.R

internal fun WorkoutSummaryFragment.showDownloadProgress(context: Context): Dialog {
    return CustomProgressDialog.show(
        context,
        getString(R.string.Downloading_data_from_cloud, 0.0),
        false
    )
}
