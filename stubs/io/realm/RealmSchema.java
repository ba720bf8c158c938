// Stand-in for Realm (io.realm), whose native library is Android-only: the schema a migration
// edits. Migrations never run on the in-memory stores (see RealmMigration).
package io.realm;

public abstract class RealmSchema {
    public abstract boolean contains(String className);

    public abstract RealmObjectSchema get(String className);

    public abstract RealmObjectSchema rename(String oldClassName, String newClassName);
}
