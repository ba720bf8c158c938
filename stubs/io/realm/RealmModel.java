// Stand-in for Realm (io.realm), whose native library is Android-only: the marker of a stored model.
package io.realm;

public interface RealmModel {
}
