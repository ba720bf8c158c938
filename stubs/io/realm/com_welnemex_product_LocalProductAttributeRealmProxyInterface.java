// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.product.LocalProductAttribute.
package io.realm;

public interface com_welnemex_product_LocalProductAttributeRealmProxyInterface {
    String realmGet$kvHash();
    void realmSet$kvHash(String value);
    String realmGet$key();
    void realmSet$key(String value);
    String realmGet$val();
    void realmSet$val(String value);
    String realmGet$keyTranslated();
    void realmSet$keyTranslated(String value);
    String realmGet$valTranslated();
    void realmSet$valTranslated(String value);
    boolean realmGet$isFilter();
    void realmSet$isFilter(boolean value);
    RealmResults<com.welnemex.search.LocalProductDetail> realmGet$products();
}
