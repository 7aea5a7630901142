/*
 * Queues analytics events in memory, stores them with the profile language and user id, and posts
 * them as one JSON array over HTTP. init does anything only when the enabled property is true; it
 * reloads the stored queue and then marks the tracker supported, after which track appends events
 * and dispatchIfDue starts a background send once 30 events are queued or the event type is an
 * auto-send name. run builds a header object followed by each event's JSON, posts it, and on a "0"
 * reply drops the sent entries and saves the queue; destroy also saves it. storeKeyBytes locks
 * storage access, defaultUrl locks each send, and events locks the list itself.
 */
package com.jalrorel.sdk;

import com.jalrorel.sdk.android.AppCtrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.AndroidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsTracker implements Analytics.AnalyticsProvider, Runnable {
    /**
     * Event types that start a send at once even when the queue holds fewer than 30 entries;
     * matched by exact string equality with EventEntry.type.
     */
    private static final String[] autoEventNames = new String[]{"app_start", "iap_ok", "banner_press"};
    /**
     * Bytes of the fallback endpoint used when the property named by urlPropertyKey is unset; the
     * array is also the lock that makes concurrent run calls post one after another.
     */
    private static final byte[] defaultUrl = new byte[]{(byte) 104, (byte) 116, (byte) 116, (byte) 112, (byte) 58, (byte) 47, (byte) 47, (byte) 103, (byte) 97, (byte) 109, (byte) 101, (byte) 115, (byte) 116, (byte) 97, (byte) 116, (byte) 115, (byte) 46, (byte) 104, (byte) 101, (byte) 114, (byte) 111, (byte) 99, (byte) 114, (byte) 97, (byte) 102, (byte) 116, (byte) 46, (byte) 99, (byte) 111, (byte) 109, (byte) 47, (byte) 103, (byte) 97, (byte) 109, (byte) 101, (byte) 95, (byte) 101, (byte) 118, (byte) 101, (byte) 110, (byte) 116, (byte) 47};
    /**
     * Bytes of the property name read by init; the tracker stays unsupported unless that boolean
     * property is true.
     */
    private static final byte[] enabledKey = new byte[]{(byte) 72, (byte) 67, (byte) 65, (byte) 78, (byte) 65, (byte) 76, (byte) 89, (byte) 84, (byte) 73, (byte) 67, (byte) 83, (byte) 95, (byte) 69, (byte) 78, (byte) 65, (byte) 66, (byte) 76, (byte) 69, (byte) 68};
    /**
     * Static queue shared by every instance; each access in this class happens inside
     * synchronized(events).
     */
    private static final Vector<EventEntry> events = new Vector<>();
    /**
     * Cap applied at the end of each run by dropping the oldest entries; track does not check it,
     * so the queue can grow past it between sends.
     */
    private static final int maxQueueItems = 1000;
    /**
     * Bytes of the storage key for the saved queue; the array also serves as the lock around init,
     * loadQueue and saveQueue.
     */
    private static final byte[] storeKeyBytes;
    /**
     * Longest event type or slot string placed in the JSON body.
     */
    private static final int strFieldLen = 255;
    private static final byte[] urlPropertyKey;
    private String gameType;
    private String language;
    private String referrer;
    /**
     * dispatch and dispatchIfDue start no thread while this is true.
     */
    private boolean sending;
    /**
     * False until init finds the enabled property; until then track, dispatch and dispatchIfDue do
     * nothing.
     */
    private boolean supported;
    private String userId;

    /**
     * One queued event: a millisecond timestamp, a type and slot values, of which toJson sends at
     * most the first five.
     */
    private static final class EventEntry {
        private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        public String[] slots = null;
        public long timeMillis = 0;
        public String type = null;

        static {
            // All entries share this formatter, so every "time" field is written in UTC whatever
            // the device time zone.
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Gives an empty string instead of throwing if formatting fails, so one bad timestamp does
         * not stop the request body from being built.
         */
        private static final String formatTime(long timeMsec) {
            String ts = "";
            try {
                ts = timestampFormat.format(new Date(timeMsec));
            } catch (Throwable tt) {
                tt.printStackTrace();
            }
            return ts;
        }

        private final void set(long timeMillis, String type, String[] slots) {
            this.timeMillis = timeMillis;
            this.type = type;
            this.slots = slots;
        }

        public EventEntry(long timeMillis, String type, String[] slots) {
            set(timeMillis, type, slots);
        }

        /**
         * Reads fields in the order write emits them (time, type, slots); changing either side
         * breaks loading of queues saved earlier.
         */
        public final void read(DataInputStreamEx dis) throws IOException {
            this.timeMillis = dis.readLong();
            this.type = dis.readXUTF();
            this.slots = dis.readXUTFs();
        }

        public final void write(DataOutputStreamEx dos) throws IOException {
            dos.writeLong(this.timeMillis);
            dos.writeXUTF(this.type);
            dos.writeXUTFs(this.slots);
        }

        /**
         * Example: slots {"a", null, "c"} produce slot1 "a" and slot3 "c"; slot2 is omitted and
         * any slot after the fifth is ignored.
         */
        public final JSONObject toJson() throws JSONException {
            JSONObject evJson = new JSONObject();
            evJson.put("time", formatTime(this.timeMillis) + "");
            evJson.put("type", AnalyticsTracker.truncate(this.type, AnalyticsTracker.strFieldLen));
            if (this.slots != null && this.slots.length > 0) {
                for (int i = 0; i < this.slots.length; i++) {
                    if (i >= 5) {
                        break;
                    }
                    if (this.slots[i] != null) {
                        evJson.put("slot" + (i + 1), AnalyticsTracker.truncate(this.slots[i], AnalyticsTracker.strFieldLen));
                    }
                }
            }
            return evJson;
        }

        /**
         * Used by loadQueue, which fills the fields through read.
         */
        public EventEntry() {
        }
    }

    static {
        storeKeyBytes = new byte[]{(byte) 104, (byte) 99, (byte) 97, (byte) 57, (byte) 48, (byte) 52, (byte) 54, (byte) 49, (byte) 57};
        urlPropertyKey = new byte[]{(byte) 72, (byte) 67, (byte) 83, (byte) 84, (byte) 65, (byte) 84, (byte) 95, (byte) 85, (byte) 82, (byte) 76};
    }

    /**
     * Starts unsupported with no cached profile data; init must run before track or dispatch have
     * any effect.
     */
    public AnalyticsTracker() {
        this.supported = false;
        this.gameType = null;
        this.language = null;
        this.userId = null;
        this.referrer = null;
        this.sending = false;
    }

    /**
     * Writes language, user id, event count and then each event into one byte array and stores it
     * under the storeKeyBytes key, the layout loadQueue reads back. Profile info is refreshed
     * first so the saved language and user id match the current profile. An exception before
     * saveData skips the save and is only printed.
     */
    private final void saveQueue() {
        synchronized (storeKeyBytes) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStreamEx dos = new DataOutputStreamEx(bos);
                synchronized (events) {
                    refreshProfileInfo();
                    int count = events.size();
                    dos.writeXUTF(this.language);
                    dos.writeXUTF(this.userId);
                    dos.writeInt(count);
                    for (int i = 0; i < count; i++) {
                        events.elementAt(i).write(dos);
                    }
                }
                Utils.saveData(new String(storeKeyBytes), bos.toByteArray());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Called from track with the events lock held; it only starts a send thread and never sends
     * inline. Example: a 10th event of type "app_start" triggers a send, a 10th of another type
     * does not, and any event does once 30 are queued.
     */
    private final void dispatchIfDue(EventEntry ev) {
        if (!isSupported() || this.sending) {
            return;
        }
        if (events.size() >= 30) {
            dispatch();
        } else if (ev != null) {
            for (int i = 0; i < autoEventNames.length; i++) {
                if (autoEventNames[i] != null && autoEventNames[i].equals(ev.type)) {
                    dispatch();
                    return;
                }
            }
        }
    }

    /**
     * Null becomes "" and longer strings are cut to maxValue characters, e.g. truncate("en-US-x",
     * 5) gives "en-US".
     */
    private static final String truncate(String input, int maxValue) {
        if (input == null) {
            input = "";
        } else if (input.length() > maxValue) {
            input = input.substring(0, maxValue);
        }
        return input;
    }

    /**
     * Built fresh for each request and placed first in the array, ahead of the events; each field
     * has its own length cap.
     */
    private final JSONObject buildHeader() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("game_id", HCLib.getAppID() + "");
        json.put("game_type", truncate(getGameType(), 24));
        json.put("prov_id", HCLib.getProviderID() + "");
        json.put("port_id", HCLib.getPortID() + "");
        // Not truncated; holds a decimal account id or "".
        json.put("user_id", getUserId());
        json.put("device_id", truncate(Utils.getDeviceID(), 64));
        json.put("channel", truncate(Strings.getProperty("channel", ""), 32));
        json.put("phone_sys_id", truncate(Utils.getDeviceName(), 128));
        json.put("version", truncate(HCLib.getAppVersion(), 16));
        json.put("lang", truncate(getLanguage(), 5));
        json.put("referrer", truncate(getReferrer(), 255));
        json.put("hcsdk_version", truncate("1.6.17-j", 10));
        return json;
    }

    /**
     * Reads the GAME_TYPE property once and caches it, defaulting to "unknown".
     */
    private final String getGameType() {
        if (this.gameType == null) {
            this.gameType = Strings.getProperty("GAME_TYPE", "unknown");
        }
        return this.gameType;
    }

    private final String getUserId() {
        if (this.userId == null) {
            return "";
        }
        return this.userId;
    }

    private final String getLanguage() {
        if (this.language == null) {
            return "";
        }
        return this.language;
    }

    private final String getReferrer() {
        if (this.referrer == null) {
            return "";
        }
        return this.referrer;
    }

    /**
     * Re-reads the language code and the account id of the active profile; any exception leaves
     * the field null, which the getters turn into "". A negative account id counts as no user.
     */
    private final void refreshProfileInfo() {
        this.language = null;
        try {
            this.language = Strings.getLocalizationsShort()[Strings.getActiveLocalizationIndex()];
        } catch (Exception e) {
        }
        this.userId = null;
        try {
            YourCraftProfile pr = ProfileManager.getActiveProfile();
            if (pr != null) {
                int id = pr.getAccountID();
                if (id >= 0) {
                    this.userId = "" + id;
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Reads the stored referrer from Android shared preferences; any exception leaves it null.
     */
    private final void refreshReferrer() {
        this.referrer = null;
        try {
            this.referrer = AppCtrl.context.getSharedPreferences(AndroidUtils.REFERRER_PARAM, android.content.Context.MODE_PRIVATE).getString(AndroidUtils.REFERRER_PARAM, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void destroy() {
        // Saves the queue so events not yet sent are reloaded by the next init.
        saveQueue();
    }

    @Override
    public final void dispatch() {
        if (isSupported() && !this.sending) {
            Thread thread = new Thread(this);
            thread.start();
            Thread.yield();
        }
    }

    @Override
    public void init() {
        if (Strings.getProperty(new String(enabledKey), false)) {
            synchronized (storeKeyBytes) {
                synchronized (events) {
                    refreshReferrer();
                    refreshProfileInfo();
                    events.removeAllElements();
                    loadQueue();
                    this.supported = true;
                }
            }
        }
    }

    @Override
    public boolean isSupported() {
        return this.supported;
    }

    @Override
    public void run() {
        this.sending = true;
        synchronized (defaultUrl) {
            this.sending = false;
            try {
                int count;
                String json = null;
                synchronized (events) {
                    count = events.size();
                    if (count > 0) {
                        JSONArray evArr = new JSONArray();
                        evArr.put(buildHeader());
                        for (int i = 0; i < count; i++) {
                            evArr.put(events.elementAt(i).toJson());
                        }
                        json = evArr.toString();
                    }
                }
                if (json != null) {
                    try {
                        String urlStr = Strings.getProperty(new String(urlPropertyKey), new String(defaultUrl));
                        String[][] strArr2 = new String[1][];
                        strArr2[0] = new String[]{"Content-type", "application/json; charset=utf-8"};
                        byte[] response = Utils.httpRequest(urlStr, "POST", json.getBytes(), strArr2);
                        String res = response == null ? null : new String(response);
                        if ("0".equals(res)) {
                            synchronized (events) {
                                // Removes only the first count entries: with 12 queued at the
                                // snapshot and 3 added during the request, a "0" reply leaves
                                // those 3.
                                int toRemove = 0;
                                while (toRemove < count && events.size() > 0) {
                                    events.remove(0);
                                    toRemove++;
                                }
                            }
                            saveQueue();
                        }
                    } catch (UnknownHostException e) {
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // Runs after success or failure alike, so the queue holds at most maxQueueItems
            // entries when each send finishes.
            synchronized (events) {
                while (events.size() > maxQueueItems) {
                    events.remove(0);
                }
            }
        }
    }

    @Override
    public void track(String evType, String[][] slotInput) {
        if (isSupported() && evType != null) {
            synchronized (events) {
                String[] ss = null;
                if (slotInput != null) {
                    ss = null;
                    if (slotInput.length > 0) {
                        ss = new String[slotInput.length];
                        for (int i = 0; i < slotInput.length; i++) {
                            if (slotInput[i] != null) {
                                if (slotInput[i].length >= 2) {
                                    ss[i] = slotInput[i][1];
                                }
                            }
                        }
                    }
                }
                EventEntry event = new EventEntry(System.currentTimeMillis(), evType, ss);
                events.addElement(event);
                dispatchIfDue(event);
            }
        }
    }

    /**
     * Reads the layout saveQueue writes and appends the events; with no stored data the stream is
     * null and the queue is unchanged. A read error partway keeps the events read before it and is
     * printed.
     */
    private final void loadQueue() {
        synchronized (storeKeyBytes) {
            try {
                DataInputStreamEx dis = Utils.loadData(new String(storeKeyBytes));
                synchronized (events) {
                    if (dis != null) {
                        this.language = dis.readXUTF();
                        this.userId = dis.readXUTF();
                        int count = dis.readInt();
                        for (int i = 0; i < count; i++) {
                            EventEntry ev = new EventEntry();
                            ev.read(dis);
                            events.add(ev);
                        }
                    }
                }
                Utils.closeInputStream(dis);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
