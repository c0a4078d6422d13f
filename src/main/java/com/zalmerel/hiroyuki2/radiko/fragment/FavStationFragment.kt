/*
 * Shows the station IDs passed in through the fragment arguments as a RecyclerView list backed by
 * FavStRvAdapter, and on request writes the adapter's favourite IDs to shared preferences.
 * newInstance puts the list in the arguments and onCreate reads it back, so the fragment has to be
 * built through newInstance. The adapter only exists once onViewCreated has run, and saveFavorites
 * does nothing before then.
 */
package com.zalmerel.hiroyuki2.radiko.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalmerel.hiroyuki2.radiko.R
import com.zalmerel.hiroyuki2.radiko.activity.WrapperActivity
import com.zalmerel.hiroyuki2.radiko.adapter.FavStRvAdapter
import kotlinx.android.synthetic.main.fragment_fav.view.*

class FavStationFragment : Fragment() {

        private var adapter: FavStRvAdapter? = null
        private lateinit var stationIdList:ArrayList<String>

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // The double bang throws NullPointerException if the fragment was constructed
                // without arguments or without this key, e.g. by calling the constructor directly
                // instead of newInstance.
                stationIdList = arguments?.getStringArrayList(ARG_STATION_ID_LIST)!!
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                return inflater.inflate(R.layout.fragment_fav, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onViewCreated(view, savedInstanceState)
                // The adapter gets the same list instance that came from the arguments; context!!
                // assumes the fragment is attached, which holds during onViewCreated.
                adapter = FavStRvAdapter(context!!, stationIdList)
                val lm = LinearLayoutManager(context)

                requireView().rv.layoutManager = lm
                requireView().rv.setHasFixedSize(true)
                requireView().rv.adapter = adapter
        }

        override fun onDestroyView() {
                super.onDestroyView()
        }


        companion object {
                private const val ARG_STATION_ID_LIST = "stationIdList"

                fun newInstance(stationIdList: ArrayList<String>) =
                        FavStationFragment().apply {
                                arguments = bundleOf(ARG_STATION_ID_LIST to stationIdList)
                        }
        }

        // Stores the adapter's favStationIds under "station_fav" in the "radiko_conf" file and
        // then shows a toast. If the view was never created or the fragment is detached, nothing
        // is written and no toast appears.
        fun saveFavorites() {
                if (adapter != null) {
                        val activity = activity
                        if (activity != null) {
                                val prefs = activity.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE)
                                if (prefs != null) {
                                        val editor = prefs.edit()
                                        editor.putStringSet("station_fav", adapter!!.favStationIds)
                                        // apply writes in the background, so the toast can appear
                                        // before the data reaches disk.
                                        editor.apply()
                                }
                                WrapperActivity.showToast(activity, R.string.fav_saved, 1)
                        }
                }
        }
}
