/*
 * Base for stored user profiles: a key/value property table, an array of achievement flags, and
 * the slot number and name that identify the profile. load reads a version, the properties and the
 * achievement bytes, then hands the rest of the stream to the subclass's onLoad; save writes the
 * same layout followed by onSave, so both sides must keep that order. Permanent properties are
 * kept under a fixed key prefix with a one-character backup flag before the value, and scores are
 * permanent properties under a second prefix. profileLock guards achievements, load and save,
 * while the property table is synchronised on itself; init must run first so new achievement
 * arrays get the right size.
 */
package com.jalrorel.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

abstract class ProfileBase {
    /**
     * Size of each new achievement array, set by init.
     */
    private static final XInt achievementLimit = new XInt(0);
    private static Command actionCommand = null;
    private static Command closeCommand = null;
    static final Object dataLock = new Object();
    /**
     * Written by CommandHandler: 1 for the close or dismiss command, 2 for the action command.
     */
    private static byte dialogResult = 0;
    private static final CommandHandler listener = new CommandHandler();
    static final Object profileLock = new Object();
    /**
     * Data version written by save; load passes the stored value to onLoad.
     */
    static int version = 0;
    private byte[] achievementBits;
    private final Hashtable properties;
    private String profileName;
    private int profileSlot;

    /**
     * Records in dialogResult which command closed a dialog; any other command leaves it
     * unchanged.
     */
    static final class CommandHandler implements CommandListener {
        private final XInt[] counters = XInt.createArray(6, 6);

        CommandHandler() {
        }

        final XInt[] getCounters() {
            return this.counters;
        }

        @Override
        public void commandAction(Command c, Displayable d) {
            if (c == ProfileBase.closeCommand || c == Alert.DISMISS_COMMAND) {
                ProfileBase.dialogResult = (byte) 1;
            } else if (c == ProfileBase.actionCommand) {
                ProfileBase.dialogResult = (byte) 2;
            }
        }
    }

    protected abstract void onActivate();

    protected abstract void onDemoDialog(String caption, String text, String positive, String negative, String extra);

    protected abstract void onLoad(DataInputStreamEx dis, int version) throws IOException;

    protected abstract void onSave(DataOutputStreamEx dos) throws IOException;

    protected ProfileBase() {
        this.profileSlot = -1;
        this.profileName = null;
        this.achievementBits = null;
        this.properties = new Hashtable();
    }

    static final void init(int achievementCount, int dataVersion) {
        achievementLimit.set(achievementCount);
        ProfileBase.version = dataVersion;
    }

    /**
     * Key is the storage key, then the getFileSuffix result, then the slot number. save passes
     * true while load and deleteProfile pass false; the two differ only when HCLib.isDefUp()
     * returns true.
     */
    final String getProfilePath(boolean rms) {
        return ProfileManager.getStorageKey() + getFileSuffix(rms) + getProfileRMSID();
    }

    final Hashtable getProperties() {
        return this.properties;
    }

    static final CommandHandler getCommandListener() {
        return listener;
    }

    /**
     * A null prefix or suffix matches any key; returns a new vector, so callers can walk it
     * without holding the lock.
     */
    final Vector findKeys(String prefix, String suffix) {
        synchronized (this.properties) {
            Vector keys = new Vector();
            Enumeration en = this.properties.keys();
            while (en.hasMoreElements()) {
                String s = (String) en.nextElement();
                if ((prefix == null || s.startsWith(prefix)) && (suffix == null || s.endsWith(suffix))) {
                    keys.addElement(s);
                }
            }
            return keys;
        }
    }

    /**
     * Returns false for a null id or a slot that is negative or not a number, without changing
     * anything. Otherwise it returns true even when reading fails, keeping whatever fields were
     * read before the exception.
     */
    final boolean load(String[] profileId) {
        boolean loaded = false;
        synchronized (profileLock) {
            if (profileId != null) {
                if (Utils.str2int(profileId[0], -1) >= 0) {
                    setProfileId(profileId);
                    try {
                        DataInputStreamEx dis = Utils.loadData(getProfilePath(false));
                        int version = dis.readInt();
                        readProperties(dis);
                        // Achievements are stored as a length and then raw bytes; addAchievements
                        // ORs them into the current flags rather than replacing them.
                        byte[] achievements = new byte[dis.readInt()];
                        dis.readFully(achievements);
                        addAchievements(achievements);
                        onLoad(dis, version);
                        Utils.closeInputStream(dis);
                    } catch (Exception exception) {
                    }
                    loaded = true;
                }
            }
            return loaded;
        }
    }

    /**
     * profileId[0] is the slot as text, with -1 when it does not parse, and profileId[1] is the
     * name.
     */
    final void setProfileId(String[] profileId) {
        this.profileSlot = Utils.str2int(profileId[0], -1);
        this.profileName = profileId[1];
    }

    final String[] getProfileId() {
        String[] strArr = new String[2];
        strArr[0] = this.profileSlot + "";
        strArr[1] = this.profileName;
        return strArr;
    }

    /**
     * Returns true only if the flag was 0 before; an id outside the array is ignored and returns
     * false.
     */
    public boolean addAchievement(int id) {
        boolean changed = false;
        synchronized (profileLock) {
            if (this.achievementBits == null) {
                this.achievementBits = new byte[achievementLimit.get()];
            }
            if (id >= 0 && id < this.achievementBits.length) {
                if (this.achievementBits[id] == 0) {
                    changed = true;
                }
                this.achievementBits[id] = (byte) 1;
            }
        }
        return changed;
    }

    public byte[] addAchievements(byte[] value) {
        synchronized (profileLock) {
            if (this.achievementBits == null) {
                this.achievementBits = new byte[achievementLimit.get()];
            }
            if (value != null) {
                for (int i = 0; i < this.achievementBits.length && i < value.length; i++) {
                    // Only the low bit of each byte counts: an existing 0 with a loaded 3 becomes
                    // 1. Positions past the end of either array are left alone.
                    this.achievementBits[i] = (byte) (this.achievementBits[i] & 1 | value[i] & 1);
                }
            }
            return getAchievements();
        }
    }

    final void readProperties(DataInputStreamEx dis) throws IOException {
        synchronized (this.properties) {
            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                // Keys are stored without the prefix; it is added back here, matching
                // writeProperties, which strips it.
                putProperty("_9dTyU89_" + dis.readXUTF(), dis.readXUTF());
            }
        }
    }

    /**
     * copy=true writes only values whose first character is "1", the ones set with backup; values
     * keep their flag character.
     */
    final void writeProperties(DataOutputStreamEx dos, boolean copy) throws IOException {
        synchronized (this.properties) {
            Vector pkeys = listPropertyKeys(copy);
            dos.writeInt(pkeys.size());
            for (int i = 0; i < pkeys.size(); i++) {
                String s = (String) pkeys.elementAt(i);
                dos.writeXUTF(s.substring("_9dTyU89_".length()));
                dos.writeXUTF(getExtraData(s));
            }
        }
    }

    /**
     * Copies every key as it is, overwriting entries that already have the same key.
     */
    final void copyPropertiesFrom(ProfileBase source) {
        synchronized (this.properties) {
            Vector keys = source.findKeys(null, null);
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    String key = (String) keys.elementAt(i);
                    putProperty(key, source.getExtraData(key));
                }
            }
        }
    }

    /**
     * Returns score names with both prefixes removed.
     */
    String[] getScoreKeys() {
        synchronized (this.properties) {
            Vector vKeys = findKeys("_9dTyU89__9fYYScR01_", null);
            String[] ret = new String[vKeys.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = ((String) vKeys.elementAt(i)).substring("_9dTyU89__9fYYScR01_".length());
            }
            return ret;
        }
    }

    public boolean getAchievement(int id) {
        boolean value = false;
        synchronized (profileLock) {
            if (this.achievementBits == null) {
                this.achievementBits = new byte[achievementLimit.get()];
            }
            if (id >= 0 && id < this.achievementBits.length && this.achievementBits[id] == 1) {
                value = true;
            }
        }
        return value;
    }

    protected String getDefString() {
        return Utils.getDefaultString();
    }

    public final String getExtraData(String key) {
        String value;
        synchronized (this.properties) {
            value = (String) this.properties.get(key);
            if (value != null) {
                value = new String(value);
            }
        }
        return value;
    }

    public byte[] getAchievements() {
        byte[] retValue;
        synchronized (profileLock) {
            if (this.achievementBits == null) {
                this.achievementBits = new byte[achievementLimit.get()];
            }
            // Callers get a new array, so changing it does not touch the profile's flags.
            retValue = new byte[achievementLimit.get()];
            System.arraycopy(this.achievementBits, 0, retValue, 0, this.achievementBits.length);
        }
        return retValue;
    }

    /**
     * An unset or non-numeric value gives defaultValue.
     */
    public final int getPermanentProperty(String key, int defaultValue) {
        return Utils.str2int(getPermanentProperty(key), defaultValue);
    }

    // Stored values carry a one-character backup flag in front of the value
    public final String getPermanentProperty(String key) {
        String value;
        synchronized (this.properties) {
            value = getExtraData("_9dTyU89_" + key);
            if (value != null) {
                // Drops the flag character: a stored "1abc" returns "abc".
                value = value.substring(1);
            }
        }
        return value;
    }

    public final boolean getPermanentProperty(String key, boolean defaultValue) {
        String value = getPermanentProperty(key);
        if (value != null) {
            // Only "1" counts as true; any other stored text is false.
            return "1".equals(value);
        }
        return defaultValue;
    }

    public final String getProfileName() {
        return this.profileName == null ? null : new String(this.profileName);
    }

    protected final int getProfileRMSID() {
        return this.profileSlot;
    }

    public int getScore(String key) {
        int i;
        synchronized (profileLock) {
            i = getPermanentProperty("_9fYYScR01_" + key, 0);
        }
        return i;
    }

    protected void onDeactivate() {
    }

    protected void onDelete() {
    }

    /**
     * A null value removes the key, so setting a permanent property to null deletes it.
     */
    final void putProperty(String key, String value) {
        synchronized (this.properties) {
            if (value == null) {
                this.properties.remove(key);
            } else {
                this.properties.put(key, value);
            }
        }
    }

    public final void reload() {
        synchronized (profileLock) {
            load(getProfileId());
        }
    }

    /**
     * Writes version, properties, achievement length and bytes, then the subclass data, and stores
     * the result under the save key. Any exception is swallowed and not reported.
     */
    public final void save() {
        synchronized (profileLock) {
            try {
                ByteArrayOutputStream dat = new ByteArrayOutputStream();
                DataOutputStreamEx dos = new DataOutputStreamEx(dat);
                dos.writeInt(version);
                writeProperties(dos, false);
                byte[] achievements = getAchievements();
                dos.writeInt(achievements.length);
                dos.write(achievements);
                onSave(dos);
                Utils.onDataSave();
                Utils.closeOutputStream(dos);
                Utils.saveData(getProfilePath(true), dat.toByteArray());
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Picks one of two fixed suffixes; the first applies only when titleRms is true and
     * HCLib.isDefUp() returns true.
     */
    final String getFileSuffix(boolean titleRms) {
        if (titleRms && HCLib.isDefUp()) {
            return Utils.utfBytes2String(new byte[]{(byte) 0, (byte) 1, (byte) 46}, true);
        }
        return Utils.utfBytes2String(new byte[]{(byte) 0, (byte) 1, (byte) 95}, true);
    }

    final void deleteProfile() {
        Utils.deleteData(getProfilePath(false));
        // Resets the slot to -1, so a later reload passes "-1" to load, which then returns false.
        setProfileId(new String[]{"-1", "-1"});
    }

    final Vector listPropertyKeys(boolean enabledOnly) {
        Vector all = findKeys("_9dTyU89_", null);
        Vector ret = all;
        if (enabledOnly) {
            ret = new Vector();
            for (int i = 0; i < all.size(); i++) {
                String ext = (String) all.elementAt(i);
                String extra = getExtraData(ext);
                if (extra != null && extra.startsWith("1")) {
                    ret.addElement(ext);
                }
            }
        }
        return ret;
    }

    /**
     * Returning false lets setPermanentProperty store the value; a subclass that returns true
     * turns the set into a no-op.
     */
    boolean canSetProperty(String key, String value) {
        return false;
    }

    public final void setPermanentProperty(String key, int value, boolean backup) {
        setPermanentProperty(key, value + "", backup);
    }

    public final void setPermanentProperty(String key, String value, boolean backup) {
        synchronized (this.properties) {
            if (!canSetProperty(key, value)) {
                if (value != null) {
                    // Example: key "lvl", value "7" and backup true store "17" under the prefixed
                    // key.
                    value = (backup ? "1" : "0") + value;
                }
                putProperty("_9dTyU89_" + key, value);
            }
        }
    }

    public final void setPermanentProperty(String key, boolean value, boolean backup) {
        setPermanentProperty(key, value ? "1" : "0", backup);
    }

    public void setScore(String key, int value) {
        synchronized (profileLock) {
            // Scores are always stored with backup set, so writeProperties with copy=true includes
            // them.
            setPermanentProperty("_9fYYScR01_" + key, value, true);
        }
    }
}
