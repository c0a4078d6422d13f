// Stand-in for the kotlin-android-extensions lookups of layout fragment_timetable.
package kotlinx.android.synthetic.main.fragment_timetable

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.presenter.TimetableVp
import kotlinx.android.synthetic.main.findSyntheticView

/**
 * Finds R.id.vp as a TimetableVp and R.id.root as a ViewGroup in the fragment's current view. Both
 * read null when the fragment has no view.
 */
val Fragment.vp: TimetableVp get() = findSyntheticView(R.id.vp)

val Fragment.root: ViewGroup get() = findSyntheticView(R.id.root)
