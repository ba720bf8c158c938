/*
 * Holds one key/value pair with translated text as a Realm object, used for both product
 * attributes and filters. Its identity is kvHash, built from key, value and filter flag by each
 * constructor that sets fields; hashCode and equals use only kvHash, so two attributes that differ
 * only in translated text are equal. The JSON constructor reads the same k, v, kt and vt keys that
 * toMap writes, and all reads and writes go through the realmGet$ and realmSet$ accessors.
 */
package com.welnemex.product;

import com.google.gson.JsonElement;
import com.welnemex.search.LocalProductDetail;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_product_LocalProductAttributeRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Map;

@RealmClass(name = "VRLMProductKV")
public class LocalProductAttribute extends RealmObject implements
  ProductAttribute, com_welnemex_product_LocalProductAttributeRealmProxyInterface {

  /**
   * Backlink filled by Realm from LocalProductDetail objects whose filters list holds this
   * attribute; the constructors set it to null.
   */
  @LinkingObjects("filters")
  RealmResults<LocalProductDetail> products;
  /**
   * E.g. key "finish", value "matte" as a filter gives "finish$$matte$$f"; the same pair as an
   * attribute gives "finish$$matte$$a", a separate row.
   */
  @PrimaryKey
  @Required
  private String kvHash;
  @Index
  @Required
  private String key;
  @Index
  @Required
  private String val;
  @Required
  private String keyTranslated;
  @Required
  private String valTranslated;
  private boolean isFilter;

  /**
   * Realm's no-argument constructor leaves kvHash unset, so hashCode and equals need it set before
   * use.
   */
  public LocalProductAttribute() {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    this.realmSet$products(null);
  }

  /**
   * Copies the strings and flag through the other object's getters and rebuilds kvHash from them
   * instead of copying it.
   */
  public LocalProductAttribute(final LocalProductAttribute other) {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    this.realmSet$products(null);
    this.realmSet$val(other.getValue());
    this.realmSet$key(other.getKey());
    this.realmSet$valTranslated(other.getTranslatedValue());
    this.realmSet$keyTranslated(other.getTranslatedKey());
    this.realmSet$isFilter(other.isFilterAttribute());
    this.realmSet$kvHash(String
      .format("%s$$%s$$%s", this.realmGet$key(), this.realmGet$val(), this.realmGet$isFilter() ? "f" : "a"));
  }

  public LocalProductAttribute(final JsonElement attribute, final boolean isFilter) {
    // All of k, v, kt and vt must be present; a missing one makes get return null and getAsString
    // fail.
    this(attribute.getAsJsonObject().get("k").getAsString(),
      attribute.getAsJsonObject().get("v").getAsString(),
      attribute.getAsJsonObject().get("kt").getAsString(),
      attribute.getAsJsonObject().get("vt").getAsString(), isFilter);
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public LocalProductAttribute(final String key, final String val,
                               final String keyTranslated, final String valTranslated,
                               final boolean isFilter) {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    this.realmSet$products(null);
    this.realmSet$key(key);
    this.realmSet$val(val);
    this.realmSet$keyTranslated(keyTranslated);
    this.realmSet$valTranslated(valTranslated);
    this.realmSet$isFilter(isFilter);
    this.realmSet$kvHash(String
      .format("%s$$%s$$%s", key, val, isFilter ? "f" : "a"));
  }

  @Override
  public int hashCode() {
    return this.realmGet$kvHash().hashCode();
  }

  @Override
  public boolean equals(final Object other) {

    return other instanceof LocalProductAttribute
      && ((LocalProductAttribute) other).realmGet$kvHash().equals(this.realmGet$kvHash());
  }

  @Override
  public String getKey() {

    return this.realmGet$key();
  }

  @Override
  public String getValue() {

    return this.realmGet$val();
  }

  @Override
  public String getTranslatedKey() {

    return this.realmGet$keyTranslated();
  }

  @Override
  public String getTranslatedValue() {

    return this.realmGet$valTranslated();
  }

  @Override
  public boolean isFilterAttribute() {

    return this.realmGet$isFilter();
  }

  @Override
  public Map<String, Object> toMap() {

    // Omits the filter flag; callers keep filters and attributes apart by list instead.
    final Map<String, Object> map = new HashMap<>();
    map.put("k", this.realmGet$key());
    map.put("v", this.realmGet$val());
    map.put("vt", this.realmGet$valTranslated());
    map.put("kt", this.realmGet$keyTranslated());
    return map;
  }

  @Override
  public boolean realmGet$isFilter() {
    return this.isFilter;
  }

  @Override
  public String realmGet$key() {
    return this.key;
  }

  @Override
  public String realmGet$keyTranslated() {
    return this.keyTranslated;
  }

  @Override
  public String realmGet$kvHash() {
    return this.kvHash;
  }

  @Override
  public RealmResults<LocalProductDetail> realmGet$products() {
    return this.products;
  }

  @Override
  public String realmGet$val() {
    return this.val;
  }

  @Override
  public String realmGet$valTranslated() {
    return this.valTranslated;
  }

  @Override
  public void realmSet$isFilter(boolean isFilter) {
    this.isFilter = isFilter;
  }

  @Override
  public void realmSet$key(String key) {
    this.key = key;
  }

  @Override
  public void realmSet$keyTranslated(String keyTranslated) {
    this.keyTranslated = keyTranslated;
  }

  @Override
  public void realmSet$kvHash(String kvHash) {
    this.kvHash = kvHash;
  }

  public void realmSet$products(RealmResults<LocalProductDetail> products) {
    this.products = products;
  }

  @Override
  public void realmSet$val(String val) {
    this.val = val;
  }

  @Override
  public void realmSet$valTranslated(String valTranslated) {
    this.valTranslated = valTranslated;
  }
}
