/*
 * Maps zip entries to files on disk and extracts them. A node matches an entry when its partial
 * name is a substring of the entry name. A node with an empty partial name extracts each entry
 * under its folder at the entry's own relative path. A named node writes its match to one fixed
 * file. decompressFileAsync wraps decompressFile in a Runnable, which copies the bytes, reports
 * progress as percent deltas, and rethrows read or write failures unchecked.
 */
package com.welnemex.util.zip;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileNode {
  private final String partialFileName;
  private final File extractedFileLocation;
  private final boolean appendZipEntryFileName;

  public static final List<ZipFileNode> all(File extractedLocation) {
    return new ArrayList<ZipFileNode>() {{add(new ZipFileNode("", extractedLocation));}};
  }

  public static ZipFileNode find(List<ZipFileNode> list, ZipEntry entry) {
    // The first matching node wins, so list order decides between overlapping partial names.
    Optional<ZipFileNode> possibleNode = list.stream().filter(node -> entry.getName().contains(node.partialFileName)).findFirst();
    if (possibleNode.isPresent()) return possibleNode.get();
    // NB: a single node with an empty partial name matches every entry
    if (list.size() == 1 && TextUtils.isEmpty(list.get(0).partialFileName)) {
      return list.get(0);
    }
    return null;
  }

  public ZipFileNode(String partialFileName, File extractedFileLocation) {
    this.partialFileName = partialFileName;
    this.extractedFileLocation = extractedFileLocation;
    this.appendZipEntryFileName = TextUtils.isEmpty(partialFileName);
  }

  private File getCompleteFilePath(ZipEntry zipEntry) {
    // For a named node the entry's own name is dropped, so two entries matching the same node
    // write the same file.
    if (!appendZipEntryFileName) return extractedFileLocation;
    return new File(extractedFileLocation, zipEntry.getName());
  }

  private File getExtractionTarget(ZipEntry zipEntry) throws IOException {
    File target = getCompleteFilePath(zipEntry);
    if (!appendZipEntryFileName) return target;
    // Canonical paths resolve "..", so an entry named "../x" lands outside the folder and is
    // rejected. The appended separator stops a folder "/data/out" from accepting
    // "/data/outside/x".
    String basePath = extractedFileLocation.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
      throw new IOException("zip entry outside of extraction folder: " + zipEntry.getName());
    }
    // An entry in a subfolder needs its folders first.
    target.getParentFile().mkdirs();
    return target;
  }

  void decompressFile(
      ZipFile zipFile,
      ZipEntry entry,
      ProgressListener progressListener
  ) {
    // Sizes of every entry are summed, so one entry's percentages are shares of the whole archive.
    // With entries of 300 and 700 bytes, finishing the first reports 30.
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    int totalEntrySize = 0;
    while (entries.hasMoreElements()) {
      totalEntrySize += entries.nextElement().getSize();
    }
    try (
        InputStream inputStream = zipFile.getInputStream(entry);
        FileOutputStream outputStream = new FileOutputStream(getExtractionTarget(entry))
    ) {
      long total = 0;
      int progressCache = 0;
      int bytesCount;
      final byte[] buffer = new byte[8096];
      while ((bytesCount = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, bytesCount);
        total += bytesCount;
        if (progressListener != null) {
          // A delta goes out only when the whole percent changes, and it is the gain since the
          // last report.
          int progress = (int) Math.round((total * 1.0 / totalEntrySize) * 100);

          int delta = progress - progressCache;
          if (progress != progressCache) {
            progressListener.onProgress(delta);
            progressCache = progress;
          }
        }
      }
    } catch (IOException err) {
      // decompression errors are logged and fail the archive's decompression
      Log.e("Variable-SDK", "decompression error", err);
      // The unchecked wrapper lets the failure leave the Runnable and the stream that runs it.
      throw new UncheckedIOException(err);
    }
  }

  Runnable decompressFileAsync(
      ZipFile zipFile,
      ZipEntry entry,
      ProgressListener progressListener
  ) {

    // Nothing is read until the returned Runnable runs.
    return () -> decompressFile(
        zipFile,
        entry,
        progressListener
    );
  }
}
