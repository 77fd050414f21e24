package com.zenrino.seal.Fragment

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zenrino.seal.OnFragmentInteractionListener
import com.zenrino.seal.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A plain activity with the fragment container the main screen gives the app's fragments, running
 * their code on its UI thread as the main screen does.
 */
class FragmentHost : AppCompatActivity(), OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_frame })
    }

    override fun doOnUiThread(runnable: Runnable) = runOnUiThread(runnable)

    /** The fragment now in the container. */
    val shown: Fragment? get() = supportFragmentManager.findFragmentById(R.id.content_frame)

    companion object {
        /** Starts a host showing the fragment, as a drawer item does. */
        fun show(fragment: Fragment): FragmentHost {
            val host = Robolectric.buildActivity(FragmentHost::class.java).setup().get()
            host.supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit()
            idle()
            return host
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The first view of the type in this tree, depth first. */
inline fun <reified T : View> View.first(): T? = first(T::class.java)

fun <T : View> View.first(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(type)?.let { return it }
    return null
}
