package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Runs configuration on the support returned by addTo, so handlers can be set in one block.
 */
fun RecyclerView.addItemClickSupport(configuration: ItemClickSupport.() -> Unit = {}): ItemClickSupport =
        ItemClickSupport.addTo(this).apply(configuration)

fun RecyclerView.removeItemClickSupport(): ItemClickSupport =
        ItemClickSupport.removeFrom(this)

fun RecyclerView.onItemClick(onClick: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
        addItemClickSupport { onItemClick(onClick) }
}

fun RecyclerView.onItemLongClick(onLongClick: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean) {
        addItemClickSupport { onItemLongClick(onLongClick) }
}
