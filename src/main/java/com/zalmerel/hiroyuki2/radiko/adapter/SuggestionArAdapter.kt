/*
 * An ArrayAdapter for suggestions whose filter ignores the typed text, so matching never hides any
 * item.
 */
package com.zalmerel.hiroyuki2.radiko.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

// Adapter whose filter always returns every item unfiltered
internal class SuggestionArAdapter<T>(context: Context, resource: Int, private val items: List<T>) :
    ArrayAdapter<T>(context, resource, items) {
    /**
     * One filter instance is reused for every getFilter call.
     */
    private val noFilter = NoFilter()

    override fun getFilter(): Filter {
        return noFilter
    }

    private inner class NoFilter : Filter() {
        override fun performFiltering(arg: CharSequence): FilterResults {
            val results = FilterResults()
            results.values = items
            results.count = items.size
            return results
        }

        override fun publishResults(sequence: CharSequence?, filterResults: Filter.FilterResults?) {
            // filterResults is ignored; the adapter keeps showing items and just refreshes.
            notifyDataSetChanged()
        }
    }
}
