// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.product.OfflineSpectralColor.
package io.realm;

public interface com_welnemex_product_OfflineSpectralColorRealmProxyInterface {
    RealmList<Float> realmGet$curve();
    void realmSet$curve(RealmList<Float> value);
    String realmGet$batch();
    void realmSet$batch(String value);
    String realmGet$model();
    void realmSet$model(String value);
    String realmGet$owningProductUUID();
    void realmSet$owningProductUUID(String value);
    int realmGet$owningCompositionDetailPosition();
    void realmSet$owningCompositionDetailPosition(int value);
    int realmGet$start();
    void realmSet$start(int value);
    int realmGet$step();
    void realmSet$step(int value);
}
