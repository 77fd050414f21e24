package com.zenrino.seal.Helper

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/*
 * Kotlin forms of SystemHelper's dialogs (Java calls them on KotlinExtensionsKt). They may be called from any thread: the dialog is shown
 * on the main thread, and only while its fragment is attached.
 */

private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

private fun Fragment.withContext(block: (Context) -> Unit) = onMain { context?.let(block) }

@JvmName("alertOn")
fun Fragment.alert(title: String, message: String?, positiveButton: String, handler: (() -> Unit)? = null) =
    withContext { SystemHelper.alert(it, title, message, positiveButton) { handler?.invoke() } }

fun alert(fragment: Fragment, title: String, message: String?, positiveButton: String, handler: (() -> Unit)? = null) =
    fragment.alert(title, message, positiveButton, handler)

fun Activity.alert(title: String, message: String?, positiveButton: String, handler: (() -> Unit)? = null) =
    onMain { SystemHelper.alert(this, title, message, positiveButton) { handler?.invoke() } }

@JvmName("confirmOn")
fun Fragment.confirm(title: String, message: String?, positive: String, negative: String, handler: (Boolean) -> Unit) =
    withContext { SystemHelper.confirm(it, title, message, positive, negative, handler) }

fun confirm(fragment: Fragment, title: String, message: String?, positive: String, negative: String, handler: (Boolean) -> Unit) =
    fragment.confirm(title, message, positive, negative, handler)

fun Activity.confirm(title: String, message: String?, positive: String, negative: String, handler: (Boolean) -> Unit) =
    onMain { SystemHelper.confirm(this, title, message, positive, negative, handler) }

/** The handler gets the text as typed when the positive button is tapped. */
fun Fragment.prompt(title: String, message: String?, positive: String, negative: String, inputType: Int, handler: (String) -> Unit) =
    withContext { SystemHelper.prompt(it, title, message, positive, negative, inputType) { text -> handler(text ?: "") } }

/** Single choice confirmed with the OK button. */
fun Fragment.picker(title: String, okText: String, cancelText: String, values: Array<CharSequence>, initialValue: Int, okCallback: (Int) -> Unit) =
    withContext { SystemHelper.picker(it, title, okText, cancelText, values, initialValue, okCallback) }

/** A list whose tapped item is the choice. */
fun Fragment.simplePicker(title: String, items: Array<CharSequence>, handler: (Int) -> Unit) =
    withContext { MaterialAlertDialogBuilder(it).setTitle(title).setItems(items) { _, which -> handler(which) }.show() }

/** A byte count as FileHelper writes it, such as "1.5KB". */
fun Int.toFileSizeString(): String = FileHelper.fileSize2String(this)
