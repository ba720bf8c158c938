/*
 * Defines a product as a Colorable with identity, attributes, images and color lists; both
 * factories build DeserializedProductIMPL, the string one parsing with Gson first.
 */
package com.welnemex.product;

import com.google.gson.JsonObject;
import com.welnemex.color.Colorable;

import java.util.List;
import java.util.Map;

public interface Product extends Colorable {

  static Product create(final JsonObject json) {

    return new DeserializedProductIMPL(json);
  }

  static Product create(final String json) {

    return new DeserializedProductIMPL(json);
  }

  Map<String, Object> toMap();

  String getUUID();

  <T extends SpectralProductColor> List<T> getSpectralColors();

  <T extends ProductAttribute> List<T> getAttributes();

  List<String> getImages();

  <T extends ProductColor> List<T> getProductColors();

  <T extends ProductColor> List<T> internalProductColors();
}
