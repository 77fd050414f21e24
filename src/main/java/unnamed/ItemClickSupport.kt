package unnamed

import android.view.View
import com.zenrino.seal.R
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

/**
 * Click and long-click handling for the item views of one RecyclerView, attached as a tag of it.
 * A holder that implements ItemClickSupportViewHolder can turn either off for its item.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClick: ((RecyclerView, Int, View) -> Unit)? = null
    private var onItemLongClick: ((RecyclerView, Int, View) -> Boolean)? = null

    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        if (position != RecyclerView.NO_POSITION) onItemClick?.invoke(recyclerView, position, v)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        position != RecyclerView.NO_POSITION && onItemLongClick?.invoke(recyclerView, position, v) == true
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val holder = recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder
            if (holder?.isClickable != false) view.setOnClickListener(onClickListener)
            if (holder?.isLongClickable != false) view.setOnLongClickListener(onLongClickListener)
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun onItemClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
        onItemClick = listener
    }

    fun onItemLongClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean) {
        onItemLongClick = listener
    }

    private fun detach() {
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        recyclerView.setTag(R.id.item_click_support, null)
    }

    companion object {
        fun addTo(view: RecyclerView): ItemClickSupport =
                view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)

        fun removeFrom(view: RecyclerView): ItemClickSupport {
            val support = addTo(view)
            support.detach()
            return support
        }
    }
}
