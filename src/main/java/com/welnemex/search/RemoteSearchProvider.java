/*
 * Queries a remote search service through Retrofit for filter lists and product results, and falls
 * back to a new LocalSearchProvider when a call fails. Each public method builds a JSON-ready map,
 * using getFilterRequestBody for filter queries and getRequestBody for product searches. It sends
 * that map with the session token and subscription ID held from construction. A parser then turns
 * the response into SearchFilter sets, key-to-values maps or SearchResult lists. An unsuccessful
 * response is turned into an IOException, so the callers' catch blocks take the local path. The
 * service instance built in the constructor is reused for every call.
 */
package com.welnemex.search;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RemoteSearchProvider implements SearchProvider {

    private final ColorCloudSearchService mSearchService;
    /**
     * Both values are sent as the first two arguments of every service call and never change after
     * construction.
     */
    private final String                  sessionToken;
    private final long                    subscriptionID;

    /**
     * All calls go through the blocking execute(), and connect, read and write each allow 60
     * seconds. A stalled server can therefore hold the calling thread for a long time before the
     * local fallback runs.
     */
    RemoteSearchProvider(final String sessionToken, final long subscriptionID) {
        this.sessionToken = sessionToken;
        this.subscriptionID = subscriptionID;
        // The empty trailing path segment gives the base URL a final slash (".../ss/"), which
        // Retrofit requires so relative endpoint paths resolve under "ss".
        // The setting "welnemex.services" points the calls at another server.
        final Retrofit retrofit = new Retrofit.Builder().baseUrl(HttpUrl
                .get(System.getProperty("welnemex.services", "https://gdn.colourcloud.net/")).newBuilder()
                .addPathSegment("ss")
                .addPathSegment("")
                .build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create()).build();
        this.mSearchService = retrofit.create(ColorCloudSearchService.class);
    }

    /**
     * This method always sends an empty selection, so the selected argument only reaches the local
     * fallback. The two branches differ only in the endpoint they call. An IOException, including
     * one raised for an unsuccessful response, switches the call to the local provider.
     */
    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean isInspirationsFilter,
            final Collection<SearchFilter> selected) {
        try {
            if (isInspirationsFilter) {
                return executeAllFiltersCall(
                        mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID,
                                getFilterRequestBody(null)));
            } else {
                return executeAllFiltersCall(mSearchService
                        .fetchFilters2(sessionToken, subscriptionID,
                                getFilterRequestBody(null)));
            }
        } catch (IOException e) {
            return new LocalSearchProvider().fetchAllFilters(isInspirationsFilter, selected);
        }
    }

    /**
     * Unlike fetchAllFilters, this sends the current selection and lets an IOException reach the
     * caller. fetchFilters relies on that exception to choose its fallback.
     */
    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(
            final Collection<SearchFilter> selected) throws IOException {
        return executeCall(mSearchService.fetchInspirationFilters2(sessionToken, subscriptionID,
                getFilterRequestBody(selected)));
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(
            final Collection<SearchFilter> selected) throws IOException {
        return executeCall(mSearchService
                .fetchFilters2(sessionToken, subscriptionID,
                        getFilterRequestBody(selected)));
    }

    /**
     * Routes to one of the two methods above. On an IOException it logs the error and answers from
     * the local provider instead, so an unreachable server does not surface as an exception to
     * callers such as SearchFilterSet.update.
     */
    @Override public Map<String, Collection<String>> fetchFilters(boolean isInspirationFilters,
            final Collection<SearchFilter> selected) {
        try {
            if (isInspirationFilters) {
                return fetchInspirationFilters(selected);
            } else {
                return fetchProductFilters(selected);
            }
        } catch (IOException e) {
            Log.e("Variable-SDK", "failed to fetchFilters using local", e);
            return new LocalSearchProvider().fetchFilters(isInspirationFilters, selected);
        }
    }

    /**
     * Turns each entry of available_filters into one SearchFilter. Each filter_value becomes a
     * LocalProductAttribute built from the filter_key and filter_value, each passed twice, with
     * the final flag set to true.
     */
    private Collection<SearchFilter> executeAllFiltersCall(final Call<JsonObject> call)
            throws IOException {

        final Response<JsonObject> response = call.execute();

        if (!response.isSuccessful()) {
            throw new IOException();
        } else {
            final JsonObject body = response.body();
            final JsonArray availableFilters = body.getAsJsonArray("available_filters");

            // Filters are ordered by key in reverse, ignoring case; for example size, Colour,
            // brand. A later filter whose key differs only in case is dropped by the set rather
            // than merged.
            final Set<SearchFilter> filters = new TreeSet<>(
                    (o1, o2) -> o2.getKey().compareToIgnoreCase(o1.getKey()));

            for (final JsonElement attributes : availableFilters) {
                final SearchFilter filter = new SearchFilter(
                        attributes.getAsJsonObject().get("filter_key").getAsString());
                final JsonArray filterValues = attributes.getAsJsonObject()
                        .getAsJsonArray("filter_values");
                // Within one filter, values whose text differs only in case collapse into one,
                // because SearchFilter compares translated values ignoring case.
                for (final JsonElement val : filterValues) {
                    filter.add(new LocalProductAttribute(
                            attributes.getAsJsonObject().get("filter_key").getAsString(),
                            val.getAsJsonObject().get("filter_value").getAsString(),
                            attributes.getAsJsonObject().get("filter_key").getAsString(),
                            val.getAsJsonObject().get("filter_value").getAsString(), true));
                }
                filters.add(filter);
            }
            return filters;
        }
    }

    /**
     * Reads the same available_filters layout but keeps only the value strings under each key.
     */
    private static Map<String, Collection<String>> executeCall(final Call<JsonObject> call)
            throws IOException {
        final Response<JsonObject> response = call.execute();

        if (!response.isSuccessful()) {
            throw new IOException();
        } else {
            final JsonObject body = response.body();
            // When no filter is still available, all_filters is used instead. The map is therefore
            // empty only when both arrays are empty, and SearchFilterSet.update treats an empty
            // map as a selection that matches nothing.
            final JsonArray availableFilters = body.getAsJsonArray("available_filters").size() == 0
                    ? body.getAsJsonArray("all_filters") : body.getAsJsonArray("available_filters");

            final Map<String, Collection<String>> filters = new HashMap<>();

            for (final JsonElement attributes : availableFilters) {
                final String filter = attributes.getAsJsonObject().get("filter_key").getAsString();
                Set<String> values = new HashSet<>();
                final JsonArray filterValues = attributes.getAsJsonObject()
                        .getAsJsonArray("filter_values");
                for (final JsonElement val : filterValues) {
                    values.add(val.getAsJsonObject().get("filter_value").getAsString());
                }
                // A repeated filter_key replaces the earlier entry rather than merging its values.
                filters.put(filter, values);
            }

            return filters;
        }
    }

    /**
     * Builds {lang: en, filter: {attributes: {key: values}}}, and with null filters the attributes
     * map is empty. Values here are the attributes' raw getValue strings, whereas getRequestBody
     * sends SearchFilter.getValues, which are translated values.
     */
    private static Map<String, Object> getFilterRequestBody(final Collection<SearchFilter> filters) {
        final Map<String, Object> searchMap = new HashMap<>();
        searchMap.put("lang", "en");
        Map<String, Object> filterMap;

        final Map<String, Collection<String>> attributes = new HashMap<>();
        if (filters != null) {
            // Values under the same key are merged, so two filters sharing a key send one combined
            // list.
            filters.stream().flatMap(s -> s.getAttributes().stream()).forEach(attribute -> {
                Collection<String> values = attributes.get(attribute.getKey());
                if (values == null) {
                    values = new HashSet<>();
                    attributes.put(attribute.getKey(), values);
                }
                values.add(attribute.getValue());
            });
        }
        filterMap = new HashMap<>();
        filterMap.put("attributes", attributes);

        searchMap.put("filter", filterMap);

        return searchMap;
    }

    /**
     * Colour and text searches send the same request, built from whatever the ProductSearch holds.
     * Any exception, not only an IOException, reruns the same search on the local provider.
     */
    @Override
    public List<SearchResult> searchColor(ProductSearch search) {
        try {
            return executeSearch(search);
        } catch (Exception e) {
            return new LocalSearchProvider().searchColor(search);
        }
    }

    /**
     * Same request and fallback as searchColor, but the fallback calls the local text search.
     */
    @Override
    public List<SearchResult> searchText(ProductSearch search) {
        try {
            return executeSearch(search);
        } catch (Exception e) {
            return new LocalSearchProvider().searchText(search);
        }
    }

    /**
     * Posts the request built by getRequestBody. Each element of products becomes a SearchResult
     * made from Product.create plus the optional dE and matched_color_index.
     */
    private List<SearchResult> executeSearch(ProductSearch search) throws Exception {

        final Response<JsonObject> response = mSearchService
                .searchProducts(sessionToken, subscriptionID, getRequestBody(search)).execute();

        if (!response.isSuccessful()) {
            throw new IOException();
        } else {
            final JsonObject resp = response.body();
            final JsonArray products = resp.getAsJsonArray("products");
            // count only sets the list's starting capacity; the result holds one entry per element
            // of products, whatever count says.
            final List<SearchResult> searchResults = new ArrayList<>(
                    resp.get("count").getAsInt());

            for (JsonElement element : products) {
                // dE stays null and the matched colour index stays 0 when the product omits them.
                Double dE = null;
                int matchedColor = 0;
                if (element.getAsJsonObject().has("dE")) {
                    dE = element.getAsJsonObject().get("dE").getAsDouble();
                }
                if (element.getAsJsonObject().has("matched_color_index")) {
                    matchedColor = element.getAsJsonObject().get("matched_color_index").getAsInt();
                }
                searchResults.add(
                        new SearchResult(Product.create(element.getAsJsonObject()), dE,
                                matchedColor, null));
            }

            return searchResults;
        }
    }

    /**
     * Returns {search: {...}} holding limit, skip, lang, includeDE set to true, the filter
     * attributes, an optional text term, the sort list and, for a colour search, the Lab data.
     */
    private static Map<String, Object> getRequestBody(final ProductSearch search) {

        final Map<String, Object> search_map = new HashMap<>();
        search_map.put("limit", search.getLimit());
        search_map.put("skip", search.getSkip());
        search_map.put("lang", "en");
        search_map.put("includeDE", true);

        Map<String, Object> search_filters;
        final Map<String, Collection<String>> map = new HashMap<>();
        // The map is keyed by filter key and holds translated values. A later filter with the same
        // key replaces an earlier one.
        for (SearchFilter f : search.getSearchFilters()) {
            map.put(f.getKey(), f.getValues());
        }
        search_filters = new HashMap<>();
        // An inspiration search adds Inspirations to the category values and creates the list when
        // no category was selected; for example category {Blue} becomes {Blue, Inspirations}.
        if (search.isInspirationSearch()) {
            Collection<String> categories = map.get("category");
            if (categories == null) {
                categories = new ArrayList<>();
            }
            categories.add("Inspirations");
            map.put("category", categories);
        }
        search_filters.put("attributes", map);

        search_map.put("filter", search_filters);

        if (!TextUtils.isEmpty(search.getSearchTerm())) {
            search_map.put("text_term", search.getSearchTerm());
        }

        final List<Map<String, String>> sortsList = new ArrayList<>();

        final Map<String, Boolean> sorts = search.getSorts();
        // Each sort becomes a one-entry map. The key is lowercased, except that Vendor Order
        // becomes vendor_order, and true means ascending; for example Name mapped to true gives
        // {name: ASC}.
        for (String key : sorts.keySet()) {
            String newKey = key.toLowerCase();
            if (key.equals("Vendor Order")) {
                newKey = "vendor_order";
            }
            final Map<String, String> sort = new HashMap<>();
            sort.put(newKey, sorts.get(key) ? "ASC" : "DESC");
            sortsList.add(sort);
        }
        search_map.put("sort", sortsList);

        if (search.getColorSearchTerm() != null) {

            ColorSearchTerm searchColor = search.getColorSearchTerm();

            // The adjusted colour is converted to Lab under D50 before sending, so adjusted_lab
            // carries D50 values together with the illuminant and observer that the converted
            // LabColor reports.
            LabColor labColor = searchColor.getAdjustedLabColor().toLab(Illuminants.D50);

            Map<String, Object> dataArgs = new HashMap<>();
            dataArgs.put("L", labColor.getL());
            dataArgs.put("a", labColor.getA());
            dataArgs.put("b", labColor.getB());
            dataArgs.put("illuminant", labColor.getIlluminant().toString());
            dataArgs.put("observer", labColor.getObserverAngle().toString());

            search_map.put("adjusted_lab", dataArgs);

            // Batched colours are requested for the search's target illuminant and observer. Both
            // targets are sent whether or not any batched colours come back, while target_batch is
            // left out when it is null.
            final List<BatchedLabColor> batchedLabColors = searchColor
                    .getBatchedLabColors(search.getTargetIlluminant(), search.getTargetObserver());

            search_map.put("target_illuminant", search.getTargetIlluminant());
            search_map.put("target_observer", search.getTargetObserver());

            if (search.getTargetBatch() != null) {
                search_map.put("target_batch", search.getTargetBatch());
            }

            // unifiedBatchLabs lists every batched colour converted to D50 together with its
            // batch. This key and the top-level device entries are left out entirely when the list
            // is null or empty.
            if (batchedLabColors != null && !batchedLabColors.isEmpty()) {

                final List<Map<String, Object>> unifiedBatchLabs = new ArrayList<>();

                for (BatchedLabColor color : batchedLabColors) {

                    final Map<String, Object> unifiedBatchMap = new HashMap<>();

                    final Map<String, Object> deviceLabList = new HashMap<>();
                    final LabColor deviceLab = color.toLab(Illuminants.D50);
                    deviceLabList.put("L", deviceLab.getL());
                    deviceLabList.put("a", deviceLab.getA());
                    deviceLabList.put("b", deviceLab.getB());
                    deviceLabList.put("illuminant", deviceLab.getIlluminant().toString());
                    deviceLabList.put("observer", deviceLab.getObserverAngle().toString());
                    unifiedBatchMap.put("device_lab", deviceLabList);
                    unifiedBatchMap.put("device_batch", color.getBatch());

                    unifiedBatchLabs.add(unifiedBatchMap);
                }

                search_map.put("unifiedBatchLabs", unifiedBatchLabs);

                // This takes the last batched colour; its own Lab values, not the
                // D50 conversion used in unifiedBatchLabs, become the top-level device_lab and
                // device_batch.
                final BatchedLabColor last = batchedLabColors.get(batchedLabColors.size() - 1);
                final Map<String, Object> deviceLabList = new HashMap<>();
                deviceLabList.put("L", last.getL());
                deviceLabList.put("a", last.getA());
                deviceLabList.put("b", last.getB());
                deviceLabList.put("illuminant", last.getIlluminant().toString());
                deviceLabList.put("observer", last.getObserverAngle().toString());
                search_map.put("device_lab", deviceLabList);
                search_map.put("device_batch", last.getBatch());
            }
        }

        final Map<String, Object> search_search = new HashMap<>();
        search_search.put("search", search_map);

        return search_search;
    }
}
