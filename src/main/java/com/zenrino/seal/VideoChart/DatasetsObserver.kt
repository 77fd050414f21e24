/*
 * Stores each emitted dataset list on the fragment, treating null as an empty list. It then
 * updates the fragment on the UI thread, but only if it is still attached.
 */
package com.zenrino.seal.VideoChart

import androidx.lifecycle.Observer
import com.zenrino.seal.LocalDatabase.SealRaw

internal class DatasetsObserver(private val fragment: VideoChartFragment) :
    Observer<ArrayList<SealRaw.SensorDataset>?> {

    override fun onChanged(data: ArrayList<SealRaw.SensorDataset>?) {
        fragment.datasets = data ?: ArrayList()
        fragment.activity?.runOnUiThread { fragment.updateDatasets() }
    }
}
