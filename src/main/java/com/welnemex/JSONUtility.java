/*
 * Translates between React Native bridge types, Gson JSON trees and plain Java collections. It
 * also turns SDK objects (Lab colors, product attributes, filter sets, discovered Bluetooth
 * devices, spectral curves, scans and errors) into bridge maps, and parses bridge option maps into
 * search objects. Gson trees are walked by convertJsonToMap and convertJsonToArray, which call
 * each other for nesting, and the generic convert(Map) passes through Gson first and then that
 * pair. The readable-to-Java direction mirrors it with the two recursivelyDeconstruct methods.
 * Search parsing reuses parseSearchFilters and filter-set output reuses the attribute converter,
 * so the k, v, kt and vt keys match both ways.
 */
package com.welnemex;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.VariableException;
import com.welnemex.error.ZeroColorimetersDiscoveredException;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.search.ProductSearch;
import com.welnemex.search.SearchFilter;
import com.welnemex.search.SearchFilterSet;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class JSONUtility {

  // Copies each entry of the Gson object into a new native map, recursing through
  // convertJsonToArray for arrays. JSON null entries match none of the branches and are left out,
  // so the key is absent rather than null. Every number is put as a double, so long values above
  // 2^53 lose precision.
  public static WritableMap convertJsonToMap(JsonObject jsonObject) {
    WritableMap map = new WritableNativeMap();

    Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
    for (Map.Entry<String, JsonElement> entry : entrySet) {
      String key = entry.getKey();
      JsonElement val = entry.getValue();
      if (val.isJsonObject()) {
        map.putMap(key, convertJsonToMap(val.getAsJsonObject()));
      } else if (val.isJsonArray()) {
        map.putArray(key, convertJsonToArray(val.getAsJsonArray()));
      } else if (val.isJsonPrimitive()) {
        JsonPrimitive primitive = val.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
          map.putBoolean(key, primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
          map.putDouble(key, primitive.getAsNumber().doubleValue());
        } else if (primitive.isString()) {
          map.putString(key, primitive.getAsString());
        }
      }
    }

    return map;
  }

  // Array counterpart of convertJsonToMap with the same rules: nested values recurse, numbers
  // become doubles and JSON nulls are skipped. A null element therefore shortens the array and
  // shifts later indexes, so [1, null, 2] becomes [1.0, 2.0].
  public static WritableArray convertJsonToArray(JsonArray jsonArray) {
    WritableArray array = new WritableNativeArray();

    for (JsonElement val : jsonArray) {
      if (val.isJsonObject()) {
        array.pushMap(convertJsonToMap(val.getAsJsonObject()));
      } else if (val.isJsonArray()) {
        array.pushArray(convertJsonToArray(val.getAsJsonArray()));
      } else if (val.isJsonPrimitive()) {
        JsonPrimitive primitive = val.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
          array.pushBoolean(primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
          array.pushDouble(primitive.getAsNumber().doubleValue());
        } else if (primitive.isString()) {
          array.pushString(primitive.getAsString());
        }
      }
    }

    return array;
  }

  // Walks the bridge map key by key into a HashMap, so key order is not kept. Null entries are
  // stored as real null values, unlike convertJsonToMap which drops them, and nested maps and
  // arrays recurse through this method and recursivelyDeconstructReadableArray.
  public static Map<String, Object> recursivelyDeconstructReadableMap(ReadableMap readableMap) {
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    Map<String, Object> deconstructedMap = new HashMap<>();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType type = readableMap.getType(key);
      switch (type) {
        case Null:
          deconstructedMap.put(key, null);
          break;
        case Boolean:
          deconstructedMap.put(key, readableMap.getBoolean(key));
          break;
        // Every number is stored as a Double, so 5 comes back as 5.0 and callers must narrow it
        // themselves.
        case Number:
          // Can be int or double.
          deconstructedMap.put(key, readableMap.getDouble(key));
          break;
        case String:
          deconstructedMap.put(key, readableMap.getString(key));
          break;
        case Map:
          deconstructedMap.put(key, recursivelyDeconstructReadableMap(readableMap.getMap(key)));
          break;
        case Array:
          deconstructedMap.put(key, recursivelyDeconstructReadableArray(readableMap.getArray(key)));
          break;
        default:
          // Reached only for a ReadableType the switch does not list; the exception aborts the
          // whole conversion, not just this key.
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }
    return deconstructedMap;
  }

  // Because i always equals the list's current size, add(i, ...) appends, keeping the input order.
  // Nulls are kept in place, so indexes match the input.
  public static List<Object> recursivelyDeconstructReadableArray(ReadableArray readableArray) {
    List<Object> deconstructedList = new ArrayList<>(readableArray.size());
    for (int i = 0; i < readableArray.size(); i++) {
      ReadableType indexType = readableArray.getType(i);
      switch (indexType) {
        case Null:
          deconstructedList.add(i, null);
          break;
        case Boolean:
          deconstructedList.add(i, readableArray.getBoolean(i));
          break;
        case Number:
          deconstructedList.add(i, readableArray.getDouble(i));
          break;
        case String:
          deconstructedList.add(i, readableArray.getString(i));
          break;
        case Map:
          deconstructedList.add(i, recursivelyDeconstructReadableMap(readableArray.getMap(i)));
          break;
        case Array:
          deconstructedList.add(i, recursivelyDeconstructReadableArray(readableArray.getArray(i)));
          break;
        default:
          throw new IllegalArgumentException("Could not convert object at index " + i + ".");
      }
    }
    return deconstructedList;
  }

  // Groups the attribute descriptors in the array under key by their k value, so two entries with
  // k "finish" and values "matte" and "gloss" yield one SearchFilter holding both attributes. Each
  // entry must carry k, v, kt and vt strings. The result is a view of a HashMap, so filter order
  // does not follow input order.
  public static Collection<SearchFilter> parseSearchFilters(ReadableMap inputMap, String key) {
    ReadableArray serverSideFilterDetails = inputMap.getArray(key);
    Map<String, SearchFilter> attributeMap = new HashMap<>();
    for (int i = 0; i < serverSideFilterDetails.size(); i++) {
      ReadableMap filterDescMap = serverSideFilterDetails.getMap(i);
      String k = filterDescMap.getString("k");
      String v = filterDescMap.getString("v");
      String vt = filterDescMap.getString("vt");
      String kt = filterDescMap.getString("kt");
      ProductAttributeIMPL productAttribute = new ProductAttributeIMPL(k, v, kt, vt);
      SearchFilter filter = attributeMap.get(k);
      if (filter == null) {
        filter = new SearchFilter(k);
        attributeMap.put(k, filter);
      }
      filter.add(productAttribute);
    }
    return attributeMap.values();
  }

  public static WritableMap convert(LabColor labColor) {
    WritableMap map = Arguments.createMap();
    map.putDouble("L", labColor.getL());
    map.putDouble("a", labColor.getA());
    map.putDouble("b", labColor.getB());
    map.putString("illuminant", labColor.getIlluminant().toString());
    map.putString("observer", labColor.getObserverAngle().toString());
    return map;
  }

  // Goes through a Gson tree so nested maps, lists and objects that Gson can serialize become
  // bridge values. A null input turns into a JSON null, which getAsJsonObject rejects.
  public static WritableMap convert(Map<String, Object> inputMap) {
    JsonObject jo = new Gson().toJsonTree(inputMap).getAsJsonObject();
    return convertJsonToMap(jo);
  }

  // Uses the same k, v, kt and vt keys that parseSearchFilters reads, so an attribute sent to
  // JavaScript can come back as a filter descriptor unchanged.
  public static WritableMap convert(ProductAttribute productAttribute) {
    WritableMap map = Arguments.createMap();
    map.putString("k", productAttribute.getKey());
    map.putString("v", productAttribute.getValue());
    map.putString("kt", productAttribute.getTranslatedKey());
    map.putString("vt", productAttribute.getTranslatedValue());
    return map;
  }

  // Returns null when no controller is registered for the device, when its type is not in
  // whitelist, or when the type matches none of the four listed models. The address, serial and
  // name are written before those checks, so the partly filled map is dropped in the null cases.
  // Each model gets its own deviceModel string, the controller's RSSI and a fixed service UUID
  // string.
  public static WritableMap convert(ConnectionManager connectionManager, BluetoothDevice bluetoothDevice, Set<Integer> whitelist) {
    WritableMap map = Arguments.createMap();
    map.putString("peripheral_id", bluetoothDevice.getAddress());
    map.putString("serial", VariableUtil.parseSerial(bluetoothDevice));
    map.putString("name", bluetoothDevice.getName());
    BlueGeckoController controller = connectionManager.getBluetoothLEService().getBleDevice(bluetoothDevice);
    if (controller == null) return null;
    if (!whitelist.contains(controller.getDeviceType())) return null;
    switch (controller.getDeviceType()) {
      case BlueGeckoController.Devices.COLOR_MUSE:
        map.putString("deviceModel", "muse");
        map.putInt("rssi", controller.getRssiStrength());
        map.putString("serviceUUID", "26db67ab-fc40-420a-b080-2ce709bfb7d0");
        return map;
      case BlueGeckoController.Devices.COLOR_MUSE_PRO:
        map.putString("deviceModel", "color_muse_pro");
        map.putInt("rssi", controller.getRssiStrength());
        map.putString("serviceUUID", "ff5b4221-2321-4edc-8946-d53d1fc684e5");
        return map;
      case BlueGeckoController.Devices.SPECTRO:
        map.putString("deviceModel", "spectro");
        map.putInt("rssi", controller.getRssiStrength());
        map.putString("serviceUUID", "89504ca4-c879-446f-a10e-f6c2da131d41");
        return map;
      case BlueGeckoController.Devices.SPECTRO_PRINT:
        map.putString("deviceModel", "spectro_print");
        map.putInt("rssi", controller.getRssiStrength());
        map.putString("serviceUUID", "74b995d7-5817-422d-aa37-fd298cc13197");
        return map;
      default:
        return null;
    }
  }


  // Flattens both lists of filters into plain attribute arrays, so grouping by filter is lost. A
  // filter with three attributes contributes three entries, and an empty set yields two empty
  // arrays.
  public static WritableMap convert(SearchFilterSet searchFilterSet) {
    WritableMap map = Arguments.createMap();
    WritableArray selectedFilters = Arguments.createArray();
    for (SearchFilter searchFilter : searchFilterSet.getSelectedFilters()) {
      for (ProductAttribute attribute : searchFilter.getAttributes()) {
        WritableMap a = convert(attribute);
        selectedFilters.pushMap(a);
      }
    }
    map.putArray("selectedFilters",selectedFilters);
    
    WritableArray availableFilters = Arguments.createArray();
    for (SearchFilter searchFilter : searchFilterSet.getAvailableFilters()) {
      for (ProductAttribute attribute : searchFilter.getAttributes()) {
        WritableMap a = convert(attribute);
        availableFilters.pushMap(a);
      }
    }
    map.putArray("availableFilters",availableFilters);
    
    return map;
  }

  // Builds the ProductSearch off the calling thread, so any exception from a missing or mistyped
  // key completes the returned future exceptionally instead of reaching the caller.
  // color_search_opts and search_type are read without a hasKey check, so the options map must
  // contain both; the other keys are optional.
  public static CompletableFuture<ProductSearch> parseSearchParams(ReadableMap opts) {
    return CompletableFuture.supplyAsync(() -> {
      ProductSearch search = new ProductSearch();
      if (opts.hasKey("limit")) search.setLimit(opts.getInt("limit"));
      if (opts.hasKey("skip")) search.setSkip(opts.getInt("skip"));
      if (opts.hasKey("color_term")) {
        ReadableMap colorTerm = opts.getMap("color_term");
        search.setColorSearchTerm(new ColorSearch(colorTerm));
      }
      ReadableMap colorSearchOpts = opts.getMap("color_search_opts");
      if (colorSearchOpts.hasKey("illuminant")) {
        String illuminant = colorSearchOpts.getString("illuminant");
        search.setTargetIlluminant(Illuminants.fromString(illuminant));
      }
      if (colorSearchOpts.hasKey("observer")) {
        String observer = colorSearchOpts.getString("observer");
        search.setTargetObserver(Observer.fromString(observer));
      }
      if (colorSearchOpts.hasKey("batch_restriction")) {
        String batch = colorSearchOpts.getString("batch_restriction");
        search.setTargetBatch(batch);
      }
      if (colorSearchOpts.hasKey("delta_e")) {
        String deltaE = colorSearchOpts.getString("delta_e");
        // An unrecognised delta_e string matches no case and leaves the search's current delta
        // type untouched.
        switch (deltaE) {
          case "de_1976":
            search.setColorDeltaType(ColorDelta.Types.DeltaE_1976);
            break;
          case "de_2000":
            search.setColorDeltaType(ColorDelta.Types.DeltaE2000);
            break;
          case "de_cmc_11":
            search.setColorDeltaType(ColorDelta.Types.DeltaCMC_1_1);
            break;
          case "de_cmc_21":
            search.setColorDeltaType(ColorDelta.Types.DeltaCMC_2_1);
            break;
          case "de_94_gfx":
            search.setColorDeltaType(ColorDelta.Types.Delta_1994_GraphicArts);
            break;
          case "de_94_textiles":
            search.setColorDeltaType(ColorDelta.Types.DeltaE_1994_Textiles);
            break;
        }
      }
      if (colorSearchOpts.hasKey("max_delta_e")) {
        search.setMaximumAcceptableDeltaE(colorSearchOpts.getDouble("max_delta_e"));
      }
      if (opts.hasKey("text_term")) {
        String textTerm = opts.getString("text_term");
        search.setSearchTerm(textTerm);
      }
      if (opts.hasKey("filter_descriptors")) {
        search.setSearchFilters(parseSearchFilters(opts, "filter_descriptors"));
      }
      // Compared case-insensitively, so "Inspirations" also counts.
      String searchType = opts.getString("search_type");
      boolean isInspiration = searchType.equalsIgnoreCase("inspirations");

      // Inspiration searches prefer online by default and the others prefer offline. An
      // online_mode of online or offline overrides that, and any other value keeps the default.
      // For example, search_type "products" with no online_mode gives preferOnline false.
      boolean preferOnline = isInspiration;
      if (opts.hasKey("online_mode")) {
        String onlineMode = opts.getString("online_mode");
        switch (onlineMode) {
          case "online":
            preferOnline = true;
            break;
          case "offline":
            preferOnline = false;
            break;
        }
      }
      search.isInspirationSearch(isInspiration);
      search.preferOnline(preferOnline);

      if (opts.hasKey("sort_descriptors")) {
        // The LinkedHashMap keeps the descriptors' order as the sort priority. Keys not in
        // ProductSearch.allSortKeys() are dropped silently, and a repeated key keeps its first
        // position but takes the later ascending flag.
        LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();
        ReadableArray sortDescriptors = opts.getArray("sort_descriptors");
        List<String> supportedKeys = Arrays.asList(ProductSearch.allSortKeys());
        for (int i = 0; i < sortDescriptors.size(); i++) {
          ReadableMap sortDescriptor = sortDescriptors.getMap(i);
          if (supportedKeys.contains(sortDescriptor.getString("sort_key"))) {
            sortOrder.put(sortDescriptor.getString("sort_key"), sortDescriptor.getBoolean("sort_ascending"));
          }
        }
        search.setSortOrder(sortOrder);
      }
      return search;
    });
  }

  // Encodes the curve as its first wavelength, one step and the intensity list, so it assumes
  // evenly spaced points and needs at least two of them. Points at 400, 410 and 420 give start 400
  // and step 10.
  public static WritableMap convert(SpectralProductColor curve) {
    WritableMap map = Arguments.createMap();
    SpectralCurve spectrumCurve = curve.getSpectralCurve();

    map.putInt("start", spectrumCurve.get(0).getWavelength());
    map.putInt("step", spectrumCurve.get(1).getWavelength() - spectrumCurve.get(0).getWavelength());
    WritableArray curveArray = Arguments.createArray();
    
    for (SpectralPoint spectralPoint : spectrumCurve) {
      curveArray.pushDouble(spectralPoint.getIntensity());
    }
    
    map.putArray("curve", curveArray);
    return map;
  }

  // Goes through the scan's own map form and the Gson-based convert(Map), so the result is a
  // WritableMap despite the Object return type.
  public static Object convertSpectralScan(ColorScan scan) {
    Map<String, Object> scanMap = scan.toMap();
    return convert(scanMap);
  }

  // The numeric code is sent as a string, and a null or empty message becomes the fixed
  // placeholder so JavaScript always gets text. Two exception kinds add a data map; if one object
  // matched both checks, the second data map would replace the first.
  public static WritableMap convert(VariableException exception) {
    WritableMap map = Arguments.createMap();
    map.putString("code", String.valueOf(exception.getCode()));
    String message = exception.getMessage();
    boolean messageIsNullOrEmpty = TextUtils.isEmpty(message);
    map.putString("message", messageIsNullOrEmpty ? "no-message-present" : message);

    if (exception instanceof BluetoothDiscoveryException) {
      BluetoothDiscoveryException bdExcpetion = (BluetoothDiscoveryException) exception;
      WritableMap scanErrorData = Arguments.createMap();
      scanErrorData.putInt("android_error_code", bdExcpetion.getScanError());
      map.putMap("data", scanErrorData);
    }
    if (exception instanceof ZeroColorimetersDiscoveredException) {
      ZeroColorimetersDiscoveredException disocveryError = (ZeroColorimetersDiscoveredException) exception;
      WritableMap bluetoothErrorData = Arguments.createMap();
      bluetoothErrorData.putBoolean("did_user_cancel", disocveryError.didUserCancelCompanionDevice());
      map.putMap("data", bluetoothErrorData);
    }
    return map;
  }

}
