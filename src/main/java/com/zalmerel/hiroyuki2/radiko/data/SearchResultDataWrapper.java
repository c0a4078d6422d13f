package com.zalmerel.hiroyuki2.radiko.data;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultDataWrapper extends MetaDataWrapper implements Serializable {
    private static final String TAG = "MANUAL_TAG: " + SearchResultDataWrapper.class.getSimpleName();

    private List<SearchResultData> results = new ArrayList<>();
    public boolean hasMore;
    private int resultCount;
    private int pageIdx;
    private String searchedUrl;

    public List<SearchResultData> getResults() {
        return results;
    }

    /**
     * Reads meta and then every item. One item that fails to parse aborts the whole page.
     */
    public SearchResultDataWrapper(JSONObject o) throws ParseException, JSONException {
        JSONObject meta = o.getJSONObject("meta");
        resultCount = meta.getInt("result_count");
        pageIdx = meta.getInt("page_idx");
        searchedUrl = meta.getString("searched_url");

        JSONArray data = o.getJSONArray("data");
        for (int i = 0; i < data.length(); ++i) {
            JSONObject ee = data.getJSONObject(i);
            results.add(new SearchResultData(ee));
        }

        // A full page of 50 is taken to mean more results exist. A total that is an exact multiple
        // of 50 therefore leads to one empty extra fetch.
        hasMore = data.length() == 50;
    }

    /**
     * Appends the next page. The page index and URL come from w, and resultCount is left
     * unchanged. isNoResult forces hasMore to false.
     */
    public void merge(SearchResultDataWrapper w, boolean isNoResult) {
        pageIdx = w.pageIdx;
        searchedUrl = w.searchedUrl;
        hasMore = !isNoResult && w.hasMore;
        results.addAll(w.getResults());
    }
}
