package com.zenrino.seal.Fragment.Home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zenrino.seal.R
import com.zenrino.seal.Settings.AppCache

/**
 * Home page 3: the workout totals that MainActivity's summary task caches in AppCache.
 */
class SummaryAchievementFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_summary_achievement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        workoutInfoUpdate()
    }

    /**
     * Shows the cached totals. Called by MainFragment when the summary task ends, which may be
     * before this page has a view; the page then reads them when its view is made.
     */
    fun workoutInfoUpdate() {
        val view = view ?: return
        val context = context ?: return

        view.findViewById<TextView>(R.id.txtTotalLaps)?.text =
            AppCache.getCacheSwimAchievement(context) ?: "---"
        showOrHide(view.findViewById(R.id.txtSwimTimes), AppCache.getCacheSwimTimes(context))
        showOrHide(view.findViewById(R.id.txtLastSwimDate), AppCache.getCacheLastSwimDate(context))
        showOrHide(view.findViewById(R.id.txtLastSwimInfo), AppCache.getCacheLastSwimInfo(context))
    }

    private fun showOrHide(textView: TextView?, text: String?) {
        textView ?: return
        textView.text = text
        textView.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    companion object {
        @JvmStatic
        fun newInstance(): SummaryAchievementFragment {
            val fragment = SummaryAchievementFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
