// Stand-in for Realm (io.realm), whose native library is Android-only: string matching case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
