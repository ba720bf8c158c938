package com.welnemex.product;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.com_welnemex_product_LocalProductImageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * One image of a stored product: a key (such as the image size) and its URL. Images have no
 * primary key, so each product owns its own rows.
 */
@RealmClass(name = "VRLMProductImage")
public class LocalProductImage extends RealmObject implements
  com_welnemex_product_LocalProductImageRealmProxyInterface {

  private String key;
  private String url;

  /**
   * Realm needs a no-argument constructor to build managed instances.
   */
  public LocalProductImage() {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public LocalProductImage(final String key, final String url) {

    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    // Set through realmSet$ so a Realm proxy stores the values instead of the fields.
    this.realmSet$key(key);
    this.realmSet$url(url);
  }

  @Override
  public String realmGet$key() {
    return this.key;
  }

  @Override
  public void realmSet$key(String key) {
    this.key = key;
  }

  @Override
  public String realmGet$url() {
    return this.url;
  }

  @Override
  public void realmSet$url(String url) {
    this.url = url;
  }
}
