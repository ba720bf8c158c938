/*
 * Serves product searches and filter listings from a local Realm product database, using the
 * configuration chosen in the constructor. Every public method opens its own Realm instance in
 * try-with-resources, so query results are frozen or copied before they leave it. Color search
 * runs one bounded Lab query per batched target color and keeps the lowest dE per product in a map
 * of Node records. It then sorts the product UUIDs by dE and applies skip and limit. Text search
 * builds a single query from the search term, filter groups, inspiration flag and sort columns,
 * then pages the rows. The filter methods group attribute keys with their values.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.SearchResult;
import com.welnemex.search.sql.FiltersDatabaseHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

class LocalSearchProvider implements SearchProvider {
    /**
     * Set once in the constructor; every method opens a fresh Realm instance from it and closes it
     * before returning.
     */
    private final RealmConfiguration realmConfig;

    public LocalSearchProvider() {
        realmConfig = RealmManager.getProductConfiguration(Variable.instance().getConfiguration());
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean isInspiration, Collection<SearchFilter> filters) {
        long startTime = System.currentTimeMillis();
        try(Realm realm = Realm.getInstance(realmConfig)) {
            Map<String, SearchFilter> map = new HashMap<>();

            // distinct on kvHash returns each key/value pair once, of the inspirations or of the
            // other products as isInspiration says. Pairs are then grouped into one SearchFilter
            // per key.
            RealmQuery<LocalProductAttribute> query = realm.where(LocalProductAttribute.class)
                    .equalTo("isFilter", true)
                    .equalTo("products.isInspiration", isInspiration)
                    .distinct("kvHash");

            // Freezing gives an immutable snapshot of the results. A new LocalProductAttribute is
            // built from each frozen row, so the filter holds that object rather than the row read
            // from an instance the try block closes.
            query.findAll().freeze().stream().forEach(attr -> {
                String key = attr.getKey();
                SearchFilter filter = map.get(key);
                if (filter == null) {
                    filter = new SearchFilter(key);
                    map.put(key, filter);
                }

                filter.add(new LocalProductAttribute(attr));
            });

            // The values view of the local map holds one SearchFilter per distinct key; no
            // matching rows give an empty collection.
            return map.values();
        } catch(Exception e) {
            Log.e("Variable-SDK", "fetchAllFilters error", e);
            // Unlike the filter fetches below, the error is rethrown after logging, and the
            // finally block still logs the elapsed time.
            throw e;
        } finally {
            Log.d("Variable-SDK", "fetchAllFilters isInspiration: " + isInspiration + " took: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(Collection<SearchFilter> filters) {
        return executeFilterSearchUsingRealm(true, filters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(Collection<SearchFilter> filters) {
        return executeFilterSearchUsingRealm(false, filters);
    }

    @Override
    public Map<String, Collection<String>> fetchFilters(boolean isInspiration, Collection<SearchFilter> filters) {
        return isInspiration ? fetchInspirationFilters(filters) : fetchProductFilters(filters);
    }

    /**
     * Only inspirations, or only the other products, count, as isInspiration says. Every filter
     * adds its own "in" condition on filters.kvHash. These are combined, so a product must match
     * at least one hash from each filter. A null filter collection matches all of them. Errors
     * are logged, and whatever was collected so far is returned.
     */
    private Map<String, Collection<String>> executeFilterSearchUsingRealm(boolean isInspiration, Collection<SearchFilter> filters) {
        Map<String, Collection<String>> map = new HashMap<>();
        try(Realm realm = Realm.getInstance(realmConfig)) {
            RealmQuery<LocalProductDetail> query = realm.where(LocalProductDetail.class)
                    .equalTo("isInspiration", isInspiration);

            if (filters != null) {
                for (SearchFilter filter : filters) {
                    query.in("filters.kvHash", filter.toHashArray());
                }
            }

            long time = System.currentTimeMillis();
            // Every matching product contributes all its internal filters, and their translated
            // values are grouped per key in HashSets, so duplicates collapse. Two products tagged
            // color red and one tagged color blue give {color: [red, blue]}.
            query.findAll().freeze()
                 .stream()
                 .flatMap(pd -> pd.internalProductFilters().stream())
                 .forEach(a -> {
                     String key = a.getKey();
                     Collection<String> set = map.get(key);
                     if (set == null) {
                         set = new HashSet<>();
                         map.put(key, set);
                     }

                     set.add(a.getTranslatedValue());
                 });

            Log.d("Variable-SDK", "[executeFilters] " + (System.currentTimeMillis() - time) + " ms");
        } catch (Exception e) {
            // Not rethrown: the caller gets the partly filled map, or an empty one if the instance
            // or query failed.
            Log.e("Variable-SDK", "fetch filters error", e);
        }

        return map;
    }

    private Map<String, Collection<String>> executeFilterSearch(boolean isInspiration, Collection<SearchFilter> filters) {
        // Gives the same key-to-values shape as the Realm version, read through
        // FiltersDatabaseHelper for the current configuration.
        Map<String, Collection<String>> filtersMap = FiltersDatabaseHelper.selectFilters(Variable.instance().getConfiguration(), isInspiration, filters);

        // Returning early on an empty selection skips the loop, which would otherwise need filters
        // to be non-null.
        if (filtersMap.size() == 0) {
            return filtersMap;
        }

        // A key the selection lacks gets an empty set. A key it already has also gains the
        // filter's own values, so each chosen value stays listed even when the selection did not
        // return it.
        for (SearchFilter filter : filters) {
            Collection<String> set = filtersMap.get(filter.getKey());
            if (set == null) {
                set = new HashSet<>();
                filtersMap.put(filter.getKey(), set);
            } else {
                set.addAll(filter.getValues());
            }
        }

        return filtersMap;
    }

    /**
     * Records one candidate stored color against its owning product UUID in hashMap. A candidate
     * at or above the filter's maximum acceptable dE is dropped, so 2.5 is rejected when the
     * maximum is 2.5.
     */
    private void compare(LabColor color, OfflineBatchedLabColor comparison, ProductSearch filter, HashMap<String, Node> hashMap) {
        double dE = comparison.compare(filter.getColorDeltaType(), color);
        if (dE >= filter.getMaximumAcceptableDeltaE())
            return;

        Node node = hashMap.get(comparison.realmGet$owningProductUUID());
        if (node == null) {
            hashMap.put(comparison.realmGet$owningProductUUID(), new Node(dE, comparison.realmGet$owningCompositionDetailPosition(), comparison.getBatch()));

        } else {
            // Only a strictly smaller dE can replace the kept match; an equal dE keeps the first
            // one seen.
            if (dE >= node.dE) {
                return;
            }

            // getBatch must be non-null here. The condition reduces to: not adjusted, or the kept
            // node has no batch. With a kept dE of 2.0 in batch x, an adjusted match at 1.0 is
            // ignored, while a match from any other batch at 1.5 replaces it.
            boolean isAdjusted = comparison.getBatch().equals("adjusted");
            if (!isAdjusted || (isAdjusted && node.batch == null)) {
                node.set(dE, comparison.realmGet$owningCompositionDetailPosition(), comparison.getBatch());
            }
        }
    }

    @Override
    public List<SearchResult> searchColor(final ProductSearch filter) {
        try (Realm realm = Realm.getInstance(realmConfig)) {
            List<SearchResult> results;
            long start = System.currentTimeMillis();
            // A missing color term fails fast with a NullPointerException carrying this message.
            ColorSearchTerm terms = Objects.requireNonNull(filter.getColorSearchTerm(), "expected a color search term");
            List<BatchedLabColor> comparisons = terms.getBatchedLabColors(filter.getTargetIlluminant(), filter.getTargetObserver());
            if (comparisons == null) {
                comparisons = new ArrayList<>();
            }
            // The adjusted color joins the list under the batch name "adjusted", which compare
            // treats specially.
            if (filter.hasAdjustedLabColor()) {
                comparisons.add(new BLC("adjusted", terms.getAdjustedLabColor()));
            }

            // Three times the limit is only a starting capacity; the map still grows if more
            // products match.
            HashMap<String, Node> hashMap = new HashMap<>(filter.getLimit() * 3);
            for (BatchedLabColor comparison : comparisons) {
                Illuminants illuminant = comparison.getIlluminant();
                Observer observer = comparison.getObserverAngle();

                // Each comparison uses its own illuminant and observer, not the filter's target
                // ones, for both the Lab conversion and the query.
                LabColor color = comparison.toLab(illuminant);
                // buildRealmQuery is called once per comparison because labQueryWithBatch appends
                // conditions to the query it receives. A shared query would stack the conditions
                // of every earlier batch.
                labQueryWithBatch(buildRealmQuery(realm, filter), comparison, illuminant, observer)
                        .findAll().freeze().stream()
                        .forEach(lc -> compare(color, lc, filter, hashMap));
            }

            Log.d("Variable-SDK", "[search] forEach took " + (System.currentTimeMillis() - start) + " ms");
            // A skip equal to the match count passes this check, and the stream below then gives
            // an empty list.
            if (hashMap.size() == 0 || filter.getSkip() > hashMap.size()) {
                return new ArrayList<>();
            }

            start = System.currentTimeMillis();
            // Orders UUIDs by ascending dE from hashMap. Because ties never compare as equal,
            // every tied UUID is kept, and the set is only iterated. Tied UUIDs follow the order
            // in which they came from the key set.
            TreeSet<String> idSet = new TreeSet<>((uuid1, uuid2) -> {
                int comp = Double.compare(Objects.requireNonNull(hashMap.get(uuid1)).dE, Objects.requireNonNull(hashMap.get(uuid2)).dE);
                // Never report equality, so UUIDs with the same dE are all kept
                return comp == 0 ? 1 : comp;
            });
            idSet.addAll(hashMap.keySet());
            Log.d("Variable-SDK", "[search] sort  took " + (System.currentTimeMillis() - start) + " ms");

            results = new ArrayList<>(filter.getLimit());
            start = System.currentTimeMillis();
            // Skip and limit page over the sorted UUIDs; with skip 10 and limit 5, the 11th to
            // 15th best matches are fetched.
            idSet.stream()
                    .skip(filter.getSkip())
                    .limit(filter.getLimit())
                    .forEach(uuid -> {
                        LocalProductDetail pd = realm.where(LocalProductDetail.class).equalTo("uuid", uuid).findFirst();
                        // A UUID with no product row is passed over with no replacement, so a page
                        // can hold fewer than limit results.
                        if (pd == null) {
                            return;
                        }

                        Node node = hashMap.get(uuid);
                        if (node == null) {
                            return;
                        }

                        // copyFromRealm detaches the product so it stays usable after the instance
                        // closes. The Node supplies the dE, the matched composition position and
                        // the batch.
                        results.add(new SearchResult(realm.copyFromRealm(pd), node.dE, node.matchingColorIndex, node.batch));
                    });

            Log.d("Variable-SDK", "[search] building search results took " + (System.currentTimeMillis() - start) + " ms");
            return results;
        }
    }

    @Override
    public List<SearchResult> searchText(final ProductSearch filter) {
        try (Realm realm = Realm.getInstance(realmConfig)) {
            RealmQuery<LocalProductDetail> query = realm.where(LocalProductDetail.class);
            if (!TextUtils.isEmpty(filter.getSearchTerm())) {
                // The term is matched as a like pattern over translated attribute values, ignoring
                // case, so it needs its own wildcards to match part of a value.
                query.like("attributes.valTranslated", filter.getSearchTerm(), Case.INSENSITIVE);
            }

            List<SearchFilter> filterList = filter.getSearchFilters();
            if (!filterList.isEmpty()) {
                // The groups follow one another with no or, so they combine as and: a product must
                // meet every filter's key and value list.
                query.beginGroup();
                for (SearchFilter searchFilter : filterList) {
                    query.beginGroup()
                            .equalTo("filters.key", searchFilter.getKey())
                            .in("filters.val", searchFilter.toValuesArray())
                            .endGroup();
                }

                query.endGroup();
            }

            // A null inspiration flag leaves both inspirations and other products in the results.
            if (filter.isInspirationSearch() != null) {
                query.beginGroup().equalTo("isInspiration", filter.isInspirationSearch()).endGroup();
            }

            // sorting
            Map<String, Boolean> sorts = filter.getSorts();
            if (sorts.size() > 0) {
                String[] columnNames = new String[sorts.size()];
                Sort[] sortDirections = new Sort[sorts.size()];

                int i = 0;
                for (Map.Entry<String, Boolean> entry : sorts.entrySet()) {
                    // Keys are lowercased into field names, and the two-word key becomes
                    // vendorOrder: "Vendor Order" gives vendorOrder and "Name" gives name. True
                    // means ascending. Sort precedence follows the map's iteration order.
                    columnNames[i] = entry.getKey().toLowerCase().replace("vendor order", "vendorOrder");
                    sortDirections[i++] = (entry.getValue() ? Sort.ASCENDING : Sort.DESCENDING);
                }

                query.sort(columnNames, sortDirections);
            }

            long start = System.currentTimeMillis();
            RealmResults<LocalProductDetail> pds = query.findAll();
            Log.d("Variable-SDK", "executed query " + (System.currentTimeMillis() - start) + " ms");

            // As in color search, a skip equal to the size still reaches the loop, which then runs
            // zero times.
            if (filter.getSkip() > pds.size()) {
                return new ArrayList<>();
            }

            start = System.currentTimeMillis();
            List<SearchResult> results = new LinkedList<>();
            // The last index is inclusive and capped by the row count. With 10 rows, skip 8 and
            // limit 5, it is min(9, 12) = 9, so rows 8 and 9 are returned.
            int endIndex = Math.min(pds.size() - 1, (filter.getSkip() + filter.getLimit() - 1));
            // Math.max keeps a negative skip from indexing before the first row.
            for (int i = Math.max(0, filter.getSkip()); i <= endIndex; i++) {
                // Each row is copied out of Realm so the result outlives the closed instance. Text
                // results carry no dE, and composition index 0.
                LocalProductDetail pd = realm.copyFromRealm(pds.get(i));
                results.add(new SearchResult(pd, 0));
            }

            Log.d("Variable-SDK", "limit_and_skip took: " + (System.currentTimeMillis() - start) + " ms");
            return results;
        }
    }

    /**
     * Returns a fresh query on stored batched colors, limited by the search's product filters and
     * inspiration flag. It applies the same groups as searchText, but reaches the products through
     * the products link.
     */
    private static RealmQuery<OfflineBatchedLabColor> buildRealmQuery(final Realm realm, final ProductSearch filter) {
        RealmQuery<OfflineBatchedLabColor> query = realm.where(OfflineBatchedLabColor.class);
        if (!filter.getSearchFilters().isEmpty()) {
            query.and().beginGroup();
            for (SearchFilter searchFilter : filter.getSearchFilters()) {
                query.beginGroup()
                        .equalTo("products.filters.key", searchFilter.getKey())
                        .in("products.filters.val", searchFilter.toValuesArray())
                        .endGroup();
            }

            query.endGroup();
        }

        if (filter.isInspirationSearch() != null) {
            query.beginGroup().equalTo("products.isInspiration", filter.isInspirationSearch()).endGroup();
        }

        return query;
    }

    /**
     * Narrows the query to a coarse box around the search color before compare computes the exact
     * dE. The box uses the batched color's own L, a and b against the stored d50 columns, plus or
     * minus the tolerance, so L 50 gives 20 to 80. Batch, illuminant and observer must match
     * exactly, the last two by enum name.
     */
    private static RealmQuery<OfflineBatchedLabColor> labQueryWithBatch(RealmQuery<OfflineBatchedLabColor> query, BatchedLabColor color, Illuminants illuminant, Observer observer) {
        int tolerance = 30;

        // Same batch, Lab within the tolerance box, same illuminant and observer
        return query.beginGroup()
                .equalTo("batch", color.getBatch()).and()
                .between("d50L", (float) color.getL() - tolerance, (float) color.getL() + tolerance).and()
                .between("d50A", (float) color.getA() - tolerance, (float) color.getA() + tolerance).and()
                .between("d50B", (float) color.getB() - tolerance, (float) color.getB() + tolerance).and()
                .equalTo("illuminant", illuminant.name()).and()
                .equalTo("observer", observer.name())
                .endGroup();
    }

    /**
     * Best match found so far for one product: its dE, the owning composition detail position of
     * the matched color, and that color's batch.
     */
    private static class Node {
        double dE;
        int matchingColorIndex;
        String batch;

        public Node(double dE, int matchingColorIndex, String batch) {
            this.set(dE, matchingColorIndex, batch);
        }

        /**
         * Leaves batch unchanged, unlike the three-argument form.
         */
        public void set(double dE, int matchingColorIndex) {
            this.dE = dE;
            this.matchingColorIndex = matchingColorIndex;
        }

        public void set(double dE, int matchingColorIndex, String batch) {
            this.dE = dE;
            this.matchingColorIndex = matchingColorIndex;
            this.batch = batch;
        }
    }
}
