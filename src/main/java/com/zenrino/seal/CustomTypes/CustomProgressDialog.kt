/*
 * Builds a progress dialog in code: a vertical layout with a message line above a horizontal
 * progress bar, wrapped in an AlertDialog sized to its content. The properties look up the text
 * view and bar by id on every access instead of keeping references. When a lookup finds nothing,
 * getters return fallback values and setters do nothing, so changes made before the views are
 * found are lost. cancel() records a flag that callers can poll.
 */
package com.zenrino.seal.CustomTypes

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amazonaws.mobilehelper.R

import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so instances come only from create() or show() in the companion.
 */
internal class CustomProgressDialog private constructor(context: Context) : AlertDialog(context) {

    /**
     * Uses the same id that create() gives the text view, so reads and writes reach the message
     * shown in the dialog.
     */
    var text: String
        get() {
            val tv = findViewById<TextView>(R.id.textView)
            return tv?.text.toString()
        }
        set(value) {
            val tv = findViewById<TextView>(R.id.textView)
            tv?.text = value
        }

    fun setText(resid: Int) {
        val tv = findViewById<TextView>(R.id.textView)
        tv?.setText(resid)
    }

    /**
     * Falls back to true when the bar isn't found, which matches the indeterminate state create()
     * starts the bar in.
     */
    var isIndeterminate: Boolean
        get() {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            return bar?.isIndeterminate ?: true
        }
        set(value) {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            bar?.isIndeterminate = value
        }

    /**
     * Like max below, this reads 0 when the bar isn't found, and a write is then ignored.
     */
    var progress: Int
        get() {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            return bar?.progress ?: 0
        }
        set(value) {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            bar?.progress = value
        }

    var max: Int
        get() {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            return bar?.max ?: 0
        }
        set(value) {
            val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
            bar?.max = value
        }

    // Only available from API 26; older versions read 0 and ignore writes
    var min: Int
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
                return bar?.min ?: 0
            }
            return 0
        }
        set(value) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val bar = findViewById<ProgressBar>(com.zenrino.seal.R.id.progressBar)
                bar?.min = value
            }
        }

    /** True once the user has cancelled the dialog. */
    var isCanceled = false
        private set

    /**
     * Only cancel() sets the flag. dismiss() leaves it false, and nothing resets it, so one dialog
     * instance reports cancellation for its whole life.
     */
    override fun cancel() {
        isCanceled = true
        super.cancel()
    }

    companion object {

        @JvmStatic
        fun show(context: Context, message: String, cancellable: Boolean): CustomProgressDialog {
            val dialog = CustomProgressDialog.create(context, message, cancellable)
            dialog.show()
            return dialog
        }

        @JvmStatic
        fun create(context: Context, message: String, cancellable: Boolean = true): CustomProgressDialog {

            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the 30 units of spacing vary in physical size across
            // screen densities.
            layout.setPadding(30, 30, 30, 30)
            layout.gravity = Gravity.CENTER

            // This params object is shared by the outer layout and the bar. The text view gets its
            // own object below.
            var layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParam.gravity = Gravity.CENTER
            layout.layoutParams = layoutParam

            // The bar is horizontal and starts indeterminate. To show real progress, set
            // isIndeterminate to false and set max and progress.
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            bar.id = com.zenrino.seal.R.id.progressBar
            bar.isIndeterminate = true

            bar.setPadding(0, 0, 30, 0)
            bar.layoutParams = layoutParam

            layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParam.gravity = Gravity.CENTER

            val tv = TextView(context)
            tv.id = R.id.textView
            tv.text = message
            // TextView.textSize is in scaled pixels, so 20 follows the user's font scale.
            tv.setTextColor(Color.parseColor("#000000"))
            tv.textSize = 20.0f
            tv.layoutParams = layoutParam

            // Views stack in the order they are added, so the message sits above the bar.
            layout.addView(tv)
            layout.addView(bar)

            val dialog = CustomProgressDialog(context)
            dialog.setCancelable(cancellable)
            dialog.setView(layout)
            if (dialog.window != null) {
                val lp = WindowManager.LayoutParams()
                // The window's current attributes are copied first and only the size is changed,
                // so the dialog wraps its content and keeps its other settings.
                lp.copyFrom(dialog.window?.attributes)
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                dialog.window?.attributes = lp
            }

            return dialog
        }
    }
}
