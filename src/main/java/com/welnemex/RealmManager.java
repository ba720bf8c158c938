/*
 * Holds the Realm configurations for three databases: an encrypted SDK store, a per-application
 * product store named after the package id, and an encrypted device store. All three share one
 * schema version and one migration. The product and device configurations are built once and
 * cached in static fields, while the SDK configuration is rebuilt on every call. initialize clears
 * the cached product configuration, so the next getProductConfiguration call builds it again from
 * the configuration it is given, and it can compact the product file first.
 */
package com.welnemex;

import android.util.Log;

import com.welnemex.bluetooth.Alignment;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.product.LocalProductAttribute;
import com.welnemex.product.LocalProductImage;
import com.welnemex.product.OfflineSpectralColor;
import com.welnemex.search.LocalProductDetail;
import com.welnemex.search.OfflineBatchedLabColor;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.annotations.RealmModule;

import java.io.File;

public class RealmManager {

  /**
   * Passed to every configuration here; raising it makes Realm run RealmMigrations on files
   * written with a lower version.
   */
  private static final int SHARED_REALM_VERSION = 7;

  private static RealmConfiguration deviceConfig;
  private static RealmConfiguration RealmProductConfig;

  public static void initialize(Configuration configuration, boolean compact) {
    RealmProductConfig = null;
    // The cache is cleared even when compact is false, so a later call picks up a changed package
    // id.
    if (!compact) return;

    RealmConfiguration productConfig = getProductConfiguration(configuration);
    long startTime = System.currentTimeMillis();
    Realm.compactRealm(productConfig);
    long duration = System.currentTimeMillis() - startTime;
    Log.d("Variable-SDK", "compactingRealm took " + duration + " ms");
    // Opening the realm and fetching one row right after compacting makes any pending migration
    // run here rather than at the first real query; failures are only printed.
    try (Realm realm = Realm.getInstance(getProductConfiguration(configuration))) {
      realm.where(LocalProductDetail.class).findFirst();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static RealmConfiguration newSdkConfiguration() {
    return new RealmConfiguration.Builder()
        .name("sdk.realm")
        .schemaVersion(SHARED_REALM_VERSION)
        .encryptionKey(VariableUtil.getRealmKey())
        .modules(new SdkRealmModule())
        .migration(new RealmMigrations())
        .compactOnLaunch()
        .build();
  }

  /**
   * Returns the cached configuration, so the argument only matters on the first call after
   * initialize and later calls ignore it.
   */
  public static RealmConfiguration getProductConfiguration(Configuration configuration) {
    if (RealmProductConfig == null) {
      RealmProductConfig = new RealmConfiguration.Builder()
          .name(getProductsFileName(configuration))
          .schemaVersion(SHARED_REALM_VERSION)
          .modules(new ProductRealmModule())
          .migration(new RealmMigrations())
          .compactOnLaunch()
          .build();
    }
    return RealmProductConfig;
  }

  public static RealmConfiguration newDeviceConfiguration() {
    if (deviceConfig == null) {
      deviceConfig = new RealmConfiguration.Builder()
          .name("deviceConfiguration.dat")
          .encryptionKey(VariableUtil.getRealmKey())
          .modules(new DeviceRealmModule())
          .migration(new RealmMigrations())
          .schemaVersion(SHARED_REALM_VERSION)
          .build();
    }
    return deviceConfig;
  }

  /**
   * A package id of com.example.app gives com.example.app.realm, and String.valueOf turns a null
   * id into null.realm.
   */
  public static String getProductsFileName(Configuration configuration) {
    String applPackageId = String.valueOf(configuration.getPackageId());
    return String.format("%s.realm", applPackageId);
  }

  public static File getProductsFile(Configuration configuration) {
    File realmsDir = configuration.getApplicationContext().getFilesDir();
    return new File(realmsDir, getProductsFileName(configuration));
  }

  @RealmModule(library = true, classes = {
      ConfigurationInfo.class
  })
  @SuppressWarnings("unused")
  public static class SdkRealmModule {
  }


  /**
   * Class names the product objects are stored under once RealmMigrations has renamed them.
   */
  public abstract static class Schemas {
    public static final String PRODUCTS = "VRLMOfflineProduct";
    public static final String ATTRIBUTES = "VRLMProductKV";
    public static final String IMAGES = "VRLMProductImage";
    public static final String SPECTRUM = "VRLMSpectrum";
    public static final String BATCHED_LABS = "VRLMBatchedLab";
  }

  @SuppressWarnings("unused")
  @RealmModule(library = true, classes = {
      OfflineSpectralColor.class,
      LocalProductDetail.class,
      LocalProductImage.class,
      OfflineBatchedLabColor.class,
      LocalProductAttribute.class
  })
  private static final class ProductRealmModule {
  }

  @RealmModule(library = true, classes = {
      ChromaModuleInfo.class,
      Alignment.class
  })
  @SuppressWarnings("unused")
  public static class DeviceRealmModule {

  }


  /**
   * Every step checks the current schema instead of oldVersion, so the migration works from any
   * earlier version and never repeats a step that is already applied.
   */
  static final class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

      // Like the lastUpdatedAt step below, the field is added only where the schema lacks it.
      if (realm.getSchema().contains("ConfigurationInfo") && !realm.getSchema().get("ConfigurationInfo").hasField("e")) {
        realm.getSchema().get("ConfigurationInfo")
            .addField("e", long.class);
      }
      
      // Each rename moves an old class name to its name in Schemas; a file already using the new
      // names skips it.
      if (realm.getSchema().contains("OfflineSpectralColor")) {
        realm.getSchema().rename("OfflineSpectralColor", "VRLMSpectrum");
      }

      if (realm.getSchema().contains("OfflineBatchedLabColor")) {
        realm.getSchema().rename("OfflineBatchedLabColor", "VRLMBatchedLab");
      }

      if (realm.getSchema().contains("LocalProductDetail")) {
        realm.getSchema().rename("LocalProductDetail", "VRLMOfflineProduct");
      }

      if (realm.getSchema().contains("LocalProductAttribute")) {
        realm.getSchema().rename("LocalProductAttribute", "VRLMProductKV");
      }

      if (realm.getSchema().contains("LocalProductImage")) {
        realm.getSchema().rename("LocalProductImage", "VRLMProductImage");
      }

      if (realm.getSchema().contains("__ChromaModuleInfo")) {
        RealmObjectSchema objectSchema = realm.getSchema().get("__ChromaModuleInfo");
        if (!objectSchema.hasField("lastUpdatedAt")) {
          objectSchema.addField("lastUpdatedAt", long.class);
        }
      }
    }
  }
}
