// Stand-in for the kotlin-android-extensions lookups of layout fragment_detail_result.
package kotlinx.android.synthetic.main.fragment_detail_result

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.R
import kotlinx.android.synthetic.main.findSyntheticView

/**
 * Looks up R.id.vp anew on each access. Before the fragment has a view it yields null despite the
 * non-null type.
 */
val Fragment.vp: ViewPager get() = findSyntheticView(R.id.vp)
