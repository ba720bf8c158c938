/*
 * Callback that receives a finished product search together with its results.
 */
package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.util.List;

public interface OnSearchCompleteListener {
    void onSearchComplete(ProductSearch search, List<SearchResult> results);
}
