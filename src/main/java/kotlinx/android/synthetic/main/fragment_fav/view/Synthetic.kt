// Stand-in for the kotlin-android-extensions lookups of layout fragment_fav.
package kotlinx.android.synthetic.main.fragment_fav.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalmerel.hiroyuki2.radiko.R

/**
 * Unlike the fragment lookups, a missing rv throws at once through the non-null assertion rather
 * than yielding null.
 */
val View.rv: RecyclerView get() = findViewById<RecyclerView>(R.id.rv)!!
