// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.product.LocalProductImage.
package io.realm;

public interface com_welnemex_product_LocalProductImageRealmProxyInterface {
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$url();
    void realmSet$url(String value);
}
