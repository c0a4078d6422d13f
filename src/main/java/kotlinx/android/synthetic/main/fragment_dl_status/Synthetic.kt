// Stand-in for the kotlin-android-extensions lookups of layout fragment_dl_status.
package kotlinx.android.synthetic.main.fragment_dl_status

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.R
import kotlinx.android.synthetic.main.findSyntheticView

/**
 * Returns the RecyclerView with id rv from the fragment's view at the time of the call, or null
 * while the fragment has no view.
 */
val Fragment.rv: RecyclerView get() = findSyntheticView(R.id.rv)
