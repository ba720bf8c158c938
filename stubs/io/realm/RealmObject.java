// Stand-in for Realm (io.realm), whose native library is Android-only: the base class of the models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
