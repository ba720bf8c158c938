// Stand-in for Realm (io.realm), whose native library is Android-only: the realm a migration works
// on. Migrations never run on the in-memory stores (see RealmMigration), so nothing implements it.
package io.realm;

public abstract class DynamicRealm {
    public abstract RealmSchema getSchema();
}
