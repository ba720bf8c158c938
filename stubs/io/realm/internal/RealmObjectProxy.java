// Stand-in for Realm (io.realm), whose native library is Android-only. The store keeps plain model
// objects, so no model is ever a proxy; the models only test for this type.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
