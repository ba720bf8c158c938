// Stand-in for Realm (io.realm), whose native library is Android-only: sort direction.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
