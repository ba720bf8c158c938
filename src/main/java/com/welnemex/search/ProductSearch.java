/*
 * Collects search settings through chained setters, then runs them through a SearchProvider:
 * remote when preferOnline is set, local otherwise. A color term takes precedence over a text
 * term. The synchronous execute catches every exception, records it in failure and returns an
 * empty list. The callback variant runs execute on a background thread, then reads failure on that
 * same thread to choose between the success and error callbacks.
 */
package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.product.SearchResult;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java8.util.concurrent.CompletableFuture;

public class ProductSearch {
    /**
     * Neither value is checked against the other; setSkip clamps skip to at least 0, but setLimit
     * accepts any int.
     */
    private int limit = 50, skip = 0;
    private ColorSearchTerm colorSearchTerm;
    private String textTerm, targetBatch;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    private double maximumAcceptableDeltaE = 12.5;
    private Boolean isInspirationSearch = null;
    private boolean preferOnline = false;
    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;
    /**
     * The failure of the last execute(), or null when it found its results.
     */
    private Exception failure;

    /**
     * Keeps insertion order, so getSorts reports keys in the order they were added.
     */
    private final LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();
    /**
     * Keyed by each filter's getKey(), with at most one filter per key.
     */
    private final HashMap<String, SearchFilter> filterDescriptors;

    public static String[] allSortKeys() {
        return new String[] {
                "Vendor Order",
                "Code",
                "Name",
                "Saturation",
                "Brightness",
                "Hue"
        };
    }

    public ProductSearch() {
        addSortKey("name", true);
        filterDescriptors = new HashMap<>();
    }

    public ProductSearch addSearchFilter(final SearchFilter filterDescriptor) {
        // A duplicate key is ignored rather than replacing the stored filter; call
        // removeSearchFilter first to replace one.
        if (!filterDescriptors.containsKey(filterDescriptor.getKey()))
            filterDescriptors.put(filterDescriptor.getKey(), filterDescriptor);
        return this;
    }

    public List<SearchFilter> getSearchFilters() {
        // Returns a new list in HashMap iteration order; changing it does not change this search.
        return new LinkedList<>(filterDescriptors.values());
    }

    public ProductSearch setSearchFilters(final Collection<SearchFilter> filterDescriptors) {
        // Clearing first means that when the passed collection holds duplicate keys, the first one
        // is kept.
        clearSearchFilters();
        for (final SearchFilter f : filterDescriptors)
            addSearchFilter(f);
        return this;
    }

    public  ProductSearch removeSearchFilter(final String key) {
        filterDescriptors.remove(key);
        return this;
    }

    public SearchFilter getSearchFilter(final String key) {
        return filterDescriptors.get(key);
    }

    public ProductSearch clearSearchFilters() {
        filterDescriptors.clear();
        return this;
    }

    public ProductSearch setTargetIlluminant(Illuminants ill) {
        targetIlluminant = ill;
        return this;
    }

    public ProductSearch setTargetObserver(Observer obs) {
        targetObserver = obs;
        return this;
    }

    public Observer getTargetObserver() { return targetObserver; }

    public Illuminants getTargetIlluminant() { return targetIlluminant; }

    public void setTargetBatch(String batch) { targetBatch = batch; }

    public String getTargetBatch() { return targetBatch; }

    public void setMaximumAcceptableDeltaE(double dE) { maximumAcceptableDeltaE = dE; }

    public double getMaximumAcceptableDeltaE() { return maximumAcceptableDeltaE; }

    public ProductSearch setColorSearchTerm(ColorSearchTerm term) {
        colorSearchTerm = term;
        return this;
    }

    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public void setColorDeltaType(ColorDelta.Types type) { colorDeltaType = type; }

    public ColorDelta.Types getColorDeltaType() { return colorDeltaType; }

    public ProductSearch setSearchTerm(String term) {
        this.textTerm = term;
        return this;
    }

    public String getSearchTerm() {
        return textTerm;
    }

    public ProductSearch setSkip(int skip) {
        // A negative skip becomes 0.
        this.skip = Math.max(0, skip);
        return this;
    }

    public int getSkip() {
        return skip;
    }

    public ProductSearch setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public ProductSearch addSortKey(final String sortKey, final boolean isAscending) {
        // No validation against allSortKeys here. Re-adding an existing key changes its direction
        // but keeps its place, as LinkedHashMap does.
        sortOrder.put(sortKey, isAscending);
        return this;
    }

    public ProductSearch removeSortKey(final String sortKey) {
        sortOrder.remove(sortKey);
        return this;
    }

    /**
     * Replaces all sort keys, keeping only exact, case-sensitive matches of allSortKeys: "Hue" is
     * kept, while "hue" is dropped with a warning. If every key is dropped, the map is left empty,
     * and execute fills it for text searches.
     */
    public ProductSearch setSortOrder(final LinkedHashMap<String, Boolean> sortOrder) {
        this.sortOrder.clear();
        final Collection<String> validSortKeys = Arrays.asList(allSortKeys());
        for (final Map.Entry<String, Boolean> sort : sortOrder.entrySet()) {
            if (!validSortKeys.contains(sort.getKey())) {
                Log.w("Variable-SDK", "ignoring invalid sort key " + sort.getKey());
                continue;
            }
            this.sortOrder.put(sort.getKey(), sort.getValue());
        }
        return this;
    }

    public Map<String, Boolean> getSorts() {
        // Returns the live map, so callers' changes affect this search.
        return sortOrder;
    }

    /**
     * False when there is no color term, so callers need no null check of their own.
     */
    boolean hasAdjustedLabColor() {
        if (colorSearchTerm == null) return false;
        return colorSearchTerm.getAdjustedLabColor() != null;
    }

    public ProductSearch isInspirationSearch(final boolean isInspirationSearch) {
        this.isInspirationSearch = isInspirationSearch;
        // Turning inspiration search on also forces online search; turning it off leaves
        // preferOnline as it was.
        if (isInspirationSearch)
            preferOnline(true);
        return this;
    }

    public Boolean isInspirationSearch() {
        return isInspirationSearch;
    }

    public ProductSearch preferOnline() {
        this.preferOnline = true;
        return this;
    }

    public ProductSearch preferOnline(final boolean preferOnline) {
        this.preferOnline = preferOnline;
        return this;
    }

    public List<SearchResult> execute() {
        if (colorSearchTerm != null && textTerm != null) {
            Log.e("Variable-SDK", "ignoring text term.", new VariableException(9004, "cannot search by text and color at the same time"));
            // Clearing the field is permanent for this instance, so later executes ignore the text
            // term even after the color term is removed.
            textTerm = null;
        }

        // With no color term and no keys, all six keys from allSortKeys are added, each ascending
        // and in that order. The constructor adds "name", so this happens only after keys were
        // removed or setSortOrder rejected them all.
        if (colorSearchTerm == null && sortOrder.isEmpty()) {
            //use default sort keys... only applicable for text searches
            for (String k : allSortKeys())
                sortOrder.put(k, true);
        }

        final long start = System.currentTimeMillis();
        // Reset before each run so the callback variant sees only this run's outcome.
        failure = null;
        try {
            SearchProvider searchProvider;
            if (preferOnline) {
                // The remote provider takes the session token and subscription ID from the global
                // configuration at the time of the call.
                final Configuration config = Variable.instance().getConfiguration();
                searchProvider = new RemoteSearchProvider(config.getSessionToken(), config.getSubscriptionID());
            } else {
                searchProvider = new LocalSearchProvider();
            }

            if (colorSearchTerm != null)
                return searchProvider.searchColor(this);

            return searchProvider.searchText(this);
        } catch (Exception ex) {
            Log.e("Variable-SDK", "error during search", ex);
            failure = ex;
        } finally {
            Log.d("Variable-SDK", "search took " + (System.currentTimeMillis() - start) + " ms");
        }

        // Reached only after an exception; an empty list stands for the failure, which failure
        // records.
        return new ArrayList<>();
    }

    public void execute(final OnSearchCompleteListener onSearchComplete, final OnErrorListener onError) {
        // Runs the synchronous search off the calling thread and hands the results, or its failure
        // to onError, to ThreadMarshaller for delivery.
        CompletableFuture.runAsync(() -> {
            final List<SearchResult> results = execute();
            // Read on the same thread right after execute returns, before another run on this
            // instance can reset it.
            final Exception error = failure;
            if (error != null) {
                ThreadMarshaller.dispatch(() -> onError.onError(new VariableException(-1, "error during search", error)));
                return;
            }
            ThreadMarshaller.dispatch(() -> onSearchComplete.onSearchComplete(this, results));
        });
    }
}
