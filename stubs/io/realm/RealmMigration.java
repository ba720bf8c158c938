// Stand-in for Realm (io.realm), whose native library is Android-only. An in-memory store is
// created at its configuration's schema version, so there is never an older schema to migrate and
// no migration is run.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
