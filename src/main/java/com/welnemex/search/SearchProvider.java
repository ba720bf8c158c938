package com.welnemex.search;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Where filters and products are looked up: the stored catalogue or the colour cloud.
 */
interface SearchProvider {

    /** Every filter with its values; selected narrows nothing here and may be null. */
    Collection<SearchFilter> fetchAllFilters(boolean isInspiration, Collection<SearchFilter> selected);

    /** Filter key to the values still available once the selected filters apply. */
    Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> selected) throws IOException;

    /**
     * Same map as fetchInspirationFilters, for product filters.
     */
    Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> selected) throws IOException;

    /**
     * Same map, for the kind isInspiration picks; declares no IOException.
     */
    Map<String, Collection<String>> fetchFilters(boolean isInspiration, Collection<SearchFilter> selected);

    /**
     * Results of a color search; searchText gives the same for a text search.
     */
    List<SearchResult> searchColor(ProductSearch search);

    List<SearchResult> searchText(ProductSearch search);
}
