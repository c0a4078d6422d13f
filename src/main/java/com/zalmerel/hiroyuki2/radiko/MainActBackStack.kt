/*
 * Keeps a most-recent-first back stack of at most three fragment tags, and weak references to
 * fragment instances stored under the same tags. push puts a tag at the front and drops the oldest
 * tag once the list is over the limit. pop removes the front tag and peekTag reads it.
 * findFragment returns a still-living instance for a tag, or null, in which case a caller can
 * build a new one with createFragment.
 */
package com.zalmerel.hiroyuki2.radiko

import androidx.collection.SimpleArrayMap
import androidx.fragment.app.Fragment
import com.zalmerel.hiroyuki2.radiko.fragment.ConfigFragment
import com.zalmerel.hiroyuki2.radiko.fragment.DlStatusFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LiveFragment
import com.zalmerel.hiroyuki2.radiko.fragment.LocalDlFragment
import com.zalmerel.hiroyuki2.radiko.fragment.TimetableFragment
import java.lang.ref.WeakReference

class MainActBackStack {
    // ------------------------------------------------------//
    // field
    // ------------------------------------------------------//

    //back stackとして使用するので、リストの先頭には現在表示されているfragment
    private val tags = ArrayList<String>()
    /**
     * Entries are never removed, and the first fragment stored for a tag is kept, while it lives,
     * even if a later instance is pushed with the same tag.
     */
    private val fragmentRefs = SimpleArrayMap<String, WeakReference<Fragment>>()

    // ------------------------------------------------------//
    // external method
    // ------------------------------------------------------//
    val tagCount: Int
        get() = tags.size

    //先頭のタグを返す
    //値が無い時はnullを返す
    fun peekTag(): String? {
        // An empty stack gives null, so callers must handle the case where nothing was ever pushed
        // or everything was popped.
        return if (tags.isEmpty()) {
            null
        } else tags[0]

    }

    /**
     * The same tag may appear more than once, and pushing A, B, C and then D leaves [D, C, B]. A
     * is then gone from the stack, but its weak reference stays in fragmentRefs.
     */
    fun push(fragment: Fragment) {
        val tag = Util.getFragmentClassName(fragment)

        //タグのキーを保存（同じタグが存在しても保存しない）
        if (fragmentRefs.get(tag)?.get() == null) {
            fragmentRefs.put(tag, WeakReference(fragment))
        }

        //リストに追加
        tags.add(0, tag)

        //リストが三つより多くなったら、一番後ろから削除
        if (tags.size > MAX_COUNT) {
            //後ろに溜まっているfragmentから順に削除
            tags.removeAt(tags.size - 1)
        }
    }

    /**
     * Popping an empty stack does nothing.
     */
    fun pop() {
        if (tags.isNotEmpty()) {
            //先頭を削除
            tags.removeAt(0)
        }
    }

    /**
     * Returns null for a tag that was never pushed or whose fragment was collected. A tag already
     * trimmed from the stack can still be found while its fragment is alive.
     */
    fun findFragment(tag: String): Fragment? {
        var fragment: Fragment? = null

        if (fragmentRefs.containsKey(tag)) {
            val weakReference = fragmentRefs.get(tag)
            if (weakReference != null) {
                fragment = weakReference.get()
            }
        }

        return fragment
    }

    companion object {

        // ------------------------------------------------------//
        // static fields
        // ------------------------------------------------------//

        private val MAX_COUNT = 3

        /**
         * Builds a fresh instance for one of the five known fragment class names. Any other string
         * throws IllegalArgumentException.
         */
        fun createFragment(tag: String): Fragment {
            val fragment: Fragment

            when {
                tag == TimetableFragment::class.java.name -> fragment = TimetableFragment.newInstance()

                tag == LocalDlFragment::class.java.name -> fragment = LocalDlFragment.newInstance()

                tag == LiveFragment::class.java.name -> fragment = LiveFragment.newInstance()

                tag == DlStatusFragment::class.java.name -> fragment = DlStatusFragment.newInstance()

                tag == ConfigFragment::class.java.name -> fragment = ConfigFragment.newInstance()

                else -> throw IllegalArgumentException("tag is wrong : tag: $tag")
            }

            return fragment
        }
    }

}
