/*
 * Stores one measured spectrum of a product color as a Realm object, tied to its product by UUID
 * and to a colors entry by position. The JSON constructor copies batch, model, start, step and
 * curve values and also builds in-memory batched Lab colors from spectrum_labs; those are not
 * persisted, so objects read back from Realm have none. getBatchedLabColors answers from that
 * cache when present and otherwise queries stored OfflineBatchedLabColor rows. Lab values are
 * computed on demand from the curve.
 */
package com.welnemex.product;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.search.OfflineBatchedLabColor;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_product_OfflineSpectralColorRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@RealmClass(name = "VRLMSpectrum")
public class OfflineSpectralColor extends RealmObject implements SpectralProductColor,
  com_welnemex_product_OfflineSpectralColorRealmProxyInterface {

  /**
   * Curve values in input order; start and step are passed along with them to SpectralCurve.
   */
  @Required
  RealmList<Float> curve;

  @Index
  @Required
  String batch;

  @Required
  String model;

  @Index
  @Required
  String owningProductUUID;

  /**
   * Index of the colors entry in the owning product, the same index DeserializedProductIMPL gives
   * that entry's other colors; getIndex returns it.
   */
  @Index
  int owningCompositionDetailPosition;

  int start;
  int step;

  /**
   * Not stored by Realm; null for instances made by the no-argument constructor.
   */
  @Ignore
  private final List<BatchedLabColor> cachedBatchedLabColors;

  public OfflineSpectralColor() {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    cachedBatchedLabColors = null;
  }

  /**
   * Requires model, batch, a spectrum object with step, start and curve, and a spectrum_labs
   * array; a missing one fails with an exception.
   */
  public OfflineSpectralColor(final String owningProductUUID, final int owningCompositionDetailPosition,
                              final JsonObject colorObject) {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    this.realmSet$owningProductUUID(owningProductUUID);
    this.realmSet$owningCompositionDetailPosition(owningCompositionDetailPosition);
    this.realmSet$model(colorObject.get("model").getAsString());
    this.realmSet$batch(colorObject.get("batch").getAsString());

    final JsonObject spec = colorObject.getAsJsonObject("spectrum");
    this.realmSet$step(spec.get("step").getAsInt());
    this.realmSet$start(spec.get("start").getAsInt());

    final JsonArray curveArray = spec.getAsJsonArray("curve");
    // A new list is set before filling, since curve starts out null.
    this.realmSet$curve(new RealmList<>());
    for (final JsonElement data : curveArray) {

      this.realmGet$curve().add(data.getAsFloat());
    }

    final JsonArray spectrumLabs = colorObject.getAsJsonArray("spectrum_labs");
    this.cachedBatchedLabColors = new ArrayList<>();
    for (final JsonElement spectrumLab : spectrumLabs) {

      // Each spectrum_labs element becomes a BLC tagged with this batch.
      this.cachedBatchedLabColors
        .add(new BLC(this.realmGet$batch(), spectrumLab.getAsJsonObject()));
    }
  }

  @Override
  public LabColor getAdjustedLabColor() {

    // A spectrum carries no adjusted Lab color, name or makeup share; these three return null,
    // null and 0.
    return null;
  }

  @Override
  public String getName() {

    return null;
  }

  @Override
  public double getPercentageMakeup() {

    return 0;
  }

  @Override
  public int getIndex() {

    return this.realmGet$owningCompositionDetailPosition();
  }

  @Override
  public String getBatch() {

    return this.realmGet$batch();
  }

  @Override
  public SpectralCurve getSpectralCurve() {

    // Widens each stored float to double in order; a 31-value curve gives a 31-element array.
    final double[] data = new double[this.realmGet$curve().size()];
    for (int index = 0; index < this.realmGet$curve().size(); index++) {

      data[index] = this.realmGet$curve().get(index);
    }
    return new SpectralCurve(data, this.realmGet$start(), this.realmGet$step());
  }

  @Override
  public int toColor() {

    return this.getAdjustedLabColor().toColor();
  }

  @Override
  public String toHex() {

    return this.getAdjustedLabColor().toHex();
  }

  @Override
  public String getModel() {

    return this.realmGet$model();
  }

  @Override
  public LabColor toLabColor() {

    // Uses D65 with the 10-degree observer as the default viewing conditions.
    return this.toLab(Illuminants.D65, Observer.TEN_DEGREE);
  }

  @Override
  public <T extends BatchedLabColor> List<T> getBatchedLabColors(final Illuminants illuminant,
                                                                 final Observer angle) {

    if (this.cachedBatchedLabColors != null) {

      // Cached path: a new list of only the entries whose illuminant and observer equal the
      // requested ones.
      return (List<T>) this.cachedBatchedLabColors.stream().filter(blc ->
        Objects.equals(blc.getIlluminant(), illuminant)
          && Objects.equals(blc.getObserverAngle(), angle)).collect(Collectors.toList());
    }
    // Stored path: the Realm opened here closes on return, and copyFromRealm detaches the results
    // so they stay readable after that.
    try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(Variable.instance().getConfiguration()))) {

      // Rows match owner UUID and position, skip the adjusted batch and compare illuminant and
      // observer by enum name; with both fixed, distinct on them leaves at most one row.
      final List<OfflineBatchedLabColor> blcs = realm.copyFromRealm(realm.where(OfflineBatchedLabColor.class)
        .equalTo("owningProductUUID", this.realmGet$owningProductUUID())
        .equalTo("owningCompositionDetailPosition", this.realmGet$owningCompositionDetailPosition())
        .notEqualTo("batch", "adjusted")
        .equalTo("illuminant", illuminant.name())
        .equalTo("observer", angle.name())
        .distinct("illuminant", "observer")
        .findAll());

      return (List<T>) blcs;
    }
  }

  @Override
  public LabColor toLab(final Illuminants illuminant, final Observer angle) {

    return this.getSpectralCurve().toLab(illuminant, angle);
  }

  @Override
  public Map<String, Object> toMap() {

    // Writes only start, step and curve as a double array; batch, model and owner are left out.
    final Map<String, Object> map = new HashMap<>();
    map.put("start", this.realmGet$start());
    map.put("step", this.realmGet$step());

    final double[] curve = new double[this.realmGet$curve().size()];
    int index = 0;
    for (final float d : this.realmGet$curve()) {

      curve[index++] = d;
    }
    map.put("curve", curve);
    return map;
  }

  @Override
  public RealmList<Float> realmGet$curve() {
    return this.curve;
  }

  @Override
  public void realmSet$curve(RealmList<Float> curve) {
    this.curve = curve;
  }

  @Override
  public String realmGet$batch() {
    return this.batch;
  }

  @Override
  public void realmSet$batch(String batch) {
    this.batch = batch;
  }

  @Override
  public String realmGet$model() {
    return this.model;
  }

  @Override
  public void realmSet$model(String model) {
    this.model = model;
  }

  @Override
  public String realmGet$owningProductUUID() {
    return this.owningProductUUID;
  }

  @Override
  public void realmSet$owningProductUUID(String owningProductUUID) {
    this.owningProductUUID = owningProductUUID;
  }

  @Override
  public int realmGet$owningCompositionDetailPosition() {
    return this.owningCompositionDetailPosition;
  }

  @Override
  public void realmSet$owningCompositionDetailPosition(int owningCompositionDetailPosition) {
    this.owningCompositionDetailPosition = owningCompositionDetailPosition;
  }

  @Override
  public int realmGet$start() {
    return this.start;
  }

  @Override
  public void realmSet$start(int start) {
    this.start = start;
  }

  @Override
  public int realmGet$step() {
    return this.step;
  }

  @Override
  public void realmSet$step(int step) {
    this.step = step;
  }
}
