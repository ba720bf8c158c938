/*
 * Callback that receives the filter set once it has been fetched.
 */
package com.welnemex.search;

public interface OnSearchFilterFetchListener {
    void onFilterFetch(SearchFilterSet filterSet);
}
