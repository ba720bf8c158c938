// Stand-in for Realm (io.realm), whose native library is Android-only: one class of a schema a
// migration edits. Migrations never run on the in-memory stores (see RealmMigration).
package io.realm;

public abstract class RealmObjectSchema {
    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    public abstract boolean hasField(String fieldName);
}
