/*
 * Describes a product key/value pair with translated text and a filter flag, plus a static 64-bit
 * hash over them.
 */
package com.welnemex.product;

import java.util.Map;

public interface ProductAttribute {


  /**
   * Sums the running 31-based hash after key, value, translated key and translated value, then
   * adds 1 for filters; e.g. field hashes 1, 2, 3, 4 give 32, 994, 30817, 955331, summing to
   * 987174. All four must be non-null.
   */
  static long hashCode(final ProductAttribute productAttribute)  {
    final String[] attributes = {productAttribute.getKey(), productAttribute.getValue(),
            productAttribute.getTranslatedKey(), productAttribute.getTranslatedValue()};

    long hashCode = 1L;
    final long[] cummulativeHash = new long[attributes.length];
    for (int i = 0, k = 0; i < attributes.length; i++, k++) {

      hashCode = 31L * hashCode  + attributes[i].hashCode();
      cummulativeHash[k] = hashCode;
    }

    long finalCode = 0;
    for (int i = 0; i < cummulativeHash.length; i++) {

      finalCode += cummulativeHash[i];
    }
    return finalCode + (!productAttribute.isFilterAttribute() ? 0L : 1L);
  }

  boolean isFilterAttribute();

  String getKey();

  String getValue();

  String getTranslatedKey();

  String getTranslatedValue();

  Map<String, Object> toMap();
}
