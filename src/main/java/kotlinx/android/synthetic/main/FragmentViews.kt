// Stand-in for the view lookups that the kotlin-android-extensions plugin generated.
package kotlinx.android.synthetic.main

import android.view.View
import androidx.fragment.app.Fragment

/**
 * The view with this id in the fragment's view, or null when the fragment has no view, as the
 * plugin's lookups gave. The unchecked cast keeps the non-null property types the callers use, and
 * their null checks still see the null.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : View?> Fragment.findSyntheticView(id: Int): T = view?.findViewById<View>(id) as T
