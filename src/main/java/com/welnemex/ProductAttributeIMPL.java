package com.welnemex;

import com.welnemex.product.LocalProductAttribute;

/**
 * A filter descriptor that JavaScript sends back ({k, v, kt, vt}); it is always a filter, so it
 * matches the stored filter of the same key and value.
 */
class ProductAttributeIMPL extends LocalProductAttribute {
    ProductAttributeIMPL(String key, String value, String keyTranslated, String valueTranslated) {
        // The trailing true flags this attribute as a filter, whatever the JavaScript side sent.
        super(key, value, keyTranslated, valueTranslated, true);
    }
}
