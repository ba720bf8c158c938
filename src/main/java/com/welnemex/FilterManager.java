/*
 * Exposes a single shared instance that produces SearchFilterSet objects asynchronously. Each
 * method starts a CompletableFuture whose task builds a filter set and hands it a callback. The
 * task then blocks on a one-count latch until that callback fires, so the future completes only
 * after the filter set's callback-based work has finished.
 */
package com.welnemex;

import com.facebook.react.bridge.ReadableMap;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import java8.util.concurrent.CompletableFuture;

public class FilterManager {

    static final String TAG = "Variable-SDK";
    static final boolean D = false;
    private static final FilterManager INSTANCE = new FilterManager();

    public static FilterManager instance() {
        return INSTANCE;
    }

    public CompletableFuture<SearchFilterSet> fetchFilterSet(boolean isInspirations, boolean preferOnline) {
        return CompletableFuture.supplyAsync(() -> {
            // Blocks the async task's thread until the callback runs; if the callback never runs,
            // the future never completes.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<SearchFilterSet> atomicFilterSet = new AtomicReference<>();
            new SearchFilterSet()
                    .preferOnline(preferOnline)
                    .isInspirationsFilterSet(isInspirations)
                    .initialize(filterSet -> {
                        atomicFilterSet.set(filterSet);
                        latch.countDown();
                    });

            try {
                // On interruption the wait ends early and the future completes with whatever was
                // set, which is null if the callback has not run yet.
                latch.await();
            } catch (InterruptedException ignored) {}

            return atomicFilterSet.get();
        });
    }

    public CompletableFuture<SearchFilterSet> performFilterOperation(ReadableMap attribute, ReadableMap filter, boolean add) {
        return CompletableFuture.supplyAsync(() -> {
            // Rebuilds the filter set's state from the three lists carried in the filter map.
            Collection<SearchFilter> available = JSONUtility.parseSearchFilters(filter, "availableFilters");
            Collection<SearchFilter> selected = JSONUtility.parseSearchFilters(filter, "selectedFilters");
            Collection<SearchFilter> all = JSONUtility.parseSearchFilters(filter, "allFilters");

            // Key and value text taken from the attribute map, passed on to the add or remove call.
            String kt = attribute.getString("kt");
            String vt = attribute.getString("vt");
            boolean isInspirationsFilter = filter.getBoolean("isInspirationsFilterSet");

            // Online mode defaults to the inspirations flag. An online_mode of "online" or
            // "offline" overrides it, and any other value keeps the default, so an inspirations
            // set with "offline" runs offline.
            boolean isOnline = isInspirationsFilter;
            if (filter.hasKey("online_mode")) {
                switch (filter.getString("online_mode")) {
                    case "online":
                        isOnline = true;
                        break;
                    case "offline":
                        isOnline = false;
                        break;
                }
            }

            CountDownLatch latch = new CountDownLatch(1);
            SearchFilterSet filterSet = new SearchFilterSet(all, available, selected)
                    .preferOnline(isOnline)
                    .isInspirationsFilterSet(isInspirationsFilter);

            if (add)
                filterSet.add(kt, vt, v -> latch.countDown());
            else
                filterSet.remove(kt, vt, v -> latch.countDown());

            try {
                latch.await();
            } catch (InterruptedException ignored) {}

            // Returns the set the add or remove call ran on; the callback's argument is ignored.
            return filterSet;
        });
    }
}
