/*
 * Wraps an ICC profile file and forwards intent lookup and Lab-to-CMYK conversion to the
 * LittleCMSManager singleton, passing the file.
 */
package com.welnemex.littlecms;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class IccProfile {
  private File file;

  public IccProfile(File file) {
    this.file = file;
  }

  public String filename() {
    String path = this.file.getAbsolutePath();
    // Splits only on "/", so "/data/p/x.icc" yields "x.icc"; with no slash, lastIndexOf gives -1
    // and the whole path is kept.
    int separator = path.lastIndexOf("/");
    path = path.substring(separator + 1);
    return path;
  }

  public String path() {
    return this.file.getAbsolutePath();
  }

  public static IccProfile fromPath(String path) {
    return new IccProfile(new File(path));
  }

  public List<IccIntent> availableIntents() {
    return LittleCMSManager.getInstance().availableIntentsFor(this.file);
  }

  public String intentsString() {
    StringBuilder builder = new StringBuilder();

    Iterator<IccIntent> iterator = this.availableIntents().iterator();
    while (iterator.hasNext()) {
      builder.append(iterator.next());
      if (iterator.hasNext()) {
        builder.append(",");
      }
    }

    return builder.toString();
  }

  public float[] lab2cmyk(float[] lab, IccIntent intent) {
    // Only lab[0], lab[1] and lab[2] are read, as L, a and b; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    return LittleCMSManager.getInstance().lab2cmyk(this.file, intent, lab[0], lab[1], lab[2]);
  }
}
