// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.search.OfflineBatchedLabColor.
package io.realm;

public interface com_welnemex_search_OfflineBatchedLabColorRealmProxyInterface {
    String realmGet$owningProductUUID();
    void realmSet$owningProductUUID(String value);
    int realmGet$owningCompositionDetailPosition();
    void realmSet$owningCompositionDetailPosition(int value);
    String realmGet$batch();
    void realmSet$batch(String value);
    float realmGet$comp();
    void realmSet$comp(float value);
    float realmGet$d50L();
    void realmSet$d50L(float value);
    float realmGet$d50A();
    void realmSet$d50A(float value);
    float realmGet$d50B();
    void realmSet$d50B(float value);
    String realmGet$hex();
    void realmSet$hex(String value);
    String realmGet$name();
    void realmSet$name(String value);
    String realmGet$model();
    void realmSet$model(String value);
    String realmGet$illuminant();
    void realmSet$illuminant(String value);
    String realmGet$observer();
    void realmSet$observer(String value);
    RealmResults<com.welnemex.search.LocalProductDetail> realmGet$products();
}
