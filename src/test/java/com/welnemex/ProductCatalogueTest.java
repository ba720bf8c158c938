/*
 * Exercises the VariableColor catalogue calls through a ReactHost: download and its cancellation,
 * filter sets, filter selection, and text, colour and inspiration searches. Most tests download
 * first, and many run a query both offline and online ("online_mode": "online") and expect the
 * same result. Setting ProductSearchService.failing makes the server fail, to check rejects and
 * the fallback to the stored catalogue. tearDown clears that flag and takes the app's
 * ConnectionManagers off the shared EventBus. Results are reduced to lists of product codes, or to
 * sorted "k=v" filter lists, so they can be compared as plain lists.
 */
package com.welnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.host.ReactHost;
import com.welnemex.standin.ProductSearchService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueTest {
    /**
     * An unclosed JSON prefix: callers append more fields and the closing brace. For example,
     * OFFLINE + "}" is a product search with an empty colour-options object and no online_mode.
     */
    private static final String OFFLINE = "{\"search_type\": \"products\", \"color_search_opts\": {}";
    /**
     * The same prefix with online_mode set to online; it still needs its closing brace.
     */
    private static final String ONLINE = OFFLINE + ", \"online_mode\": \"online\"";
    private ReactHost host;

    @Before
    public void setUp() {
        host = new ReactHost(new PrintStream(OutputStream.nullOutputStream()));
        host.call("VariableColor.start [" + VariableColorModuleTest.directKeys() + "]");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // failing is static, so without this reset the next test would start against a failing
        // server.
        ProductSearchService.failing = false;
        // The app ends with the test: the ConnectionManagers its starts bound leave the EventBus,
        // where they would take up the instruments of later tests.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        // EventBus keeps its subscribers in the private map typesBySubscriber, read here by
        // reflection.
        subscribers.setAccessible(true);
        // The key set is copied because unregister changes the map during the loop.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof ConnectionManager) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    private JsonElement resolved(String line) {
        return host.call(line).get("resolve");
    }

    /** The product codes a search resolved with, in order. */
    private List<String> codes(String query) {
        List<String> codes = new ArrayList<>();
        // Each result's product lists its attributes as k/v pairs. Only the value of "code" is
        // kept, in result order.
        for (JsonElement result : resolved("VariableColor.search [" + query + "]").getAsJsonArray()) {
            for (JsonElement attribute : result.getAsJsonObject().getAsJsonObject("product").getAsJsonArray("product_attributes")) {
                if (attribute.getAsJsonObject().get("k").getAsString().equals("code")) {
                    codes.add(attribute.getAsJsonObject().get("v").getAsString());
                }
            }
        }
        return codes;
    }

    /** A filter list of a resolved set as "k=v", sorted. */
    private static List<String> filters(JsonElement set, String list) {
        List<String> filters = new ArrayList<>();
        for (JsonElement filter : set.getAsJsonObject().getAsJsonArray(list)) {
            filters.add(filter.getAsJsonObject().get("k").getAsString() + "=" + filter.getAsJsonObject().get("v").getAsString());
        }
        // sort(null) uses natural String order, so comparisons don't depend on the order the app
        // returns filters in.
        filters.sort(null);
        return filters;
    }

    /** Selects (or deselects) a filter in the set as JavaScript does, all filters being those of the first fetch. */
    private JsonElement choose(boolean select, String kt, String vt, JsonElement set, JsonArray all, boolean inspirations, String mode) {
        // The state passed back holds the set's current available and selected lists, the full
        // list, whether this is the inspirations set, and the mode.
        JsonObject value = new JsonObject();
        value.add("availableFilters", set.getAsJsonObject().get("availableFilters"));
        value.add("selectedFilters", set.getAsJsonObject().get("selectedFilters"));
        value.add("allFilters", all);
        value.addProperty("isInspirationsFilterSet", inspirations);
        value.addProperty("online_mode", mode);
        // The filter is named by its display texts kt and vt, e.g. "Finish" and "Gloss", and shows
        // up selected as finish=gloss.
        return resolved("VariableColor." + (select ? "selectFilter" : "deselectFilter")
                + " [{\"kt\": \"" + kt + "\", \"vt\": \"" + vt + "\"}, " + value + "]");
    }

    /**
     * A Lab object under D50 and the 2° observer, the form that colour terms and batched labs
     * take.
     */
    private static String lab(double l, double a, double b) {
        return "{\"L\": " + l + ", \"a\": " + a + ", \"b\": " + b + ", \"illuminant\": \"D50\", \"observer\": \"2°\"}";
    }

    @Test
    public void downloadReportsProgressThenStoresTheCatalogue() {
        // Before any download an update is due. Afterwards it is not, and an offline search lists
        // 10 products.
        assertEquals("{\"should_update\":true}", resolved("VariableColor.isDownloadRequired").toString());
        assertTrue(host.call("VariableColor.download").get("resolve").isJsonNull());
        List<JsonElement> progress = host.events("productDownloadDidUpdate");
        assertTrue(progress.size() > 2);
        // Progress values never go down from one event to the next, and the last is 99 or more.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i).getAsJsonObject().get("progress").getAsInt()
                    >= progress.get(i - 1).getAsJsonObject().get("progress").getAsInt());
        }
        assertTrue(progress.get(progress.size() - 1).getAsJsonObject().get("progress").getAsInt() >= 99);
        assertEquals("{\"should_update\":false}", resolved("VariableColor.isDownloadRequired").toString());
        assertEquals(10, codes(OFFLINE + "}").size());
    }

    @Test
    public void downloadRejectsWhenTheServerFails() {
        ProductSearchService.failing = true;
        // With the server failing, download rejects with this message and leaves the catalogue due
        // for update.
        assertEquals("product download failed",
                host.call("VariableColor.download").getAsJsonObject("reject").get("message").getAsString());
        assertEquals("{\"should_update\":true}", resolved("VariableColor.isDownloadRequired").toString());
    }

    @Test
    public void cancelDownloadStoresNoHalfCatalogue() {
        List<Object> settled = new ArrayList<>();
        // download is called directly with a Promise that records each settlement, and
        // cancelDownload follows straight after.
        VariableColorModule module = (VariableColorModule) host.modules.get("VariableColor");
        module.download(new Promise() {
            @Override
            public void resolve(Object value) {
                settled.add(value);
            }

            @Override
            public void reject(String code, String message) {
                settled.add(message);
            }

            @Override
            public void reject(Throwable throwable) {
                settled.add(throwable);
            }
        });
        module.cancelDownload();
        host.call("Host.wait [1000]");
        // The only settlement is the cancel message. The update is still due and an offline search
        // is empty, so no partial catalogue was stored.
        assertEquals(List.of("the download was cancelled"), settled);
        assertEquals("{\"should_update\":true}", resolved("VariableColor.isDownloadRequired").toString());
        assertEquals("[]", codes(OFFLINE + "}").toString());
    }

    @Test
    public void fetchProductsFilterSetOfflineGivesTheStoredFilters() {
        host.call("VariableColor.download");
        JsonElement set = resolved("VariableColor.fetchProductsFilterSet [{}]");
        // The offline set has ten values over category, family and finish. Each filter also
        // carries its display texts kt and vt.
        assertEquals(Arrays.asList("category=exterior", "category=interior", "family=blues", "family=greens", "family=neutrals",
                "family=reds", "family=yellows", "finish=eggshell", "finish=gloss", "finish=matt"), filters(set, "availableFilters"));
        assertTrue(set.toString().contains("{\"k\":\"family\",\"v\":\"blues\",\"kt\":\"Colour family\",\"vt\":\"Blues\"}"));
    }

    @Test
    public void fetchProductsFilterSetOnlineGivesTheServersProductFilters() {
        JsonElement set = resolved("VariableColor.fetchProductsFilterSet [{\"online_mode\": \"online\"}]");
        // Online, without any download, the server gives the same ten values.
        assertEquals(Arrays.asList("category=exterior", "category=interior", "family=blues", "family=greens",
                "family=neutrals", "family=reds", "family=yellows", "finish=eggshell", "finish=gloss", "finish=matt"),
                filters(set, "availableFilters"));
    }

    @Test
    public void fetchInspirationsFilterSetGivesTheInspirationsFilters() {
        // Inspiration filters are families and rooms, and come without a download.
        assertEquals(Arrays.asList("family=blues", "family=greens", "family=reds", "room=bedroom", "room=kitchen", "room=living"),
                filters(resolved("VariableColor.fetchInspirationsFilterSet"), "availableFilters"));
    }

    @Test
    public void selectFilterNarrowsAndDeselectFilterWidens() {
        host.call("VariableColor.download");
        JsonElement all = resolved("VariableColor.fetchProductsFilterSet [{}]");
        JsonArray allFilters = all.getAsJsonObject().getAsJsonArray("availableFilters");
        JsonElement gloss = choose(true, "Finish", "Gloss", all, allFilters, false, "offline");
        // Selecting gloss keeps only the values found on gloss products, so greens and reds drop
        // out. Deselecting gloss restores the full list.
        assertEquals("[finish=gloss]", filters(gloss, "selectedFilters").toString());
        assertEquals(Arrays.asList("category=exterior", "category=interior", "family=blues", "family=neutrals",
                "family=yellows", "finish=eggshell", "finish=gloss", "finish=matt"), filters(gloss, "availableFilters"));
        JsonElement none = choose(false, "Finish", "Gloss", gloss, allFilters, false, "offline");
        assertEquals("[]", filters(none, "selectedFilters").toString());
        assertEquals(filters(all, "availableFilters"), filters(none, "availableFilters"));
    }

    @Test
    public void searchTextOfflineAndOnline() {
        host.call("VariableColor.download");
        // The offline text term is written "*blue*" and the online one "blue"; both find only
        // B-210.
        assertEquals("[B-210]", codes(OFFLINE + ", \"text_term\": \"*blue*\"}").toString());
        assertEquals("[B-210]", codes(ONLINE + ", \"text_term\": \"blue\"}").toString());
    }

    @Test
    public void searchColorOfflineAndOnline() {
        host.call("VariableColor.download");
        // The colour term has an adjusted Lab and one batched Lab for batch "muse-1".
        String query = ", \"color_term\": {\"adjusted_lab\": " + lab(47, -3, -27) + ", \"batched_labs\": [{\"batch\": \"muse-1\", \"lab\": "
                + lab(47.5, -3.5, -26.5) + "}]}}";
        JsonObject offline = resolved("VariableColor.search [" + OFFLINE + query + "]").getAsJsonArray().get(0).getAsJsonObject();
        JsonObject online = resolved("VariableColor.search [" + ONLINE + query + "]").getAsJsonArray().get(0).getAsJsonObject();
        // The best match is about 2.87 ΔE away, and matching_batch names "muse-1". Online agrees
        // to within 1e-6 and returns the same product.
        assertEquals(2.87, offline.get("delta_e").getAsDouble(), 0.01);
        assertEquals("muse-1", offline.get("matching_batch").getAsString());
        assertEquals(offline.get("delta_e").getAsDouble(), online.get("delta_e").getAsDouble(), 1e-6);
        assertEquals(offline.get("product"), online.get("product"));
    }

    @Test
    public void searchInspirations() {
        // A colour search for inspirations works before any download.
        assertEquals("[I-02]", codes("{\"search_type\": \"inspirations\", \"color_search_opts\": {}, \"color_term\": {\"adjusted_lab\": "
                + lab(61, -14, 14) + "}}").toString());
        host.call("VariableColor.download");
        List<String> offline = codes("{\"search_type\": \"inspirations\", \"online_mode\": \"offline\", \"color_search_opts\": {}}");
        // After download, an offline inspiration search with no term lists I-02, I-01, I-03.
        assertEquals("[I-02, I-01, I-03]", offline.toString());
    }

    @Test
    public void colourSearchOfflineFindsAPaintThatListsItsColoursBeforeItsUuid() {
        host.call("VariableColor.download");
        // A yellow colour term finds Y-340 alone.
        assertEquals("[Y-340]", codes(OFFLINE + ", \"color_term\": {\"adjusted_lab\": " + lab(70, 8, 60) + "}}").toString());
    }

    @Test
    public void eachCompositionHasItsOwnColorMuseProMeasurement() {
        JsonArray colors = resolved("VariableColor.search [{\"search_type\": \"inspirations\", \"color_search_opts\": {}, \"text_term\": \"warm\"}]")
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("product").getAsJsonArray("colors");
        for (int i = 0; i < 2; i++) {
            // In the first "warm" inspiration, the first two colours each have a first measurement
            // with one spectrum Lab, at L 40.5 and 70.4. The values differ, so the two colours
            // don't share one measurement.
            JsonObject pro = colors.get(i).getAsJsonObject().getAsJsonArray("mcs").get(0).getAsJsonObject();
            assertEquals(1, pro.getAsJsonArray("spectrum_labs").size());
            assertEquals(i == 0 ? 40.5 : 70.4, pro.getAsJsonObject("lab").get("L").getAsDouble(), 0.01);
        }
    }

    @Test
    public void deselectingTheLastInspirationFilterGivesTheWholeInspirationsSet() {
        JsonElement all = resolved("VariableColor.fetchInspirationsFilterSet");
        JsonArray allFilters = all.getAsJsonObject().getAsJsonArray("availableFilters");
        // In the inspirations set (true), online, selecting room kitchen narrows the available
        // list to family blues and the three rooms.
        JsonElement kitchen = choose(true, "room", "kitchen", all, allFilters, true, "online");
        assertEquals("[room=kitchen]", filters(kitchen, "selectedFilters").toString());
        assertEquals("[family=blues, room=bedroom, room=kitchen, room=living]", filters(kitchen, "availableFilters").toString());
        JsonElement none = choose(false, "room", "kitchen", kitchen, allFilters, true, "online");
        assertEquals("[]", filters(none, "selectedFilters").toString());
        // Deselecting the last selection gives the whole inspirations set back, not the narrowed
        // one.
        assertEquals(filters(all, "availableFilters"), filters(none, "availableFilters"));
    }

    @Test
    public void colorResultsAreUnderTheMaximumDeltaENearestFirst() {
        host.call("VariableColor.download");
        String term = ", \"color_term\": {\"adjusted_lab\": " + lab(50, -8, -20) + "}}";
        String colorOffline = "{\"search_type\": \"products\", \"color_search_opts\": {\"max_delta_e\": ";
        // Results lie under max_delta_e, nearest first. At 40, four products match; at 10, only
        // B-210; at 6.7, none, so B-210 lies between 6.7 and 10 from the term.
        assertEquals("[B-210, N-450, B-305, B-120]", codes(colorOffline + "40}" + term).toString());
        assertEquals("[B-210]", codes(colorOffline + "10}" + term).toString());
        assertEquals("[]", codes(colorOffline + "6.7}" + term).toString());
        // skip 1 and limit 2 take the 2nd and 3rd of those four.
        assertEquals("[N-450, B-305]", codes(colorOffline + "40}, \"skip\": 1, \"limit\": 2" + term).toString());
        // Online, with no max given, a nearby term finds B-210 then N-450.
        assertEquals("[B-210, N-450]", codes(ONLINE + ", \"color_term\": {\"adjusted_lab\": " + lab(50, -3, -16) + "}}").toString());
    }

    @Test
    public void filtersSortSkipAndLimitMakeThePage() {
        host.call("VariableColor.download");
        String blues = ", \"filter_descriptors\": [{\"k\": \"family\", \"v\": \"blues\", \"kt\": \"Colour family\", \"vt\": \"Blues\"}],"
                + " \"sort_descriptors\": [{\"sort_key\": \"Code\", \"sort_ascending\": true}]}";
        // Family blues sorted by code ascending gives the same three codes offline and online.
        assertEquals("[B-120, B-210, B-305]", codes(OFFLINE + blues).toString());
        assertEquals("[B-120, B-210, B-305]", codes(ONLINE + blues).toString());
        String page = ", \"sort_descriptors\": [{\"sort_key\": \"Code\", \"sort_ascending\": false}], \"skip\": 2, \"limit\": 3}";
        // Sorted descending, skip 2 and limit 3 give the 3rd to 5th codes, the same both ways.
        assertEquals("[R-220, N-450, N-010]", codes(OFFLINE + page).toString());
        assertEquals("[R-220, N-450, N-010]", codes(ONLINE + page).toString());
        // skip 11 is past the last product, so the page is empty.
        assertEquals("[]", codes(OFFLINE + ", \"skip\": 11}").toString());
    }

    @Test
    public void aSelectionNarrowsTheFiltersAndOneThatMatchesNothingIsRolledBack() {
        host.call("VariableColor.download");
        JsonElement all = resolved("VariableColor.fetchProductsFilterSet [{}]");
        JsonArray allFilters = all.getAsJsonObject().getAsJsonArray("availableFilters");
        JsonElement gloss = choose(true, "Finish", "Gloss", all, allFilters, false, "offline");
        JsonElement greens = choose(true, "Colour family", "Greens", gloss, allFilters, false, "offline");
        // Adding greens to gloss matches nothing, so it is rolled back: the selected and available
        // lists equal gloss's.
        assertEquals(filters(gloss, "selectedFilters"), filters(greens, "selectedFilters"));
        assertEquals(filters(gloss, "availableFilters"), filters(greens, "availableFilters"));
        JsonElement blues = choose(true, "Colour family", "Blues", gloss, allFilters, false, "offline");
        // Adding blues to gloss narrows the available list further.
        assertEquals("[family=blues, finish=gloss]", filters(blues, "selectedFilters").toString());
        assertEquals("[category=exterior, family=blues, family=neutrals, family=yellows, finish=gloss]",
                filters(blues, "availableFilters").toString());
        JsonElement again = choose(true, "Finish", "Gloss", blues, allFilters, false, "offline");
        // Selecting gloss again while it is already selected changes nothing.
        assertEquals(filters(blues, "availableFilters"), filters(again, "availableFilters"));
    }

    @Test
    public void anOfflineSelectionNarrowsByTheProductsAlone() {
        host.call("VariableColor.download");
        JsonElement all = resolved("VariableColor.fetchProductsFilterSet [{}]");
        JsonElement blues = choose(true, "Colour family", "Blues", all, all.getAsJsonObject().getAsJsonArray("availableFilters"), false, "offline");
        // Offline, selecting blues alone leaves all ten values available, the same list as with
        // nothing selected.
        assertEquals(Arrays.asList("category=exterior", "category=interior", "family=blues", "family=greens", "family=neutrals",
                "family=reds", "family=yellows", "finish=eggshell", "finish=gloss", "finish=matt"), filters(blues, "availableFilters"));
    }

    @Test
    public void deselectingAValueSoThatNothingMatchesSettles() {
        host.call("VariableColor.download");
        JsonElement all = resolved("VariableColor.fetchProductsFilterSet [{}]");
        JsonArray allFilters = all.getAsJsonObject().getAsJsonArray("availableFilters");
        JsonElement set = choose(true, "Finish", "Gloss", all, allFilters, false, "offline");
        set = choose(true, "Finish", "Matt", set, allFilters, false, "offline");
        set = choose(true, "Finish", "Eggshell", set, allFilters, false, "offline");
        set = choose(true, "Colour family", "Yellows", set, allFilters, false, "offline");
        assertEquals("[family=yellows, finish=eggshell, finish=gloss, finish=matt]", filters(set, "selectedFilters").toString());
        // No matt or eggshell paint is yellow.
        set = choose(false, "Finish", "Gloss", set, allFilters, false, "offline");
        // Deselecting gloss leaves a selection that matches nothing. Unlike a selection that
        // matches nothing, it is not rolled back: the three remaining values stay selected.
        assertEquals("[family=yellows, finish=eggshell, finish=matt]", filters(set, "selectedFilters").toString());
    }

    @Test
    public void aFailingServerFallsBackToTheStoredCatalogue() {
        host.call("VariableColor.download");
        JsonElement stored = resolved("VariableColor.fetchProductsFilterSet [{}]");
        ProductSearchService.failing = true;
        // With the server failing, online calls give the downloaded catalogue's filters, the
        // inspiration filters and the same text match.
        assertEquals(filters(stored, "availableFilters"),
                filters(resolved("VariableColor.fetchProductsFilterSet [{\"online_mode\": \"online\"}]"), "availableFilters"));
        assertEquals(Arrays.asList("family=blues", "family=greens", "family=reds", "room=bedroom", "room=kitchen", "room=living"),
                filters(resolved("VariableColor.fetchInspirationsFilterSet"), "availableFilters"));
        assertEquals("[B-210]", codes(ONLINE + ", \"text_term\": \"*blue*\"}").toString());
        JsonObject color = resolved("VariableColor.search [" + ONLINE + ", \"color_term\": {\"adjusted_lab\": " + lab(47, -3, -27) + "}}]")
                .getAsJsonArray().get(0).getAsJsonObject();
        // For a term with only adjusted_lab, matching_batch is "adjusted", unlike the batch name
        // given when batched labs are sent.
        assertEquals("adjusted", color.get("matching_batch").getAsString());
    }

    @Test
    public void startHasInspirationsWhenTheCatalogueHasInspirationFilters() {
        ProductSearchService.failing = true;
        // start reports has_inspirations from the stored catalogue: false with no download and the
        // server failing.
        assertEquals("{\"has_inspirations\":false}", resolved("VariableColor.start [" + VariableColorModuleTest.directKeys() + "]").toString());
        ProductSearchService.failing = false;
        host.call("VariableColor.download");
        ProductSearchService.failing = true;
        // After a download, start reports true even though the server fails again.
        assertEquals("{\"has_inspirations\":true}", resolved("VariableColor.start [" + VariableColorModuleTest.directKeys() + "]").toString());
    }
}
