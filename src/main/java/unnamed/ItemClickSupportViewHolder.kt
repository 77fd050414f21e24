/*
 * Holders override either flag to false to skip ItemClickSupport's matching listener.
 */
package unnamed

interface ItemClickSupportViewHolder {
    val isClickable: Boolean get() = true
    val isLongClickable: Boolean get() = true
}
