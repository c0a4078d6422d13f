// Stand-in for the kotlin-android-extensions lookups of layout fragment_live.
package kotlinx.android.synthetic.main.fragment_live.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalmerel.hiroyuki2.radiko.R

/**
 * Each of these searches this view's subtree on every read and throws if the id is absent.
 */
val View.container: View get() = findViewById<View>(R.id.container)!!

val View.root: ViewGroup get() = findViewById<ViewGroup>(R.id.root)!!

/**
 * vp and rv here are distinct from the same-named fragment lookups; the import decides which one a
 * caller gets.
 */
val View.vp: ViewPager get() = findViewById<ViewPager>(R.id.vp)!!

val View.rv: RecyclerView get() = findViewById<RecyclerView>(R.id.rv)!!
