package com.jalrorel.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class AsyncImage {

    /**
     * Makes the index get read from storage at most once, until reset clears this flag.
     */
    private static boolean cacheLoaded = false;

    /**
     * Maps url to {slot key, save time in millis as text, version}; its monitor guards every index
     * read and write.
     */
    private static final Hashtable cache = new Hashtable();
    /**
     * Held for a thread's whole run, so a thread started after the previous one cleared
     * loaderThread waits until that one has returned.
     */
    private static final Object loaderLock = new Object();
    /**
     * FIFO of images to fetch; an item stays here while it is being fetched.
     */
    private static final Vector pendingLoads = new Vector();

    private static final class LoaderThread extends Thread {

        /**
         * Takes the head without removing it, fetches it, then removes it. A failed network item
         * is retried once by appending it again: retryCount goes 0 to 1 and it is requeued; a
         * second failure makes 2, which is over 1, so loadError is set. A failed resource or
         * record store item gets loadError at once.
         */
        public void run() {
            synchronized (loaderLock) {
                // keep serving the queue after a failed item
                while (true) {
                    try {
                        while (true) {
                            AsyncImage item = null;
                            synchronized (pendingLoads) {
                                if (pendingLoads.size() <= 0) {
                                    // Clearing the reference under the queue lock lets the next
                                    // enqueue start a fresh thread; the identity check keeps a
                                    // newer thread's reference intact.
                                    if (loaderThread == this) {
                                        loaderThread = null;
                                    }
                                    return;
                                } else {
                                    item = (AsyncImage) pendingLoads.elementAt(0);
                                }
                            }
                            Utils.sleep(5);
                            if (item != null) {
                                // Items already decoded, or with no url, are only dequeued.
                                if (!item.isReady() && item.url != null) {
                                    if (!item.fetchAndDecode()) {
                                        if (sourceType(item.url) == NET && ++item.retryCount <= 1) {
                                            enqueue(item);
                                        } else {
                                            item.loadError = true;
                                        }
                                    }
                                }
                                // Removal comes after the fetch so waitLoad keeps blocking until
                                // the result is set.
                                synchronized (pendingLoads) {
                                    pendingLoads.removeElement(item);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * At most one reference, set in enqueue and cleared by the thread on an empty queue, both
     * under the pendingLoads lock.
     */
    private static LoaderThread loaderThread = null;

    /**
     * Stores an int length and then the bytes under a new slot key, then records the entry with
     * the current time and rewrites the index; any null argument does nothing.
     */
    private static final void putCache(String url, String version, byte[] data) {
        if (url == null || version == null || data == null) {
            return;
        }
        synchronized (cache) {
            loadCacheIndex();
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStreamEx dos = new DataOutputStreamEx(bout);
                dos.writeInt(data.length);
                dos.write(data);
                // If all slots are taken this wipes the whole cache first, so the new entry
                // becomes the only one.
                final String key = nextCacheKey();
                Utils.closeOutputStream(dos);
                Utils.saveData("AIRS9067" + key, bout.toByteArray());
                cache.put(url, new String[]{key, "" + System.currentTimeMillis(), version});
                saveCacheIndex();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the stored bytes only when the stored version equals the requested one; on a
     * mismatch the stale entry is deleted and null returned so the caller refetches. A failed read
     * also gives null.
     */
    private static final byte[] getCachedData(String url, String version) {
        synchronized (cache) {
            if (url == null || url.length() == 0 || version == null) {
                return null;
            }
            loadCacheIndex();
            DataInputStreamEx dis = null;
            byte[] data = null;
            try {
                String[] av = (String[]) cache.get(url);
                if (av != null && av[0] != null) {
                    if (version.equals(av[2])) {
                        dis = Utils.loadData("AIRS9067" + av[0]);
                        data = new byte[dis.readInt()];
                        dis.readFully(data);
                    } else {
                        deleteCache(url);
                    }
                }
            } catch (Exception e) {
                data = null;
            } finally {
                Utils.closeInputStream(dis);
            }
            return data;
        }
    }

    /**
     * Strips the scheme prefix for res and rms urls; any failure, or a url of type NONE, gives
     * null.
     */
    private static final byte[] fetchData(String url) {
        byte[] data = null;
        DataInputStreamEx dis = null;
        try {
            switch (sourceType(url)) {
                case RES:
                    dis = new DataInputStreamEx(Utils.getResourceAsStream(url
                            .substring("res://".length())));
                    data = dis.readStreamToEnd();
                    break;

                case FLASH:
                    dis = Utils.loadData(url.substring("rms://".length()));
                    data = dis.readStreamToEnd();
                    break;

                case NET:
                    data = Utils.httpRequest(url, "GET", null);
                    break;
            }
        } catch (Exception e) {
        } finally {
            Utils.closeInputStream(dis);
        }
        return data;
    }

    private static final int NONE = -1;
    private static final int RES = 0;
    private static final int FLASH = 1;
    private static final int NET = 2;

    private static final int sourceType(String url) {
        if (url != null) {
            if (url.length() != 0) {
                if (url.startsWith("res://")) {
                    return RES;
                } else if (url.startsWith("rms://")) {
                    return FLASH;
                } else {
                    return NET;
                }
            }
        }
        return NONE;
    }

    /**
     * Only the descriptive fields are read, so the result has nothing loaded.
     */
    public static final AsyncImage createAsyncImageFrom(DataInputStreamEx dis) throws IOException {
        AsyncImage image = new AsyncImage();
        image.readFrom(dis);
        return image;
    }

    private String url = null;
    private String animationUrl = null;
    private int width = 0;
    private int height = 0;
    private String version = null;
    private boolean animated = false;
    private javax.microedition.lcdui.Image image = null;

    /**
     * Raw, undecoded bytes: index 0 from url, index 1 from animationUrl.
     */
    private byte[][] frames = null;

    private int retryCount = 0;

    /**
     * Makes load a no-op until unload clears it.
     */
    private boolean loadRequested = false;

    private boolean loadError = false;

    private AsyncImage() {
    }

    /**
     * A null version turns off caching of network downloads for this image.
     */
    public AsyncImage(String url, int w, int h, String version) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("null url");
        }
        this.url = url;
        this.width = w;
        this.height = h;
        this.version = version;
        animated = false;
    }

    /**
     * With both flags set the calling thread blocks, polling, until the loader has processed this
     * image.
     */
    public AsyncImage(String url, int w, int h, String version, boolean loadNow, boolean waitIfLoading) {
        this(url, w, h, version);
        if (loadNow) {
            load();
            if (waitIfLoading) {
                waitLoad();
            }
        }
    }

    public AsyncImage(String url, String animationUrl, int w, int h, String version) {
        if (url == null || url.length() == 0 || animationUrl == null || animationUrl.length() == 0) {
            throw new IllegalArgumentException("null url");
        }
        this.url = url;
        this.animationUrl = animationUrl;
        this.width = w;
        this.height = h;
        this.version = version;
        animated = true;
    }

    public AsyncImage(String url, String animationUrl, int w, int h, String version, boolean loadNow, boolean waitIfLoading) {
        this(url, animationUrl, w, h, version);
        if (loadNow) {
            load();
            if (waitIfLoading) {
                waitLoadAnimation();
            }
        }
    }

    /**
     * url stays null, so load never queues this object and unload keeps the image.
     */
    public AsyncImage(javax.microedition.lcdui.Image image) {
        this.image = image;
        animated = false;
    }

    /**
     * Accepts null or exactly two arrays; null leaves the animation not ready.
     */
    public AsyncImage(byte[][] data) {
        if (data != null && data.length != 2) {
            throw new IllegalArgumentException("anm size: " + data.length);
        }
        this.frames = data;
        animated = true;
    }

    /**
     * For each url it tries the cache, then fetches, and caches a network result when a version is
     * set, returning false on the first empty result. frames or image is assigned only after every
     * part succeeded, so a partial load never looks ready. Catching Throwable also covers errors
     * thrown while decoding the image.
     */
    private boolean fetchAndDecode() {
        boolean okay = false;
        try {
            byte[][] data = new byte[isAnimation() ? 2 : 1][];

            String[] urls = isAnimation() ? new String[]{url, animationUrl} : new String[]{url};

            for (int i = 0; i < data.length; i++) {
                // try to find in cache
                data[i] = getCachedData(urls[i], this.version);
                if (data[i] == null || data[i].length == 0) {
                    // fetch
                    data[i] = fetchData(urls[i]);
                    // optionally cache
                    if (data[i] != null && data[i].length > 0) {
                        if (version != null && sourceType(urls[i]) == NET) {
                            putCache(urls[i], version, data[i]);
                        }
                    }
                }
                if (data[i] == null || data[i].length == 0) {
                    return false;
                }
            }
            if (isAnimation()) {
                this.frames = data;
            } else {
                this.image = javax.microedition.lcdui.Image.createImage(data[0], 0, data[0].length);
            }
            okay = true;
        } catch (Throwable e) {
        }
        return okay;
    }

    /**
     * Deletes every slot record, ignoring failures for single entries, then clears the map and
     * writes an empty index.
     */
    public static final void deleteAllCache() {
        synchronized (cache) {
            loadCacheIndex();
            Enumeration keys = cache.keys();
            while (keys.hasMoreElements()) {
                try {
                    String url = (String) keys.nextElement();
                    Utils.deleteData("AIRS9067" + ((String[]) cache.get(url))[0]);
                } catch (Exception e) {
                }
            }
            cache.clear();
            saveCacheIndex();
        }
    }

    public static final void deleteCache(String url) {
        synchronized (cache) {
            if (url != null && url.length() > 0) {
                loadCacheIndex();
                String[] entry = (String[]) cache.get(url);
                String key = entry != null ? entry[0] : null;
                if (key != null) {
                    Utils.deleteData("AIRS9067" + key);
                    cache.remove(url);
                    saveCacheIndex();
                }
            }
        }
    }

    /**
     * Index format: an int count, then per entry the url and three XUTF strings. Entries whose
     * save time is 14 days or more from now, in either direction, are dropped and their records
     * deleted. A missing or broken index keeps whatever was read so far, and the flag is set
     * anyway, so a failed read is not retried.
     */
    private static final void loadCacheIndex() {
        synchronized (cache) {
            if (!cacheLoaded) {
                cache.clear();
                try {
                    DataInputStreamEx dis = Utils.loadData("AIRS9067");
                    // 1000*60*60*24*14 is 1,209,600,000, which fits in an int before widening to
                    // long.
                    final long TWO_WEEKS_MILLIS = 1000 * 60 * 60 * 24 * 14;
                    long time = System.currentTimeMillis();
                    for (int i = dis.readInt(); i-- > 0;) {
                        String url = dis.readXUTF();
                        String[] av = new String[3];
                        for (int j = 0; j < av.length; ++j) {
                            av[j] = dis.readXUTF();
                        }
                        long mod = 0;
                        try {
                            mod = Long.parseLong(av[1]);
                        } catch (Exception e) {
                        }
                        // An entry saved 15 days ago is deleted; an unparseable time leaves mod at
                        // 0, so the difference is huge and the entry is dropped.
                        if (Math.abs(time - mod) < TWO_WEEKS_MILLIS) {
                            cache.put(url, av);
                        } else {
                            Utils.deleteData("AIRS9067" + av[0]);
                        }
                    }
                    Utils.closeInputStream(dis);
                } catch (Exception e) {
                }
                cacheLoaded = true;
            }
        }
    }

    /**
     * Writes the same format loadCacheIndex reads; on failure the stored index is left as it was.
     */
    private static final void saveCacheIndex() {
        synchronized (cache) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStreamEx dos = new DataOutputStreamEx(bout);
                dos.writeInt(cache.size());
                Enumeration en = cache.keys();
                while (en.hasMoreElements()) {
                    String url = (String) en.nextElement();
                    String[] av = (String[]) cache.get(url);
                    dos.writeXUTF(url);
                    for (int i = 0; i < av.length; ++i) {
                        dos.writeXUTF(av[i]);
                    }
                }
                Utils.closeOutputStream(dos);
                Utils.saveData("AIRS9067", bout.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the lowest unused decimal key from "0" to "99": with "0", "1" and "3" in use it
     * returns "2". When all 100 are used it deletes the whole cache and returns "0".
     */
    private static final String nextCacheKey() {
        synchronized (cache) {
            loadCacheIndex();
            for (int i = 0; i < 100; ++i) {
                boolean found = false;
                Enumeration en = cache.keys();
                while (en.hasMoreElements()) {
                    String[] av = (String[]) cache.get((String) en.nextElement());
                    if (("" + i).equals(av[0])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return "" + i;
                }
            }
            deleteAllCache();
            return "0";
        }
    }

    /**
     * Only forgets the in-memory index, which is reread from storage on next use; stored records
     * stay. Images dropped from the queue keep loadRequested set, so load will not queue them
     * again until unload.
     */
    public static final void reset() {
        synchronized (cache) {
            cache.clear();
            cacheLoaded = false;
            pendingLoads.removeAllElements();
        }
    }

    public byte[][] getAnimation() {
        return frames;
    }

    /**
     * Animations and images not yet decoded report the size given at construction; a decoded still
     * image reports its real size.
     */
    public int getHeight() {
        if (isAnimation() || image == null) {
            return height;
        } else {
            return image.getHeight();
        }
    }

    public javax.microedition.lcdui.Image getImage() {
        return image;
    }

    public String getURL() {
        return url;
    }

    public int getWidth() {
        if (isAnimation() || image == null) {
            return width;
        } else {
            return image.getWidth();
        }
    }

    public boolean isAnimation() {
        return animated;
    }

    public boolean isLoadingError() {
        return loadError;
    }

    public boolean isReady() {
        return (isAnimation() && frames != null) || (!isAnimation() && image != null);
    }

    /**
     * Clears loadError and queues only an image that is not ready and has a url, but marks it
     * requested either way.
     */
    public void load() {
        synchronized (pendingLoads) {
            // don't enqueue an image that was already requested
            if (!loadRequested) {
                loadError = false;
                if (!isReady() && url != null && url.length() > 0) {
                    enqueue(this);
                }
                loadRequested = true;
            }
        }
    }

    /**
     * Field order must match writeTo; no image data is restored.
     */
    public void readFrom(DataInputStreamEx dis) throws IOException {
        animated = dis.readBoolean();
        url = dis.readXUTF();
        animationUrl = dis.readXUTF();
        width = dis.readInt();
        height = dis.readInt();
        version = dis.readXUTF();
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Only url-backed images drop their data and leave the queue, so wrapped images keep theirs;
     * loadRequested is always cleared so the next load fetches again, from the cache where
     * possible.
     */
    public void unload() {
        synchronized (pendingLoads) {
            if (url != null && url.length() > 0) {
                pendingLoads.removeElement(this);
                this.image = null;
                this.frames = null;
            }
            loadRequested = false;
        }
    }

    private static final void enqueue(AsyncImage uimg) {
        synchronized (pendingLoads) {
            pendingLoads.addElement(uimg);
            // start the loader thread
            if (loaderThread == null) {
                loaderThread = new LoaderThread();
                loaderThread.start();
            }
        }
    }

    /**
     * Polls every 10 ms while this image is queued; it returns at once if never queued, and gives
     * null for animations or after a failure.
     */
    public javax.microedition.lcdui.Image waitLoad() {
        while (pendingLoads.contains(this)) {
            Utils.sleep(10);
        }
        return getImage();
    }

    public byte[][] waitLoadAnimation() {
        waitLoad();
        return getAnimation();
    }

    /**
     * Writes the fields in the order readFrom expects.
     */
    public void writeTo(DataOutputStreamEx dos) throws IOException {
        dos.writeBoolean(animated);
        dos.writeXUTF(url);
        dos.writeXUTF(animationUrl);
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeXUTF(version);
    }
}
