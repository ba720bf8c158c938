// Stand-in for Realm (io.realm), whose native library is Android-only: attributes of a field added
// in a migration.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
