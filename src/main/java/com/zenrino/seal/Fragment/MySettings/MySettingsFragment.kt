package com.zenrino.seal.Fragment.MySettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenrino.seal.R

/**
 * The "My settings" screen of the drawer. Its entry opens the personal settings over it, with a
 * back stack entry so Back returns here.
 */
class MySettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.personalSettingsRow)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.content_frame, PersonalSettingsFragment.newInstance())
                .addToBackStack(null)
                .commit()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = MySettingsFragment()
    }
}
