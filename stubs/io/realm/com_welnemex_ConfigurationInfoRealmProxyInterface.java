// Stand-in for Realm (io.realm), whose native library is Android-only: the accessor interface
// Realm generates for the model com.welnemex.ConfigurationInfo.
package io.realm;

public interface com_welnemex_ConfigurationInfoRealmProxyInterface {
    String realmGet$api_key();
    void realmSet$api_key(String value);
    String realmGet$a();
    void realmSet$a(String value);
    String realmGet$b();
    void realmSet$b(String value);
    String realmGet$c();
    void realmSet$c(String value);
    long realmGet$d();
    void realmSet$d(long value);
    long realmGet$e();
    void realmSet$e(long value);
}
