// Stand-in for the kotlin-android-extensions lookups of layout fragment_on_timer.
package kotlinx.android.synthetic.main.fragment_on_timer

import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.R
import kotlinx.android.synthetic.main.findSyntheticView

/**
 * Read from the fragment's current view each time; null while it has none.
 */
val Fragment.rv: RecyclerView get() = findSyntheticView(R.id.rv)

/**
 * The ProgressBar with id pb follows the same rule.
 */
val Fragment.pb: ProgressBar get() = findSyntheticView(R.id.pb)
