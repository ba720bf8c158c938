/*
 * Bridges to a native color-management library loaded from "native-lib", through one shared
 * instance. loadAssets copies the bundled .icc files from the icc_profiles asset folder into a
 * directory, and iccProfiles lists the profiles found there. The native intents and lab2cmyk calls
 * take a profile's absolute path, and availableIntentsFor turns the native intent numbers into
 * IccIntent values.
 */
package com.welnemex.littlecms;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LittleCMSManager {
  static {
    System.loadLibrary("native-lib");
  }

  private static final LittleCMSManager manager = new LittleCMSManager();

  public static LittleCMSManager getInstance() {
    return manager;
  }

  private LittleCMSManager() {
  }

  public void loadAssets(AssetManager assets, File directory) throws IOException {
    // list returns the names directly under icc_profiles; a null result means there is nothing to
    // copy.
    String[] names = assets.list("icc_profiles");
    if (names == null) {
      return;
    } else {
      for (String name : names) {
        if (name.endsWith(".icc")) {
          File target = new File(directory, name);
          // A present, non-empty file is kept, so repeated calls copy each profile only once,
          // while an empty file is copied over again.
          if (target.exists() && target.length() > 0L) {
            Log.d("Variable-SDK", "ignoring transfer request of icc profile asset, already exists. " + name);
          } else {
            InputStream stream = assets.open(String.format("icc_profiles/%s", name));
            // failure records the copy exception; if closing then fails too, the close error is
            // added as suppressed, so the copy error is the one thrown.
            Throwable failure = null;

            try {
              this.transfer(stream, target);
            } catch (Throwable e) {
              failure = e;
              throw e;
            } finally {
              if (stream != null) {
                if (failure != null) {
                  try {
                    stream.close();
                  } catch (Throwable closeError) {
                    failure.addSuppressed(closeError);
                  }
                } else {
                  stream.close();
                }
              }

            }
          }
        }
      }

    }
  }

  public void transfer(InputStream input, File file) throws IOException {
    // Names that do not end in .icc are skipped silently, with no exception.
    if (!file.getName().endsWith(".icc")) {
      return;
    } else {
      if (!file.exists()) {
        file.createNewFile();
      }

      try {
        Throwable failure = null;
        FileOutputStream output = new FileOutputStream(file);

        try {
          // Copies in 1024-byte chunks until read returns -1; FileOutputStream truncates any
          // existing content first.
          byte[] buffer = new byte[1024];

          int read;
          while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
          Log.d("Variable-SDK", "loadAssets'd file: " + file.getAbsolutePath());

        } catch (Throwable e) {
          failure = e;
          throw e;
        } finally {
          if (output != null) {
            if (failure != null) {
              try {
                output.close();
              } catch (Throwable closeError) {
                failure.addSuppressed(closeError);
              }
            } else {
              output.close();
            }
          }
        }

      } catch (IOException e) {
        // Only IOExceptions are logged here before being rethrown; other throwables pass through
        // unlogged.
        Log.e("Variable-SDK", "Exception in LittleCms.copyFile() of " + file);
        Log.e("Variable-SDK", "Exception in copyFile() " + e.toString());
        throw e;
      }
    }
  }

  public List<IccProfile> iccProfiles(File directory) {
    // A path that is not a directory is rejected; if listFiles returns null, the result is an
    // empty list.
    if (!directory.isDirectory()) {
      throw new IllegalArgumentException("pathDir must be a directory.");
    } else {
      File[] files = directory.listFiles();
      ArrayList<IccProfile> profiles = new ArrayList<>();
      if (files == null) {
        return profiles;
      } else {
        for (File file : files) {
          if (file.toString().endsWith(".icc")) {
            Log.d("Variable-SDK", "Got ICC File: " + file);
            profiles.add(new IccProfile(file));
          }
        }

        return profiles;
      }
    }
  }

  public List<IccIntent> availableIntentsFor(File file) {
    int[] values = this.intents(file.getAbsolutePath());
    ArrayList<IccIntent> intents = new ArrayList<>();

    for (int value : values) {
      // Native values 0 to 3 map to PERCEPTUAL, RELATIVE, SATURATION and ABSOLUTE in that order;
      // any other value is dropped, so the list can be shorter than the native array.
      switch(value) {
        case 0:
          intents.add(IccIntent.PERCEPTUAL);
          break;
        case 1:
          intents.add(IccIntent.RELATIVE);
          break;
        case 2:
          intents.add(IccIntent.SATURATION);
          break;
        case 3:
          intents.add(IccIntent.ABSOLUTE);
      }
    }

    return intents;
  }

  public float[] lab2cmyk(File file, IccIntent intent, float l, float a, float b) {
    // Packs l, a and b into a new three-element array and passes the intent's numeric value to the
    // native overload.
    return this.lab2cmyk(file.getAbsolutePath(), intent.getValue(), new float[]{l, a, b});
  }

  public native int[] intents(String path);

  public native float[] lab2cmyk(String path, int intent, float[] lab);
}
