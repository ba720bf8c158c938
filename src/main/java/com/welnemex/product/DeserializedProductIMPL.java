/*
 * Builds an in-memory product from a Gson JSON object and turns it back into a map. The
 * constructor reads identity, attributes and filters, sort values, colors with their per-batch
 * measurements, and images in one pass, and every getter reads only the fields it filled. Colors
 * sit in one flat list: for each colors entry, the entry's own color comes first, then its
 * spectrum_labs fallback colors, then its plain Lab colors, while spectra go to a separate list.
 * toMap writes back the keys the constructor reads and hands the colors to JSONSerializer.
 */
package com.welnemex.product;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.OfflineBatchedLabColor;
import com.welnemex.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeserializedProductIMPL implements Product {

  /**
   * Each entry is one imgs object member stored as "key|value"; getImages and toMap split it
   * again.
   */
  private final List<String> images = new ArrayList<>();
  private final List<OfflineBatchedLabColor> colors = new ArrayList<>();
  private final List<SpectralProductColor> spectralColors = new ArrayList<>();
  private final List<LocalProductAttribute> attributes;
  private final List<LocalProductAttribute> filters;
  private final String hex;
  private final String uuid;
  private String name;
  private int brightness;
  private int saturation;
  private int hue;
  private String code;
  private double vendorOrder;

  DeserializedProductIMPL(final JsonObject object) {

    // uuid and hex are required; a missing one makes get return null and getAsString fail.
    this.uuid = object.get("uuid").getAsString();
    this.hex = object.get("hex").getAsString();

    this.filters = new ArrayList<>();
    if (object.has("filters")) {
      for (final JsonElement filter : object.getAsJsonArray("filters")) {

        // Filters and attributes share one type, told apart by the flag passed here, which toMap
        // uses to put them back under their own keys.
        this.filters.add(new LocalProductAttribute(filter, true));
      }
    }

    this.attributes = new ArrayList<>();
    if (object.has("product_attributes")) {
      for (final JsonElement attribute : object.getAsJsonArray("product_attributes")) {

        this.attributes.add(new LocalProductAttribute(attribute, false));
      }
    }

    // The sorts object must be present, but each key in it is optional; a missing key leaves 0 or
    // null.
    final JsonObject sorts = object.getAsJsonObject("sorts");
    if (sorts.has("hue")) {
      this.hue = sorts.get("hue").getAsInt();
    }
    if (sorts.has("saturation")) {
      this.saturation = sorts.get("saturation").getAsInt();
    }
    if (sorts.has("brightness")) {
      this.brightness = sorts.get("brightness").getAsInt();
    }
    if (sorts.has("name")) {
      this.name = sorts.get("name").getAsString();
    }
    if (sorts.has("code")) {
      this.code = sorts.get("code").getAsString();
    }
    if (sorts.has("vendor_order")) {
      this.vendorOrder = sorts.get("vendor_order").getAsDouble();
    }

    // index counts colors entries, not list items, so every color derived from one entry shares
    // it; e.g. the second entry's own, spectral and Lab colors all get index 1.
    int index = 0;
    if (object.has("colors")) {
      for (final JsonElement entry : object.getAsJsonArray("colors")) {

        final JsonObject adjustedRGBC = entry.getAsJsonObject();
        final OfflineBatchedLabColor adjusted = new OfflineBatchedLabColor(this.uuid, index,
          adjustedRGBC);
        // One list per entry, given to the entry color and to each batch color below so they all
        // share that entry's batch colors; the entry color itself is never added to it.
        final List<OfflineBatchedLabColor> myOwnColorsList = new ArrayList<>();
        adjusted.UNSAFE_setCachedBatchedLabColors(myOwnColorsList);
        this.colors.add(adjusted);

        if (adjustedRGBC.has("mcs")) {

          final JsonArray mcs = adjustedRGBC.getAsJsonArray("mcs");

          for (final JsonElement mc : mcs) {
            final JsonObject batch = mc.getAsJsonObject();

            // A batch with spectrum goes to spectralColors; OfflineSpectralColor also reads its
            // spectrum_labs, so such a batch needs both.
            if (batch.has("spectrum")) {
              this.spectralColors.add(new OfflineSpectralColor(this.uuid, index, batch));
            }
          }

          // spectrum fallbacks
          for (final JsonElement mc : mcs) {

            final JsonObject batch = mc.getAsJsonObject();
            // Each spectrum_labs element becomes its own color and needs the batch's batch and
            // model strings; a batch holding both spectrum and spectrum_labs is counted here as
            // well as above.
            if (batch.has("spectrum_labs") && !batch.has("spectrums")) {

              for (final JsonElement spec : batch.getAsJsonArray("spectrum_labs")) {

                final OfflineBatchedLabColor batchedLabColor = OfflineBatchedLabColor
                  .fromSpectrumLab(this.uuid, index, batch.get("batch").getAsString(),
                    batch.get("model").getAsString(), spec.getAsJsonObject());
                batchedLabColor.UNSAFE_setCachedBatchedLabColors(myOwnColorsList);
                myOwnColorsList.add(batchedLabColor);
                this.colors.add(batchedLabColor);
              }
            }
          }

          // labs
          for (final JsonElement mc : mcs) {

            final JsonObject batch = mc.getAsJsonObject();
            // A batch with neither key becomes one Lab color built from the entry object and the
            // batch object. Example: mcs holding a plain batch and then a spectrum_labs batch with
            // two labs adds, after the entry color, the two fallback colors and then the plain
            // one.
            if (!batch.has("spectrum_labs") && !batch.has("spectrum")) {

              final OfflineBatchedLabColor batchedLabColor = new OfflineBatchedLabColor(this.uuid,
                index, adjustedRGBC, mc.getAsJsonObject());
              batchedLabColor.UNSAFE_setCachedBatchedLabColors(myOwnColorsList);
              myOwnColorsList.add(batchedLabColor);
              this.colors.add(batchedLabColor);
            }
          }
        }
        index++;
      }
    }

    // imgs is skipped unless it is an array; an object in it with several members yields one image
    // per member.
    if (object.has("imgs") && object.get("imgs").isJsonArray()) {

      for (final JsonElement img : object.getAsJsonArray("imgs")) {

        final JsonObject obj = img.getAsJsonObject();
        for (final String key : obj.keySet()) {

          final String val = obj.get(key).getAsString();
          this.images.add(key + "|" + val);
        }
      }
    }
  }

  DeserializedProductIMPL(final String json) {

    this(new Gson().fromJson(json, JsonObject.class));
  }

  @Override
  public List<String> getImages() {

    final List<String> mapped = new ArrayList<>();
    for (final String img : this.images) {

      // Returns a new list of the text after the first '|'; e.g. "thumb|a.png" gives "a.png".
      mapped.add(img.substring(img.indexOf('|') + 1));
    }
    return mapped;
  }

  @Override
  public String getUUID() {

    return this.uuid;
  }

  @Override
  public <T extends SpectralProductColor> List<T> getSpectralColors() {

    // Hands out the internal list itself, not a copy, unchecked-cast to the caller's type.
    return (List<T>) this.spectralColors;
  }

  @Override
  public <T extends ProductAttribute> List<T> getAttributes() {

    // A new list on each call: product attributes first, then filters.
    final List<ProductAttribute> results = new ArrayList<>(this.attributes);
    results.addAll(this.filters);
    return (List<T>) results;
  }

  @Override
  public <T extends ProductColor> List<T> getProductColors() {

    final List<OfflineBatchedLabColor> results = new ArrayList<>();
    for (final OfflineBatchedLabColor color : this.colors) {

      // Only colors whose batch is "adjusted" are kept; getBatch must not return null for any
      // stored color.
      if (color.getBatch().equals("adjusted")) {
        results.add(color);
      }
    }
    return (List<T>) results;
  }

  @Override
  public int toColor() {

    // hex must be a form Color.parseColor accepts, such as "#RRGGBB", or it throws
    // IllegalArgumentException.
    return Color.parseColor(this.toHex());
  }

  @Override
  public Map<String, Object> toMap() {

    final Map<String, Object> map = new HashMap<>();

    final List<Map<String, Object>> filters = new ArrayList<>();
    final List<Map<String, Object>> attributes = new ArrayList<>();
    final List<Map<String, Object>> imgs = new ArrayList<>();

    map.put("uuid", this.uuid);
    map.put("hex", this.hex);
    map.put("colors", JSONSerializer.buildCompositions(this));
    map.put("product_attributes", attributes);
    map.put("filters", filters);

    // Attributes are split again by their filter flag, so each lands under the key it was read
    // from.
    for (final ProductAttribute attribute : this.getAttributes()) {

      if (attribute.isFilterAttribute()) {
        filters.add(attribute.toMap());
      } else {
        attributes.add(attribute.toMap());
      }
    }

    // Every sort key is written, so values missing on input come out as 0 or null.
    final JsonObject sorts = new JsonObject();
    sorts.addProperty("vendor_order", this.vendorOrder);
    sorts.addProperty("hue", this.hue);
    sorts.addProperty("saturation", this.saturation);
    sorts.addProperty("brightness", this.brightness);
    sorts.addProperty("name", this.name);
    sorts.addProperty("code", this.code);
    map.put("sorts", sorts);

    map.put("imgs", imgs);
    for (final String img : this.images) {

      // Rebuilds each image as a one-member map, e.g. "thumb|a.png" becomes {thumb=a.png}.
      final String[] split = img.split("\\|");
      final Map<String, Object> imgMap = new HashMap<>();
      imgMap.put(split[0], split[1]);
      imgs.add(imgMap);
    }
    return map;
  }

  @Override
  public <T extends ProductColor> List<T> internalProductColors() {

    // A copy of every stored color, entry and batch colors alike, in constructor order.
    return (List<T>) new ArrayList<>(this.colors);
  }

  @Override
  public String toHex() {

    return this.hex;
  }
}
