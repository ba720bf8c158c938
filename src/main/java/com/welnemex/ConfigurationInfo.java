package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_welnemex_ConfigurationInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * The SDK keys stored in the SDK Realm, found again by the developer token they were issued for.
 * Keys given directly are stored with no developer token.
 */
public class ConfigurationInfo extends RealmObject implements com_welnemex_ConfigurationInfoRealmProxyInterface {

    /**
     * This is the primary key, so there is one stored row per api_key.
     */
    @PrimaryKey
    private String api_key;
    // device API key
    private String a;
    // platform id
    private String b;
    // session token
    private String c;
    // subscription id
    private long d;
    // package id
    private long e;

    /**
     * A Realm proxy subclass gets its object context here. A plain instance stays unmanaged and
     * keeps its values in these fields.
     */
    public ConfigurationInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Realm's proxy subclasses override these accessors to read and write the stored row. Only an
     * unmanaged instance uses the fields below.
     */
    @Override
    public String realmGet$api_key() {
        return this.api_key;
    }

    @Override
    public void realmSet$api_key(String api_key) {
        this.api_key = api_key;
    }

    @Override
    public String realmGet$a() {
        return this.a;
    }

    @Override
    public void realmSet$a(String a) {
        this.a = a;
    }

    @Override
    public String realmGet$b() {
        return this.b;
    }

    @Override
    public void realmSet$b(String b) {
        this.b = b;
    }

    @Override
    public String realmGet$c() {
        return this.c;
    }

    @Override
    public void realmSet$c(String c) {
        this.c = c;
    }

    /**
     * The long fields read 0 when never set.
     */
    @Override
    public long realmGet$d() {
        return this.d;
    }

    @Override
    public void realmSet$d(long d) {
        this.d = d;
    }

    @Override
    public long realmGet$e() {
        return this.e;
    }

    @Override
    public void realmSet$e(long e) {
        this.e = e;
    }
}
