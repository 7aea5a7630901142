/*
 * Downloads versioned content archives into a private app directory and reports progress to an
 * OnResultListener as integers. ensureDownloaded checks the on-disk index against the requested
 * version and, if it is stale, starts a DownloadTask thread that runs download; downloadBlocking
 * wraps this and waits on a ProgressResultListener. download resolves candidate metadata URLs,
 * fetches a file list and asks the user once to confirm the size. It then picks a cache directory
 * and unpacks each archive while writing an index of the extracted names. State is shared through
 * the static fields cacheDir, progress and cancelled and through a persisted global property, with
 * cachePathKey and resolverUrlTemplate also used as locks.
 */
package com.jalrorel.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AndroidUtils;

class ContentCache {
    /**
     * Template for the resolver request: buildUrls decodes it with Utils.utfBytes2String and
     * substitutes its macro values, and the response body is itself used as a metadata URL.
     */
    private static final byte[] resolverUrlTemplate =
            { 0, 104, 104, 116, 116, 112, 58, 47, 47, 99, 100, 110, 46, 104, 101, 114, 111, 99, 114, 97, 102,
                    116, 46, 99, 111, 109, 47, 101, 120, 116, 101, 114, 110, 97, 108, 47, 97, 112, 105, 47, 99,
                    100, 110, 47, 63, 103, 105, 100, 61, 123, 103, 105, 100, 125, 38, 112, 102, 109, 61, 123,
                    112, 102, 109, 125, 38, 118, 101, 114, 61, 123, 118, 101, 114, 125, 38, 115, 101, 116, 61, 123,
                    115, 101, 116, 125, 38, 116, 121, 112, 101, 61, 123, 116, 121, 112, 101, 125, 38, 105, 100,
                    120, 61, 123, 105, 100, 120, 125 };

    /**
     * Second template, filled the same way by buildUrls and always tried last, used directly as a
     * metadata URL.
     */
    private static final byte[] fallbackUrlTemplate =
            { 0, 73, 104, 116, 116, 112, 115, 58, 47, 47, 115, 51, 46, 97, 109, 97, 122, 111, 110, 97, 119,
                    115, 46, 99, 111, 109, 47, 104, 99, 95, 114, 101, 115, 47, 123, 103, 105, 100, 125, 95, 123,
                    112, 102, 109, 125, 95, 123, 115, 101, 116, 125, 123, 116, 121, 112, 101, 125, 95, 118, 123,
                    118, 101, 114, 125, 95, 105, 123, 105, 100, 120, 125, 46, 100, 97, 116 };

    /**
     * Global-property key holding the path of the last fully downloaded cache directory; the same
     * String is the monitor for clearCache and ensureDownloaded.
     */
    private static final String cachePathKey = new String(new byte[]{ 67, 65, 67, 72, 69, 80, 65, 84, 72, 80, 82, 80 });

    /**
     * Last percentage sent to a listener; -1 means none yet, so the next non-negative value,
     * including 0, is delivered.
     */
    private static int progress = -1;

    /**
     * One archive from the metadata list: its name is appended to the base URL, size is compared
     * with the total bytes extracted from it, and checksum with the CRC32 of the whole downloaded
     * stream.
     */
    private static final class FileEntry {
        public String name = null;
        public long size = 0;
        public long checksum = 0;

        public FileEntry(String fname, long fsize, long fsum) {
            name = fname;
            size = fsize;
            checksum = fsum;
        }
    }

    /**
     * Set by cancel, reset by every ensureDownloaded call, and polled by downloadArchive between
     * buffers and attempts.
     */
    private static boolean cancelled = false;
    /**
     * Directory used by openCachedFile; set only when isIndexValid succeeds or a download
     * completes, and cleared by clearCache.
     */
    private static File cacheDir = null;

    /**
     * Candidates are the external app files directory and then internal storage when media is
     * mounted, and only internal storage otherwise. The first candidate with free bytes above
     * spaceNeeded + 1 MB wins; for example, 10 MB needed requires more than 11 MB free. Returns
     * null after reporting -4 with a message to the user.
     */
    private static final File selectCacheDir(long spaceNeeded, OnResultListener listener) {
        File result = null;

        File[] ph = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                ph = new File[] {
                        AppCtrl.context.getExternalFilesDir(null),
                        AppCtrl.context.getFilesDir()
                };
            } else {
                ph = new File[] {
                        new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppCtrl.context.getPackageName() + "/files/"),
                        AppCtrl.context.getFilesDir()
                };
            }
        } else {
            ph = new File[] { AppCtrl.context.getFilesDir() };
        }

        // first location with at least 1 MB free beyond the required space
        for (int i = 0; i < ph.length; ++i) {
            try {
                // Assigned before the space check so that break keeps it; an exception or too
                // little space falls through to the reset below.
                result = ph[i];
                if (!result.exists()) {
                    result.mkdirs();
                }
                StatFs stat = new StatFs(result.getPath());
                long blocks = stat.getAvailableBlocks();
                if (stat.getBlockSize() * blocks > spaceNeeded + (1024 * 1024)) {
                    break;
                }
            } catch (Exception e) {
                // ignore
            }
            result = null;
        }

        if (result == null) {
            reportProgress(-4, listener, "Недостаточно свободного места! Для скачиваемых файлов необходимо: " + Formatter.formatFileSize(AppCtrl.context, spaceNeeded + (1024 * 1024)));
            return null;
        }

        // Works in a subdirectory named after the app ID, deleted first so files from an earlier
        // download cannot mix with the new ones.
        result = new File(result, "" + HCLib.getAppID());
        if (result.exists()) try {
            AndroidUtils.deleteDirectory(result);
        } catch (Exception e) {
            // ignore
        }
        // mkdir returns false if the delete above left the directory behind, which is reported as
        // error 19.
        if (!result.mkdir() || !result.exists()) {
            reportProgress(-4, listener, Strings.getProperty(Strings.TXT_ERROR) + " 19");
            return null;
        }

        try {
            // Writes a .nomedia marker into the directory; a write failure is ignored and the
            // directory is still returned.
            OutputStream out = new FileOutputStream(new File(result, ".nomedia"));
            out.write(1);
            Utils.closeOutputStream(out);
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    /**
     * Returns null when no cache is active, the name is null, or the file cannot be opened; the
     * caller must close the returned stream.
     */
    static final InputStream openCachedFile(String fileName) {
        InputStream result = null;
        if (cacheDir != null && fileName != null) {
            try {
                result = new FileInputStream(new File(cacheDir, fileName));
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Deletes the directory recorded in the global property and then forgets it both in memory and
     * in the saved properties, so isIndexValid fails until a new download completes.
     */
    static final void clearCache() {
        synchronized (cachePathKey) {
            try {
                String cacheDirStr = HCLib.getGlobalProperty(cachePathKey);
                if (cacheDirStr != null && cacheDirStr.length() > 0) {
                    AndroidUtils.deleteDirectory(new File(cacheDirStr));
                }
            } catch (Throwable t) {
                // ignore
            }
            cacheDir = null;
            HCLib.setGlobalProperty(cachePathKey, null);
            HCLib.saveGlobalProperties();
        }
    }

    // Non-negative values are percentages (capped at 100, sent only on change); negative values are status codes.
    private static final void reportProgress(int how, OnResultListener listener, String error) {
        // The error text is shown in a dialog before the code reaches the listener; listener must
        // be non-null on every path.
        if (error != null) {
            Utils.showMessage("Загрузка", error, Strings.getProperty(Strings.TXT_OK));
        }

        // Negative codes are forwarded every time; ProgressResultListener reads -1 as already
        // cached, -2 as start, -3 as finished, -4 as error and -5 as cancelled.
        if (how < 0) {
            listener.onResult(new Integer(how));
        } else if (progress != how) {
            if (how > 100) {
                how = 100;
            }
            progress = how;
            listener.onResult(new Integer(progress));
        }
    }

    /**
     * Index layout: an int version, a long count, then that many UTF names. It is valid only if
     * the version matches and every listed name exists under the stored path; on success it also
     * sets cacheDir. Any read or file error yields false.
     */
    private static final boolean isIndexValid(int version) {
        try {
            String cacheDirStr = HCLib.getGlobalProperty(cachePathKey);
            if (cacheDirStr != null && cacheDirStr.length() > 0) {
                File cacheDir = new File(cacheDirStr);
                File indexFile = new File(cacheDirStr, "index.kdsch");
                if (cacheDir.exists() && cacheDir.isDirectory() && indexFile.exists() && indexFile.isFile()) {
                    DataInputStream dis = new DataInputStream(new FileInputStream(indexFile));
                    if (dis.readInt() == version) {
                        long listSize = dis.readLong();
                        // If fewer names follow than the stored count, readUTF reaches end of file
                        // and the catch returns false.
                        for (long i = 0; i < listSize; ++i) {
                            String fname = dis.readUTF();
                            File file = new File(cacheDirStr + File.separator + fname);
                            if (!file.exists()) {
                                return false;
                            }
                        }
                        ContentCache.cacheDir = new File(cacheDirStr);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    /**
     * Blocks the caller until the listener sees a terminal code: true for finished or already
     * cached, false for error or cancel.
     */
    static final boolean downloadBlocking(int version, String set, String type) {
        ProgressResultListener waiter = new ProgressResultListener();
        ensureDownloaded(version, set, type, waiter);
        return ((Boolean) Utils.awaitResult(waiter)).booleanValue();
    }

    /**
     * Returns false when content is already current (sending -1 if a listener is given) and true
     * when a background download was started; a null listener is accepted only in the first case.
     */
    static final boolean ensureDownloaded(int version, String set, String type, OnResultListener listener) {
        synchronized (cachePathKey) {
            cancelled = false;
            if (isIndexValid(version)) {
                if (listener != null) {
                    reportProgress(-1, listener, null);
                }
                return false;
            }

            if (listener == null) {
                throw new IllegalArgumentException("listener==null");
            }

            (new Thread(new DownloadTask(version, set, type, listener))).start();
            Thread.yield();
            return true;
        }
    }

    /**
     * Canonical paths resolve ".." and links; the trailing separator stops a sibling such as
     * "/x/app12" from matching the directory "/x/app1".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Makes up to 5 attempts with a 5 s pause between them. Each attempt streams the body through
     * a CRC32 check, unzips every entry into baseDir and appends each name to indexStream. It
     * succeeds only if entry.size equals the total bytes extracted and entry.checksum equals the
     * CRC of the whole stream. On cancellation it reports -5 and returns false.
     */
    private static final boolean downloadArchive(FileEntry entry, String baseUrl, File baseDir, OnResultListener listener, int startProgress, double progressPerKb, DataOutputStream indexStream) {
        for (int i = 0; i < 5; ++i) {
            reportProgress(startProgress, listener, null);
            HttpConnection conn = null;
            InputStream in = null;
            ZipInputStream zis = null;
            try {
                conn = Utils.httpConnection(baseUrl + entry.name, "GET", null);
                if (conn != null && conn.getResponseCode() == HttpConnection.HTTP_OK) {
                    in = conn.openInputStream();

                    CheckedInputStream checked = new CheckedInputStream(in, new CRC32());
                    zis = new ZipInputStream(checked);
                    long compressedSize = 0;
                    int currentProgress = startProgress;

                    for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                        DataOutputStreamEx os = null;
                        try {
                            // Backslash separators in entry names are converted to the platform
                            // separator before the path is built.
                            String fname = ze.getName().replace("\\", File.separator);
                            File out = new File(baseDir.getPath() + File.separator + fname);
                            // Rejects names that would resolve outside baseDir, such as "../x";
                            // the exception is caught below and counts as a failed attempt.
                            if (!isInsideDir(baseDir, out)) {
                                throw new IOException("Invalid entry name: " + fname);
                            }
                            if (out.exists()) {
                                out.delete();
                            } else {
                                File oPath = out.getParentFile();
                                if (oPath != null && !oPath.exists()) {
                                    oPath.mkdirs();
                                }
                            }
                            os = new DataOutputStreamEx(new FileOutputStream(out, false));
                            int fileSize = 0;
                            byte[] buffer = new byte[1024];
                            for (int read; (read = zis.read(buffer)) != -1; ) {
                                if (cancelled) {
                                    reportProgress(-5, listener, null);
                                    return false;
                                }
                                fileSize += read;
                                os.write(buffer, 0, read);
                                // Progress grows per whole KB of the current file. For example,
                                // with progressPerKb 0.5 and 3000 bytes written, 3000/1024 = 2,
                                // which adds 1 percent.
                                reportProgress((int) (currentProgress + (fileSize / 1024) * progressPerKb), listener, null);
                            }
                            compressedSize += fileSize;
                            // Carries progress into the next entry; the partial KB left at the end
                            // of each file is dropped.
                            currentProgress = (int) (currentProgress + (fileSize / 1024) * progressPerKb);
                            indexStream.writeUTF(fname);
                        } finally {
                            Utils.closeOutputStream(os);
                            zis.closeEntry();
                        }
                    }
                    // drain the rest so the checksum covers the whole archive
                    while (checked.read() != -1) {
                    }
                    // Draining above lets the CRC cover bytes after the last entry as well, so the
                    // value can match the published checksum.
                    if (entry.size == compressedSize && entry.checksum == checked.getChecksum().getValue()) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                // retry
            } finally {
                Utils.closeInputStream(zis);
                Utils.closeConnection(conn);
            }
            // A cancel during the HTTP phase ends the retries without the 5 s sleep; -5 is then
            // reported once after the loop.
            if (cancelled) {
                break;
            }
            Utils.sleep(5 * 1000);
        }
        if (cancelled) {
            reportProgress(-5, listener, null);
        }
        return false;
    }

    /**
     * The decompressed metadata holds an int count and three longs written into sizes (download
     * size shown to the user, the index count, disk space needed), followed by count records of
     * name, size and checksum. Returns null on an empty response, a decompression failure or any
     * read error; sizes may already be partly filled by then.
     */
    private static final FileEntry[] fetchFileList(String metaUrl, long[] sizes) {
        FileEntry[] fileList = null;

        try {
            byte[] bytes = Utils.httpRequest(metaUrl, "GET", null);
            if (bytes != null && bytes.length != 0) {
                byte[] uncompressed = Utils.decompress(bytes);
                if (uncompressed == null) {
                    return null;
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(uncompressed);
                DataInputStream dis = new DataInputStream(bis);

                int count = dis.readInt();
                sizes[0] = dis.readLong();
                sizes[1] = dis.readLong();
                sizes[2] = dis.readLong();
                fileList = new FileEntry[count];

                for (int i = 0; i < fileList.length; ++i) {
                    String fname = dis.readUTF();
                    long fsize = dis.readLong();
                    long fchecksum = dis.readLong();
                    fileList[i] = new FileEntry(fname, fsize, fchecksum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileList = null;
        }

        return fileList;
    }

    /**
     * Returns the resolved URL first, if the resolver request succeeds and decodes to non-null,
     * and always ends with the fallback URL. {idx} is always "0".
     */
    private static final Vector<String> buildUrls(int version, String set, String type) {
        Vector<String> urls = new Vector<String>();
        String[] macro = { "{gid}", "{pfm}", "{ver}", "{set}", "{type}", "{idx}" };
        String[] values = { "" + HCLib.getAppID(), HCLib.getPlatformChar(), "" + version, set, type, "0" };

        try {
            String resolverUrl =
                    Utils.stringReplace(Utils.utfBytes2String(resolverUrlTemplate, true), macro, values);
            byte[] response = Utils.httpRequest(resolverUrl, "GET", null);
            resolverUrl = Utils.utfBytes2String(response, false);
            if (resolverUrl != null) {
                urls.addElement(resolverUrl);
            }
        } catch (Exception e) {
            // ignore
        }
        urls.addElement(Utils.stringReplace(Utils.utfBytes2String(fallbackUrlTemplate, true), macro, values));
        return urls;
    }

    /**
     * Only sets the flag; a running download notices it at its next buffer read or retry check.
     */
    static final void cancel() {
        cancelled = true;
    }

    /**
     * Returns false also when there is no active network, because calling isConnected on a null
     * NetworkInfo throws inside the try.
     */
    private static final boolean isNetworkAvailable() {
        try {
            ConnectivityManager connman = (ConnectivityManager) AppCtrl.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connman.getActiveNetworkInfo();
            if (active.isConnected()) {
                return true;
            }
            // Thrown only to reach the shared false branch.
            throw new Exception("no net");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs on the DownloadTask thread and is serialized on resolverUrlTemplate. For each URL it
     * clears the cache, fetches the list, confirms once with the user, picks a directory, writes
     * the index header and downloads every archive. A failed archive moves on to the next URL
     * unless the download was cancelled. Success saves the path and reports 100 and then -3; if
     * every URL fails, it reports -4.
     */
    static final boolean download(int version, String set, String type, OnResultListener listener) {
        synchronized (resolverUrlTemplate) {
            reportProgress(-2, listener, null);
            reportProgress(0, listener, null);

            if (set == null) {
                set = "";
            }
            if (type == null) {
                type = "";
            }

            // Reset after the initial reports so the later reportProgress(1) is delivered and
            // becomes the starting value for progressPerKb.
            progress = -1;
            if (!isNetworkAvailable()) {
                reportProgress(-4, listener, "Необходим доступ в интернет для загрузки дополнительных файлов. Пожалуйста, включите доступ и перезапустите игру.");
                return false;
            }

            Vector<String> urls = buildUrls(version, set, type);

            DataOutputStream indexStream = null;
            boolean downloadConfirmed = false;

            top:
            for (int i = 0; i < urls.size(); ++i) {
                try {
                    // Each URL starts with no recorded cache, so a half-finished earlier attempt
                    // is never accepted by isIndexValid.
                    clearCache();

                    String metaUrl = urls.elementAt(i);
                    int end = metaUrl.lastIndexOf("/");
                    // The URL needs a "/" that is not its last character; baseUrl keeps that
                    // slash, and archive names are appended to it.
                    if (end == -1 || end >= metaUrl.length() - 1) {
                        continue;
                    }
                    String baseUrl = metaUrl.substring(0, end + 1);
                    long[] sizes = new long[3];
                    FileEntry[] fileList = fetchFileList(metaUrl, sizes);
                    if (fileList == null || fileList.length < 1) {
                        continue;
                    }
                    long compressedSize = sizes[0];
                    long indexSize = sizes[1];
                    long spaceNeeded = sizes[2];

                    // The question is asked only for the first URL with a usable list; later URLs
                    // reuse the answer.
                    if (!downloadConfirmed) {
                        boolean confirmed = Utils.showQuestion("Загрузка",
                                "Необходимо скачать из интернета " + Formatter.formatFileSize(AppCtrl.context, compressedSize),
                                Strings.getProperty(Strings.TXT_OK),
                                Strings.getProperty(Strings.TXT_CANCEL)
                        );
                        downloadConfirmed = true;
                        if (!confirmed) {
                            reportProgress(-5, listener, null);
                            return false;
                        }
                    }

                    reportProgress(1, listener, null);
                    Thread.yield();

                    File baseDir = selectCacheDir(spaceNeeded, listener);
                    if (baseDir == null) {
                        return false;
                    }

                    // Header of version and the metadata's index count; downloadArchive appends
                    // the names, in the layout isIndexValid reads.
                    indexStream = new DataOutputStream(new FileOutputStream(new File(baseDir, "index.kdsch")));
                    indexStream.writeInt(version);
                    indexStream.writeLong(indexSize);
                    // Spreads the remaining percent over the needed space. For example, progress 1
                    // and spaceNeeded 99 MB (101376 KB) give 99 / 101376, about 0.00098 percent
                    // per KB.
                    double progressPerKb = (double) (100 - progress) / (double) (spaceNeeded / 1024);

                    for (int j = 0; j < fileList.length; ++j) {
                        if (!downloadArchive(fileList[j], baseUrl, baseDir, listener, progress, progressPerKb, indexStream)) {
                            if (cancelled) {
                                return false;
                            }
                            // Moves to the next URL; selectCacheDir wipes the partly filled
                            // directory again on the next pass.
                            continue top;
                        }
                        Thread.yield();
                    }

                    // The path is recorded only after every archive has passed its check, so an
                    // interrupted download never looks valid.
                    cacheDir = baseDir;
                    HCLib.setGlobalProperty(cachePathKey, baseDir.getPath());
                    HCLib.saveGlobalProperties();
                    reportProgress(100, listener, null);
                    Utils.sleep(100);
                    reportProgress(-3, listener, null);

                    return true;
                } catch (Throwable t) {
                    // ignore
                } finally {
                    // Closes the index on every exit from an attempt, including the returns and
                    // the continue.
                    Utils.closeOutputStream(indexStream);
                    indexStream = null;
                }
            }

            reportProgress(-4, listener, "Неудается скачать файлы. Попробуйте через некоторое время.");
            return false;
        }
    }
}
