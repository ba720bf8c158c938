package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ZipFileDownloadTask implements CancelableTask {
  private final Context context;
  private final Call<ResponseBody> call;
  private final List<ZipFileNode> nodes;
  @Nullable
  private final ProgressListener listener;

  private static float DOWNLOAD_TASK_WEIGHT = 0.33f;

  private volatile boolean isCanceled = false;

  public ZipFileDownloadTask(
      Context context,
      Call<ResponseBody> call,
      List<ZipFileNode> nodes,
      @Nullable ProgressListener listener
  ) {
    this.context = context;
    this.call = call;
    this.nodes = nodes;
    this.listener = listener;
  }

  public void download() throws IOException {
    // NB: Handle network and http response errors: no response at all is a network error,
    // an unsuccessful response is missing content
    Response<ResponseBody> response = null;
    try {
      // A throw from execute() leaves response null, which is reported as NETWORK_ERROR below.
      response = call.execute();
      if (!response.isSuccessful()) {
        throw new IOException("download failed");
      }
    } catch (IOException e) {
      if (response == null) {
        throw ZipFileException.NETWORK_ERROR;
      }
      // If execute() succeeded, this catch only runs after the throw above, so MISSING_CONTENT
      // covers every non-2xx reply.
      if (!response.isSuccessful()) {
        throw ZipFileException.MISSING_CONTENT;
      }
    }
    // Closing the body also releases the connection, including when writing or decompressing
    // throws.
    try (ResponseBody body = response.body()) {
      // NB: This will fail when:
      // * response exists without a body
      if (body == null) {
        throw new IOException("download failed");
      }

      // NOTE: These steps throw ZipFileException if there's an error
      File compressedFile = writeResponseBodyToDisk(context, body);
      if (isCanceled) {
        compressedFile.delete();
        return;
      }
      decompressArchive(compressedFile, nodes);
    }
  }

  private File writeResponseBodyToDisk(
      Context context,
      ResponseBody body
  ) throws IOException {
    File zipFilesDirectory = context.getFilesDir();
    File zipFile = new File(zipFilesDirectory, UUID.randomUUID() + ".zip");

    try (
        InputStream inputStream = body.byteStream();
        OutputStream outputStream = new FileOutputStream(zipFile);
    ) {
      byte[] data = new byte[8096];
      int count;
      long total = 0;
      // contentLength() is -1 when the size is unknown. Progress is then negative or meaningless,
      // but the download continues.
      long fileSize = body.contentLength();
      long lastAlteredProgress = -1;
      while ((count = inputStream.read(data)) != -1) {
        // Cancelling stops reading and returns the partial file, which download then deletes
        // instead of decompressing it.
        if (isCanceled) break;
        outputStream.write(data, 0, count);
        if (listener != null) {
          total += count;
          int progress = (int) Math.round((total * 1.0 / fileSize) * 100);
          // The download covers the first third of the bar. For example, half downloaded gives 50
          // * 0.33 = 16.5, which rounds to 17.
          int scaledProgress = Math.round(DOWNLOAD_TASK_WEIGHT * progress);
          // Updates are sent only when the whole percent changes, so at most about 34 dispatches
          // go out.
          if (scaledProgress != lastAlteredProgress) {
            ThreadMarshaller.dispatch(() -> listener.onProgress(scaledProgress));
            lastAlteredProgress = scaledProgress;
          }
        }
      }
      outputStream.flush();
      return zipFile;
    } catch (IOException e) {
      throw ZipFileException.DOWNLOAD_ERROR;
    }
  }


  private void decompressArchive(
      File compressedFile,
      List<ZipFileNode> nodes
  ) throws IOException {
    try (ZipFile zipFile = new ZipFile(compressedFile)) {

      List<Runnable> tasks = new ArrayList<>();
      ProgressListener progressListener = null;

      if (listener != null) {
        // progress is tracked in hundredths; decompression covers the remaining weight after the download
        AtomicInteger progress = new AtomicInteger(Math.round(DOWNLOAD_TASK_WEIGHT * 10000));
        progressListener = (percentDelta) -> {
          // The callback gets percent deltas. Each one adds delta * 66.67 hundredths, so 100% of
          // deltas moves the total from 3300 to about 10000.
          int scaledProgress = progress.addAndGet(Math.round(percentDelta * 100 * .6667f)) / 100;
          // Entries decompress on pool threads; like the download's, updates go out on the main thread.
          ThreadMarshaller.dispatch(() -> listener.onProgress(scaledProgress));
        };
      }

      final Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {

        final ZipEntry entry = entries.nextElement();
        ZipFileNode node = ZipFileNode.find(nodes, entry);

        // Entries that match no node, and folder entries (a file's folders are made for it), are
        // skipped and add nothing to progress.
        if (node == null || entry.isDirectory()) continue;
        Runnable task = node.decompressFileAsync(zipFile, entry, progressListener);
        tasks.add(task);
      }
      tasks.parallelStream().forEach(Runnable::run);
    } catch (IOException | UncheckedIOException e) {
      throw ZipFileException.DECOMPRESSION_ERROR;
    } finally {
      // The temporary zip is deleted whether decompression succeeds or fails.
      compressedFile.delete();
    }
  }

  @Override
  public boolean isRunning() {
    return !isCanceled;
  }

  @Override
  public void cancel() {
    isCanceled = true;
  }

}
