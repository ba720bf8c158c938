/*
 * Keeps three case-insensitive maps of filters in step: every filter known, the filters still
 * offered given the current selection, and the filters the user has selected. initialize fills the
 * first two from the provider. add and remove change the selection and then rerun the provider's
 * filter query on the async pool to narrow what is offered. Each of these methods ends by handing
 * the listener call to ThreadMarshaller.dispatch. The provider is local unless preferOnline or
 * isInspirationsFilterSet switches it, and a switch affects only fetches started afterwards.
 */
package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import java8.util.concurrent.CompletableFuture;

public final class SearchFilterSet {

    private boolean                         isInspirationSet     = false;
    /**
     * Every map compares keys with String::compareToIgnoreCase, so Colour and colour name the same
     * entry.
     */
    private final Map<String, SearchFilter> selectedFilters      = new TreeMap<>(String::compareToIgnoreCase);
    private final Map<String, SearchFilter> availableSearchFilters = new TreeMap<>(String::compareToIgnoreCase);
    private final Map<String, SearchFilter> allFilters             = new TreeMap<>(String::compareToIgnoreCase);

    private SearchProvider provider = new LocalSearchProvider();

    public SearchFilterSet() {
        //do nothing
    }

    /**
     * Fills the three maps from the given collections in separate async tasks and returns only
     * after all have been joined. Filters that repeat a key are merged by add rather than
     * replaced.
     */
    public SearchFilterSet(Collection<SearchFilter> allFilters, Collection<SearchFilter> availableFilters, Collection<SearchFilter> selectedFilters) {
        CompletableFuture.allOf(CompletableFuture.supplyAsync(() -> addAll(allFilters, this.allFilters)), CompletableFuture.supplyAsync(() -> addAll(availableFilters, this.availableSearchFilters)), CompletableFuture.supplyAsync(() -> addAll(selectedFilters, this.selectedFilters))).join();
    }

    /**
     * The first filter stored under a key is the caller's own instance, and later filters with
     * that key copy their attributes into it. The method always returns true so it can serve as a
     * supplyAsync result.
     */
    private static boolean add(Map<String, SearchFilter> map, SearchFilter filter) {

        SearchFilter current = map.get(filter.getKey());

        if (current == null) {
            map.put(filter.getKey(), filter);
        } else {
            current.addAll(filter.getAttributes());
        }

        return true;
    }

    private static boolean addAll(Collection<SearchFilter> filters, Map<String, SearchFilter> map) {
        filters.stream().map(f -> CompletableFuture.supplyAsync(() -> add(map, f))).forEach(CompletableFuture::join);
        return true;
    }

    /**
     * Passing true also switches to the remote provider; passing false leaves the provider as it
     * is.
     */
    public SearchFilterSet isInspirationsFilterSet(boolean flag) {
        this.isInspirationSet = flag;
        if (flag)
            preferOnline(true);
        return this;
    }

    public Collection<SearchFilter> getSelectedFilters() {
        return this.selectedFilters.values();
    }

    /**
     * An unknown key gives an empty list instead of null.
     */
    public Collection<String> getSelectedValues(String filterKey) {
        final SearchFilter filter = this.selectedFilters.get(filterKey);
        if (filter == null) {
            return new ArrayList<>();
        }
        return filter.getValues();
    }

    /**
     * Each call with true reads the session token and subscription ID from the global
     * configuration and builds a new remote provider.
     */
    public SearchFilterSet preferOnline(boolean prefer) {
        if (prefer) {
            final Configuration configuration = Variable.instance().getConfiguration();
            this.provider = new RemoteSearchProvider(configuration.getSessionToken(), configuration.getSubscriptionID());
        } else {
            this.provider = new LocalSearchProvider();
        }
        return this;
    }

    public SearchFilter getAvailableSearchFilter(String entityName) {
        return find(this.availableSearchFilters, entityName);
    }

    public Collection<SearchFilter> getAvailableFilters() {
        return this.availableSearchFilters.values();
    }

    public Collection<SearchFilter> getAllFilters() {
        return this.allFilters.values();
    }

    public Collection<String> getAvailableKeys() {
        return this.availableSearchFilters.keySet();
    }

    /**
     * Filters with fewer than two values are dropped. Each kept filter object is stored in both
     * allFilters and availableSearchFilters, so the two maps share instances until update replaces
     * the available ones.
     */
    public void initialize(OnSearchFilterFetchListener listener) {
        CompletableFuture.runAsync(() -> {
            this.provider.fetchAllFilters(this.isInspirationSet, null).stream().forEach(filter -> {
                if (filter.sizeOfValues() > 1) {
                    allFilters.put(filter.getKey(), filter);
                    availableSearchFilters.put(filter.getKey(), filter);
                }
            });
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
        });
    }

    /**
     * The pair must exist in allFilters, matched by raw or translated value, because the found
     * attribute is used without a null check. A new key starts a selected filter. A value already
     * selected, ignoring case, or a key no longer offered makes the listener fire at once with no
     * change. Otherwise the value joins the existing selection, and only the changed cases run
     * update.
     */
    public void add(String entityName, String entityValue, OnSearchFilterFetchListener listener) {

        final ProductAttribute newAtt = find(this.allFilters, entityName, entityValue);

        SearchFilter filter;
        if ((filter = find(this.selectedFilters, entityName)) == null) {
            filter = new SearchFilter(newAtt.getKey(), Arrays.asList(newAtt));
            this.selectedFilters.put(newAtt.getKey(), filter);
        } else if (filter.containsValue(_t -> _t.getTranslatedValue().equalsIgnoreCase(newAtt.getTranslatedValue()))) {
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
            return;
        } else if (!this.availableSearchFilters.containsKey(newAtt.getKey())) {
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(this));
            return;
        } else {
            filter.add(newAtt);
        }

        CompletableFuture.runAsync(() -> {
            SearchFilterSet.this.update(newAtt, true);
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
        });
    }

    /**
     * Asks the provider which values remain for the whole selection and rebuilds the offered
     * filters from allFilters, keeping only attributes whose translated value came back. For
     * example, colour {Red, Blue, Green} with colour [Red, Blue] returned offers {Red, Blue}.
     * Returned keys that allFilters lacks are skipped.
     */
    private void update(ProductAttribute latestSelected, boolean isPush) {
        final Map<String, SearchFilter> availFilters = new HashMap<>();

        final long time = System.currentTimeMillis();
        final Map<String, Collection<String>> searchResultFilters = this.provider.fetchFilters(this.isInspirationSet, this.selectedFilters.values());
        Log.d("Variable-SDK", "fetchFilters took " + (System.currentTimeMillis() - time) + " ms");

        // An empty result means the current selection matches nothing, so the value just selected
        // is rolled back; after a deselection the selection stays as it is.
        if (searchResultFilters.size() == 0) {
            Log.d("Variable-SDK", "invalid filter set configuration. deselecting until valid");
            if (isPush)
                deselect(latestSelected.getKey(), latestSelected.getTranslatedValue());
            return;
        }

        for (Map.Entry<String, Collection<String>> entry : searchResultFilters.entrySet()) {
            final SearchFilter filter = find(this.allFilters, entry.getKey());
            if (filter == null)
                continue;
            final Set<ProductAttribute> validValues = filter.getAttributes()
                    .parallelStream()
                    .filter(_v -> entry.getValue().contains(_v.getTranslatedValue()))
                    .collect(Collectors.toSet());
            availFilters.put(filter.getKey(), new SearchFilter(filter.getKey(), validValues));
        }

        // The key just changed keeps its previously offered filter, so its other values are not
        // narrowed by a selection that already includes that key.
        availFilters.put(latestSelected.getKey(), this.availableSearchFilters.get(latestSelected.getKey()));

        // With a single key selected, that key offers every value from allFilters. Because this
        // runs after the entry above, it takes precedence over it.
        if (this.selectedFilters.size() == 1) {
            final String key = this.selectedFilters.keySet().iterator().next();
            SearchFilter f = find(this.allFilters, key);
            if (f == null) {
                Log.wtf("Variable-SDK", "did not find search filter (code 100)");
            }
            availFilters.put(key, new SearchFilter(key, f.getAttributes()));
        }

        // The offered filters are replaced as a whole, so keys missing from the provider's answer,
        // apart from those re-added above, are no longer offered.
        availableSearchFilters.clear();
        availableSearchFilters.putAll(availFilters);
    }

    /**
     * Resolves the attribute through allFilters, so entityValue may be raw or translated. Removing
     * the last value of a key drops the whole selected filter; otherwise only attributes with the
     * same raw value are removed.
     */
    private void deselect(String entityName, String entityValue) {
        ProductAttribute attribute = find(this.allFilters, entityName, entityValue);
        final SearchFilter filter = this.selectedFilters.get(attribute.getKey());
        if (filter == null)
            return;
        if (filter.sizeOfValues() == 1) {
            selectedFilters.remove(attribute.getKey());
            availableSearchFilters.put(attribute.getKey(), availableSearchFilters.get(attribute.getKey()));
        } else {
            filter.remove(_t -> Objects.equals(_t.getValue(), attribute.getValue()));
        }
        // With nothing selected, every known filter is offered again using the allFilters objects
        // themselves. Otherwise update narrows the offer again, with isPush false so nothing is
        // rolled back.
        if (this.selectedFilters.size() == 0){
            availableSearchFilters.clear();
            availableSearchFilters.putAll(allFilters);
       }else{
            update(attribute, false);
        }

    }

    public void remove(String entityName, String entityValue, OnSearchFilterFetchListener listener) {
        // The listener is called also when deselect throws, so the caller does not wait for ever.
        CompletableFuture.runAsync(() -> deselect(entityName, entityValue)).whenComplete((__, error) -> {
            ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
        });
    }

    /**
     * Tries the map key first. It then looks for any attribute whose key or translated key equals
     * name and retries the map with that attribute's translated key, then its key. For example,
     * name Shade, found as the translated key of an attribute keyed color, returns the filter
     * stored under color.
     */
    private static SearchFilter find(Map<String, SearchFilter> map, final String name) {

        SearchFilter filter = map.get(name);
        if (filter != null)
            return filter;

        ProductAttribute value = null;
        for (SearchFilter _f : map.values()) {
            if (_f == null)
                continue;
            value = _f.getAttribute(_f1 -> Objects.equals(_f1.getKey(), name) || Objects.equals(_f1.getTranslatedKey(), name));
            if (value != null) {
                break;
            }
        }

        if (value == null)
            return null;

        filter = map.get(value.getTranslatedKey());
        if (filter != null)
            return filter;

        return map.get(value.getKey());
    }

    /**
     * A value matches on its translated or raw value. When key is a map key, only that filter is
     * searched; otherwise the first attribute in any filter whose translated key equals key is
     * taken. Returns null when nothing matches.
     */
    private static ProductAttribute find(Map<String, SearchFilter> map, String key, String val) {

        Predicate<ProductAttribute> predicate = _val -> Objects.equals(_val.getTranslatedValue(), val) || Objects.equals(_val.getValue(), val);

        if (map.containsKey(key)) {
            return Objects.requireNonNull(map.get(key)).getAttribute(predicate);
        }

        final Predicate<ProductAttribute> masterPred = _val -> Objects.equals(_val.getTranslatedKey(), key) && predicate.test(_val);

        for (SearchFilter _f : map.values()) {
            ProductAttribute value = _f.getAttribute(masterPred);
            if (value != null) {
                return value;
            }
        }

        return null;
    }
}
