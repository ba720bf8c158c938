/*
 * Each row is one Lab reading of a product's colour entry, keyed by product UUID and entry
 * position; the batch "adjusted" marks the entry's own colour and any other batch a measurement of
 * it. Both public JSON constructors and fromSpectrumLab go through the private constructor, which
 * fills the key columns and the Lab. getBatchedLabColors finds the sibling rows of the same entry,
 * from a list set by UNSAFE_setCachedBatchedLabColors or else from the first linked product. The
 * Lab operations rebuild a Lab from the stored floats and delegate to it.
 */
package com.welnemex.search;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductColor;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.com_welnemex_search_OfflineBatchedLabColorRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Realm-stored Lab of one color entry of a product: the "adjusted" color itself, or the color as
 * one measured batch reads it. The d50 columns hold the Lab under the stored illuminant and
 * observer, which default to D50 and the two degree observer.
 */
@RealmClass(name = "VRLMBatchedLab")
public class OfflineBatchedLabColor extends RealmObject implements ProductColor, BatchedLabColor,
  com_welnemex_search_OfflineBatchedLabColorRealmProxyInterface {

  /**
   * Backlink from LocalProductDetail's "colors" list. On an instance not read from Realm the field
   * stays null, which getBatchedLabColors checks before use.
   */
  @LinkingObjects("colors")
  RealmResults<LocalProductDetail> products;
  /**
   * Together with the position, this names the colour entry that a row belongs to.
   */
  @Index
  String owningProductUUID;
  @Index
  int owningCompositionDetailPosition;
  /**
   * Either "adjusted" or the batch name from the measured JSON; getBatchedLabColors uses it to
   * tell the entry's colour from its measurements.
   */
  @Index
  String batch;
  /**
   * The entry's share as read from "comp", or 0 when the JSON has none.
   */
  float comp;
  /**
   * The Lab doubles are stored as floats, so some precision is lost on the way in.
   */
  float d50L;
  float d50A;
  float d50B;
  /**
   * Null when the source JSON has no hex, and then toHex falls back to the Lab.
   */
  String hex;
  String name;
  String model;
  /**
   * Holds the enum constant's name; getIlluminant and getObserverAngle turn it back with valueOf,
   * so an unknown name throws IllegalArgumentException and null throws NullPointerException.
   */
  String illuminant;
  String observer;

  /**
   * The colors of the same entry, for instances built from JSON; Realm rows reach them through
   * their product instead.
   */
  @Ignore
  private List<OfflineBatchedLabColor> cachedBatchedLabColors;

  /**
   * The no-argument constructor Realm uses; the private constructor calls it and then overwrites
   * both defaults with the Lab's own illuminant and observer.
   */
  public OfflineBatchedLabColor() {

    // A Realm proxy gets its object context before the setters below run on it.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    this.realmSet$illuminant(Illuminants.D50.name());
    this.realmSet$observer(Observer.TWO_DEGREE.name());
  }

  /**
   * The adjusted color of a "colors" entry: {comp, hex, name, lab}.
   */
  public OfflineBatchedLabColor(final String owningProductUUID, final int position, final JsonObject color) {

    // "model" is optional here but "hex" is not: Gson's get returns null for a missing member, so
    // getAsString throws.
    this(owningProductUUID, position, "adjusted", color.has("model") ? color.get("model").getAsString() : null, new Lab(color));
    this.realmSet$hex(color.get("hex").getAsString());
    this.setEntry(color);
  }

  /**
   * One plain Lab measurement ({batch, model, lab}) of a "colors" entry.
   */
  public OfflineBatchedLabColor(final String owningProductUUID, final int position, final JsonObject color,
                                final JsonObject measured) {

    // Here "batch" is required and "hex" optional, while name and comp still come from the parent
    // entry rather than from the measurement.
    this(owningProductUUID, position, measured.get("batch").getAsString(),
      measured.has("model") ? measured.get("model").getAsString() : null, new Lab(measured));
    this.realmSet$hex(measured.has("hex") ? measured.get("hex").getAsString() : null);
    this.setEntry(color);
  }

  private OfflineBatchedLabColor(final String owningProductUUID, final int position, final String batch,
                                 final String model, final Lab lab) {

    // Sets the default illuminant and observer first; the two setters at the end then replace them
    // with the Lab's.
    this();
    this.realmSet$owningProductUUID(owningProductUUID);
    this.realmSet$owningCompositionDetailPosition(position);
    this.realmSet$batch(batch);
    this.realmSet$model(model);
    this.realmSet$d50L((float) lab.getL());
    this.realmSet$d50A((float) lab.getA());
    this.realmSet$d50B((float) lab.getB());
    this.realmSet$illuminant(lab.getIlluminant().name());
    this.realmSet$observer(lab.getObserverAngle().name());
  }

  /**
   * One entry of a measured batch's "spectrum_labs": {L, a, b, illuminant, observer}.
   */
  public static OfflineBatchedLabColor fromSpectrumLab(final String owningProductUUID, final int position,
                                                       final String batch, final String model,
                                                       final JsonObject spectrumLab) {

    // setEntry is not called, so such rows keep a null name, a comp of 0 and a null hex.
    return new OfflineBatchedLabColor(owningProductUUID, position, batch, model, new Lab(spectrumLab));
  }

  private void setEntry(final JsonObject color) {

    this.realmSet$name(color.has("name") ? color.get("name").getAsString() : null);
    this.realmSet$comp(color.has("comp") ? color.get("comp").getAsFloat() : 0);
  }

  /**
   * The list should hold the rows of the same product; once it is set, getBatchedLabColors no
   * longer reads the linked products.
   */
  public void UNSAFE_setCachedBatchedLabColors(final List<OfflineBatchedLabColor> colors) {

    this.cachedBatchedLabColors = colors;
  }

  @Override
  public double getPercentageMakeup() {

    return this.realmGet$comp();
  }

  @Override
  public int getIndex() {

    return this.realmGet$owningCompositionDetailPosition();
  }

  @Override
  public LabColor toLabColor() {

    return new Lab(this.realmGet$d50L(), this.realmGet$d50A(), this.realmGet$d50B(), this.getIlluminant(),
      this.getObserverAngle());
  }

  @Override
  public String getName() {

    return this.realmGet$name();
  }

  @Override
  public String getBatch() {

    return this.realmGet$batch();
  }

  @Override
  public String getModel() {

    return this.realmGet$model();
  }

  @Override
  public LabColor getAdjustedLabColor() {

    return this.toLabColor();
  }

  /**
   * The measured batch colors of the same entry under that illuminant and observer.
   */
  @Override
  public <T extends BatchedLabColor> List<T> getBatchedLabColors(final Illuminants illuminant, final Observer angle) {

    // Example: an entry at position 2 has rows "adjusted", "B1" under D50 and "B1" under another
    // illuminant. Asking for D50 returns only the "B1" D50 row, because the adjusted row and the
    // other illuminant's row are filtered out.
    List<OfflineBatchedLabColor> colors = this.cachedBatchedLabColors;
    if (colors == null) {
      // A product's colors list holds every entry's rows, which is why the filter below also
      // compares positions. A row that no product links to yields an empty list.
      colors = this.products == null || this.products.isEmpty() ? new ArrayList<>() : this.products.get(0).realmGet$colors();
    }
    // Illuminants and Observer are enums, so == compares the constants. The cast to List<T> is
    // unchecked; callers get OfflineBatchedLabColor elements.
    return (List<T>) colors.stream().filter(color -> color.getIndex() == this.getIndex()
      && !"adjusted".equals(color.getBatch()) && color.getIlluminant() == illuminant
      && color.getObserverAngle() == angle).collect(Collectors.toList());
  }

  @Override
  public double getL() {

    return this.realmGet$d50L();
  }

  @Override
  public double getA() {

    return this.realmGet$d50A();
  }

  @Override
  public double getB() {

    return this.realmGet$d50B();
  }

  @Override
  public Illuminants getIlluminant() {

    return Illuminants.valueOf(this.realmGet$illuminant());
  }

  @Override
  public Observer getObserverAngle() {

    return Observer.valueOf(this.realmGet$observer());
  }

  @Override
  public double compare(final ColorDelta.Types type, final LabColor color) {

    return this.toLabColor().compare(type, color);
  }

  @Override
  public LabColor toLab(final Illuminants illuminants) {

    return this.toLabColor().toLab(illuminants);
  }

  @Override
  public Map<String, Object> toMap() {

    return this.toLabColor().toMap();
  }

  @Override
  public int toColor() {

    // Color.parseColor throws IllegalArgumentException for a hex string it cannot parse.
    return Color.parseColor(this.toHex());
  }

  /**
   * The hex the catalogue gives, else the one the Lab makes.
   */
  @Override
  public String toHex() {

    // The catalogue's hex wins even when it differs from the colour the stored Lab would produce.
    return this.realmGet$hex() != null ? this.realmGet$hex() : this.toLabColor().toHex();
  }

  /**
   * These accessors read and write the fields directly; for managed rows, Realm's generated proxy
   * overrides them, so the other methods read values through them.
   */
  @Override
  public RealmResults<LocalProductDetail> realmGet$products() {
    return this.products;
  }

  @Override
  public String realmGet$owningProductUUID() {
    return this.owningProductUUID;
  }

  @Override
  public void realmSet$owningProductUUID(String value) {
    this.owningProductUUID = value;
  }

  @Override
  public int realmGet$owningCompositionDetailPosition() {
    return this.owningCompositionDetailPosition;
  }

  @Override
  public void realmSet$owningCompositionDetailPosition(int value) {
    this.owningCompositionDetailPosition = value;
  }

  @Override
  public String realmGet$batch() {
    return this.batch;
  }

  @Override
  public void realmSet$batch(String value) {
    this.batch = value;
  }

  @Override
  public float realmGet$comp() {
    return this.comp;
  }

  @Override
  public void realmSet$comp(float value) {
    this.comp = value;
  }

  @Override
  public float realmGet$d50L() {
    return this.d50L;
  }

  @Override
  public void realmSet$d50L(float value) {
    this.d50L = value;
  }

  @Override
  public float realmGet$d50A() {
    return this.d50A;
  }

  @Override
  public void realmSet$d50A(float value) {
    this.d50A = value;
  }

  @Override
  public float realmGet$d50B() {
    return this.d50B;
  }

  @Override
  public void realmSet$d50B(float value) {
    this.d50B = value;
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
  public String realmGet$model() {
    return this.model;
  }

  @Override
  public void realmSet$model(String value) {
    this.model = value;
  }

  @Override
  public String realmGet$illuminant() {
    return this.illuminant;
  }

  @Override
  public void realmSet$illuminant(String value) {
    this.illuminant = value;
  }

  @Override
  public String realmGet$observer() {
    return this.observer;
  }

  @Override
  public void realmSet$observer(String value) {
    this.observer = value;
  }
}
