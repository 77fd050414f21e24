/*
 * Gives a RecyclerView one shared ItemClickSupport, found through its tag or created by addTo. The
 * instance sets shared click and long-click listeners on each child view as it attaches. Each tap
 * is turned into the holder's bindingAdapterPosition and passed to the stored callback. removeFrom
 * unregisters it and clears the listeners on the current children.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenrino.seal.R

/**
 * An existing instance is returned and reused, so a configuration only replaces the callbacks it
 * sets.
 */
fun RecyclerView.addItemClickSupport(configuration: ItemClickSupport.() -> Unit = {}): ItemClickSupport =
        ItemClickSupport.addTo(this).apply(configuration)

fun RecyclerView.removeItemClickSupport(): ItemClickSupport =
        ItemClickSupport.removeFrom(this)

/**
 * Calling this again replaces the earlier click callback rather than adding a second one.
 */
fun RecyclerView.onItemClick(onClick: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
        addItemClickSupport { onItemClick(onClick) }
}

fun RecyclerView.onItemLongClick(onLongClick: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean) {
        addItemClickSupport { onItemLongClick(onLongClick) }
}

/**
 * Reports taps and long taps on a RecyclerView's items with the item's adapter position. One
 * instance serves a RecyclerView, kept in its tag; holders that implement
 * ItemClickSupportViewHolder can opt out of either.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: ((RecyclerView, Int, View) -> Unit)? = null
    private var onItemLongClickListener: ((RecyclerView, Int, View) -> Boolean)? = null

    private val onClickListener = View.OnClickListener { view ->
        val position = recyclerView.getChildViewHolder(view).bindingAdapterPosition
        // A tap on a holder with no adapter position is dropped without calling back.
        if (position != RecyclerView.NO_POSITION) onItemClickListener?.invoke(recyclerView, position, view)
    }

    private val onLongClickListener = View.OnLongClickListener { view ->
        val position = recyclerView.getChildViewHolder(view).bindingAdapterPosition
        // Returns false when there is no position or no long-click callback, so the view does not
        // consume the press.
        position != RecyclerView.NO_POSITION && onItemLongClickListener?.invoke(recyclerView, position, view) == true
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) = attach(view)
        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    /**
     * The tag is set first so addTo finds this instance. Children already shown are attached
     * directly, because the attach listener only fires for later attachments.
     */
    init {
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
        for (i in 0 until recyclerView.childCount) attach(recyclerView.getChildAt(i))
    }

    private fun attach(view: View) {
        val holder = recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder
        // Holders that don't implement the interface have a null holder here, so they get both
        // listeners.
        if (holder?.isClickable != false) view.setOnClickListener(onClickListener)
        if (holder?.isLongClickable != false) view.setOnLongClickListener(onLongClickListener)
    }

    /**
     * Only current children lose their listeners; the stored callbacks remain in this instance.
     */
    private fun detach() {
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        recyclerView.setTag(R.id.item_click_support, null)
        for (i in 0 until recyclerView.childCount) recyclerView.getChildAt(i).apply {
            setOnClickListener(null)
            setOnLongClickListener(null)
        }
    }

    fun onItemClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Unit) {
        onItemClickListener = listener
    }

    fun onItemLongClick(listener: (recyclerView: RecyclerView, position: Int, view: View) -> Boolean) {
        onItemLongClickListener = listener
    }

    companion object {
        fun addTo(view: RecyclerView): ItemClickSupport =
                view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)

        /**
         * With no instance present, addTo builds one, which this then detaches at once.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport = addTo(view).apply { detach() }
    }
}
