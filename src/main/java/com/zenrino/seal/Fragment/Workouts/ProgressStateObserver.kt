/*
 * Turns ProgressState changes from the view model into progress-dialog and error-dialog actions on
 * the fragment. The dialog is reached through fragment.progressDialog, so each branch leaves it
 * alone when that property is null.
 */
package com.zenrino.seal.Fragment.Workouts

import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.Observer
import com.zenrino.seal.R

class ProgressStateObserver(private val fragment: WorkoutSummaryFragment, private val context: Context) : Observer<WorkoutSummaryViewModel.ProgressState?> {
    override fun onChanged(value: WorkoutSummaryViewModel.ProgressState?) {
        // A null state is ignored.
        when (value ?: return) {
            WorkoutSummaryViewModel.ProgressState.LOCAL -> fragment.progressDialog?.apply {
                text = fragment.getString(R.string.Loading_data)
                show()
            }

            WorkoutSummaryViewModel.ProgressState.CLOUD -> fragment.progressDialog?.apply {
                text = fragment.getString(R.string.Downloading_data_from_cloud, 0.0)
                // Avoids calling show a second time when the dialog is already visible, e.g. after
                // LOCAL.
                if (!isShowing) {
                    show()
                }
            }

            WorkoutSummaryViewModel.ProgressState.CLOUD_ERROR -> {
                fragment.progressDialog?.dismiss()
                // The alert cannot be cancelled, and its OK button pops the fragment's back stack
                // immediately.
                AlertDialog.Builder(context)
                    .setMessage(fragment.getString(R.string.Fail_downloading_swim_data))
                    .setNeutralButton(fragment.getString(R.string.OK)) { _, _ ->
                        fragment.parentFragmentManager.popBackStackImmediate()
                    }.setCancelable(false)
                    .show()
            }

            WorkoutSummaryViewModel.ProgressState.DONE -> fragment.progressDialog?.dismiss()
            else -> {}
        }
    }
}
