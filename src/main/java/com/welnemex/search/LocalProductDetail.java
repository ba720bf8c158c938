/*
 * A Realm object holding one product of the offline catalogue and answering the Product interface
 * from its stored lists. Colour entries, attributes, filters and images are Realm lists reached
 * through the realmGet$/realmSet$ accessors, which Realm's proxy overrides for managed objects.
 * getProductColors keeps only entries whose batch is "adjusted", while internalProductColors
 * returns every entry. toMap rebuilds a JSON-like map, splitting the merged attributes again by
 * each attribute's own filter flag.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;
import com.welnemex.util.json.JSONSerializer;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_search_LocalProductDetailRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Realm-stored product of the downloaded catalogue: its colors (each color entry followed by its
 * measured batches), attributes, filters, images and sort values.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class LocalProductDetail extends RealmObject implements Product,
  com_welnemex_search_LocalProductDetailRealmProxyInterface {

  /**
   * As primary key, no two stored products can share a uuid, and the annotation rejects a null
   * value.
   */
  @PrimaryKey
  @Required
  String uuid;
  String hex;
  String name;
  String code;
  int hue;
  int brightness;
  int saturation;
  double vendorOrder;
  /**
   * The index lets queries that split inspiration products from the rest look the flag up instead
   * of scanning every row.
   */
  @Index
  boolean isInspiration;
  /**
   * Holds "adjusted" entries and per-batch entries in one list; the two colour getters differ only
   * in whether they filter on the batch name.
   */
  RealmList<OfflineBatchedLabColor> colors;
  RealmList<LocalProductAttribute> attributes;
  RealmList<LocalProductAttribute> filters;
  RealmList<LocalProductImage> images;

  public LocalProductDetail() {

    // For a managed object, Realm's proxy subclass attaches its Realm context here; a plain new
    // instance skips this step.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  List<LocalProductAttribute> internalProductFilters() {

    // Returns the Realm list itself, not a copy.
    return this.realmGet$filters();
  }

  @Override
  public String getUUID() {

    return this.realmGet$uuid();
  }

  /**
   * Spectral measurements are not part of the downloaded catalogue.
   */
  @Override
  public <T extends SpectralProductColor> List<T> getSpectralColors() {

    // A new empty list on every call.
    return new ArrayList<>();
  }

  /**
   * Attributes first, then filters.
   */
  @Override
  public <T extends ProductAttribute> List<T> getAttributes() {

    // Copying into a new ArrayList lets callers change the result without touching the stored
    // lists.
    final List<ProductAttribute> results = new ArrayList<>(this.realmGet$attributes());
    results.addAll(this.realmGet$filters());
    // The cast is unchecked; callers must ask for a type that both attribute lists actually hold.
    return (List<T>) results;
  }

  @Override
  public List<String> getImages() {

    final List<String> urls = new ArrayList<>();
    // Only URLs are returned, in stored order; the keys are kept only by toMap.
    for (final LocalProductImage image : this.realmGet$images()) {

      urls.add(image.realmGet$url());
    }
    return urls;
  }

  @Override
  public <T extends ProductColor> List<T> getProductColors() {

    final List<OfflineBatchedLabColor> results = new ArrayList<>();
    for (final OfflineBatchedLabColor color : this.realmGet$colors()) {

      // Putting the constant first means an entry with a null batch is skipped instead of
      // throwing.
      if ("adjusted".equals(color.getBatch())) {
        results.add(color);
      }
    }
    return (List<T>) results;
  }

  @Override
  public <T extends ProductColor> List<T> internalProductColors() {

    // A copy of every entry, including the per-batch ones that getProductColors leaves out.
    return (List<T>) new ArrayList<>(this.realmGet$colors());
  }

  @Override
  public Map<String, Object> toMap() {

    final Map<String, Object> map = new HashMap<>();
    final List<Map<String, Object>> attributes = new ArrayList<>();
    final List<Map<String, Object>> filters = new ArrayList<>();
    final List<Map<String, Object>> imgs = new ArrayList<>();
    map.put("uuid", this.realmGet$uuid());
    map.put("hex", this.realmGet$hex());
    // The colour section is built by JSONSerializer from this product, so its layout is defined
    // there.
    map.put("colors", JSONSerializer.buildCompositions(this));
    for (final ProductAttribute attribute : this.getAttributes()) {

      (attribute.isFilterAttribute() ? filters : attributes).add(attribute.toMap());
    }
    map.put("product_attributes", attributes);
    map.put("filters", filters);
    for (final LocalProductImage image : this.realmGet$images()) {

      final Map<String, Object> img = new HashMap<>();
      // Each image becomes a one-entry map from key to URL, so two images with the same key stay
      // as separate maps.
      img.put(image.realmGet$key(), image.realmGet$url());
      imgs.add(img);
    }
    map.put("imgs", imgs);
    return map;
  }

  @Override
  public int toColor() {

    // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB, and throws
    // IllegalArgumentException on a hex value it cannot parse.
    return Color.parseColor(this.toHex());
  }

  @Override
  public String toHex() {

    return this.realmGet$hex();
  }

  /**
   * The plain fields hold data only while the object is unmanaged; for managed objects Realm's
   * proxy overrides these accessors, which is why the methods above go through them instead of the
   * fields.
   */
  @Override
  public String realmGet$uuid() {
    return this.uuid;
  }

  @Override
  public void realmSet$uuid(String value) {
    this.uuid = value;
  }

  @Override
  public String realmGet$hex() {
    return this.hex;
  }

  @Override
  public void realmSet$hex(String value) {
    this.hex = value;
  }

  @Override
  public String realmGet$name() {
    return this.name;
  }

  @Override
  public void realmSet$name(String value) {
    this.name = value;
  }

  @Override
  public String realmGet$code() {
    return this.code;
  }

  @Override
  public void realmSet$code(String value) {
    this.code = value;
  }

  @Override
  public int realmGet$hue() {
    return this.hue;
  }

  @Override
  public void realmSet$hue(int value) {
    this.hue = value;
  }

  @Override
  public int realmGet$brightness() {
    return this.brightness;
  }

  @Override
  public void realmSet$brightness(int value) {
    this.brightness = value;
  }

  @Override
  public int realmGet$saturation() {
    return this.saturation;
  }

  @Override
  public void realmSet$saturation(int value) {
    this.saturation = value;
  }

  @Override
  public double realmGet$vendorOrder() {
    return this.vendorOrder;
  }

  @Override
  public void realmSet$vendorOrder(double value) {
    this.vendorOrder = value;
  }

  @Override
  public boolean realmGet$isInspiration() {
    return this.isInspiration;
  }

  @Override
  public void realmSet$isInspiration(boolean value) {
    this.isInspiration = value;
  }

  @Override
  public RealmList<OfflineBatchedLabColor> realmGet$colors() {
    return this.colors;
  }

  @Override
  public void realmSet$colors(RealmList<OfflineBatchedLabColor> value) {
    this.colors = value;
  }

  @Override
  public RealmList<LocalProductAttribute> realmGet$attributes() {
    return this.attributes;
  }

  @Override
  public void realmSet$attributes(RealmList<LocalProductAttribute> value) {
    this.attributes = value;
  }

  @Override
  public RealmList<LocalProductAttribute> realmGet$filters() {
    return this.filters;
  }

  @Override
  public void realmSet$filters(RealmList<LocalProductAttribute> value) {
    this.filters = value;
  }

  @Override
  public RealmList<LocalProductImage> realmGet$images() {
    // getImages and toMap loop over this list directly, so on an unmanaged instance it must be set
    // before either is called.
    return this.images;
  }

  @Override
  public void realmSet$images(RealmList<LocalProductImage> value) {
    this.images = value;
  }
}
