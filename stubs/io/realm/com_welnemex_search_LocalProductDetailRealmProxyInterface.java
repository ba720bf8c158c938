// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.search.LocalProductDetail.
package io.realm;

public interface com_welnemex_search_LocalProductDetailRealmProxyInterface {
    String realmGet$uuid();
    void realmSet$uuid(String value);
    String realmGet$hex();
    void realmSet$hex(String value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$code();
    void realmSet$code(String value);
    int realmGet$hue();
    void realmSet$hue(int value);
    int realmGet$brightness();
    void realmSet$brightness(int value);
    int realmGet$saturation();
    void realmSet$saturation(int value);
    double realmGet$vendorOrder();
    void realmSet$vendorOrder(double value);
    boolean realmGet$isInspiration();
    void realmSet$isInspiration(boolean value);
    RealmList<com.welnemex.search.OfflineBatchedLabColor> realmGet$colors();
    void realmSet$colors(RealmList<com.welnemex.search.OfflineBatchedLabColor> value);
    RealmList<com.welnemex.product.LocalProductAttribute> realmGet$attributes();
    void realmSet$attributes(RealmList<com.welnemex.product.LocalProductAttribute> value);
    RealmList<com.welnemex.product.LocalProductAttribute> realmGet$filters();
    void realmSet$filters(RealmList<com.welnemex.product.LocalProductAttribute> value);
    RealmList<com.welnemex.product.LocalProductImage> realmGet$images();
    void realmSet$images(RealmList<com.welnemex.product.LocalProductImage> value);
}
