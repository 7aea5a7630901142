/*
 * Keeps a list of saved player profiles, one {id, name} string pair per profile, and tracks which
 * one is active as a live instance. A profile instance is made from the class given to
 * initialize() and filled from its pair; that method also reads the stored list and activates the
 * stored index. Activating, adding, deleting or renaming changes the list and then writes it back.
 * Every method locks the shared profiles vector, and the lock is reentrant, so the nested calls
 * between these methods don't block.
 */
package com.jalrorel.sdk;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class ProfileManager {
    public static final int MAX_PROFILES = 20;
    /**
     * Each element is a String[2] of {id, name}; the id is the decimal form of the profile's RMS
     * id, which is how the active profile is found again by indexOf.
     */
    static final Vector profiles = new Vector();
    private static YourCraftProfile activeProfile = null;
    private static Class profileClass = null;

    private ProfileManager() {
    }

    // Matches the profile id when "byId" is true, the profile name otherwise.
    private static final int indexOf(String value, boolean byId) {
        synchronized (ProfileManager.profiles) {
            for (int i = 0; i < ProfileManager.profiles.size(); ++i) {
                try {
                    final String[] p = (String[]) ProfileManager.profiles.elementAt(i);
                    if (byId && p[0].equals(value)) {
                        return i;
                    }
                    if (!byId && p[1].equals(value)) {
                        return i;
                    }
                }
                catch (Exception ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Wraps around the list: with 3 profiles, "next" from index 2 gives 3, which becomes 0, and
     * "prev" from 0 gives -1, which becomes 3 - 1 = 2. Returns -1 when there is no active profile,
     * when there is only one profile, or when activation fails.
     */
    private static final int activateAdjacent(boolean next) {
        synchronized (ProfileManager.profiles) {
            if (ProfileManager.activeProfile != null && ProfileManager.profiles.size() > 1) {
                int i = (next ? 1 : -1);
                i += indexOf("" + ProfileManager.activeProfile.getProfileRMSID(), true);
                if (i >= ProfileManager.profiles.size()) {
                    i %= ProfileManager.profiles.size();
                }
                else if (i < 0) {
                    i = ProfileManager.profiles.size() - Math.abs(i);
                }
                if (activateProfile(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    static final YourCraftProfile getActiveProfile() {
        synchronized (ProfileManager.profiles) {
            return ProfileManager.activeProfile;
        }
    }

    /**
     * For the active index it returns the live active instance, so unsaved changes are seen. Any
     * other index gets a fresh instance loaded from its pair, or null if loading fails or the
     * index is out of range.
     */
    static final YourCraftProfile getProfileAt(final int i) {
        synchronized (ProfileManager.profiles) {
            if (i >= 0 && i < ProfileManager.profiles.size()) {
                if (i == getActiveProfileIndex()) {
                    return getActiveProfile();
                }
                final String[] p = (String[]) ProfileManager.profiles.elementAt(i);
                final YourCraftProfile np = createProfile();
                if (np.load(p)) {
                    return np;
                }
            }
        }
        return null;
    }

    /**
     * Must run before createProfile() or anything that uses it, since profile instances are made
     * from this class.
     */
    static final void initialize(final Class profileClass) {
        ProfileManager.profileClass = profileClass;
        String n = new String(new byte[]{});
        Strings.setRawProperty(n + "0", new byte[]{});
        Strings.setRawProperty(n + "1", new byte[]{});
        Strings.setRawProperty(n + "2", new byte[]{});
        Strings.setRawProperty(n + "3", new byte[]{});
        Strings.setRawProperty(n + "4", new byte[]{});
        Strings.setRawProperty(n + "5", new byte[]{});
        Strings.setRawProperty(n + "6", new byte[]{});
        n = Utils.utfBytes2String((byte[]) Strings.getRawProperty(n + "6"), true);
        Strings.setRawProperty(n, new XInt(5));
        if (ProfileManager.profileClass != null) {
            // loadProfileList() returns the stored active index; activateProfile() ignores -1 or
            // an index out of range.
            activateProfile(loadProfileList());
            final YourCraftProfile p = getActiveProfile();
            if (p != null && p.isLoggedIn()) {
                p.showWelcomeBack();
            }
            else if ((getProfileQty() == 0 || getProfileQty() == 1 || Strings.getProperty("lib.use_lycp_allways", false)) && HCLib.getPlatform() == HCLib.PLATFORM_ANDROID && YourCraftProfile.isEnabled() && YourCraftProfile.getMode() != YourCraftProfile.MODE_STRANGE) {
                if (!YourCraftProfile.isPresetAccount() && Strings.getProperty("lib.use_lycp", true)) {
                    Dispatcher.dispatch((byte) 8, null);
                }
            }
        }
    }

    /**
     * The old active profile is saved and deactivated before the swap, so its state is kept. A
     * null argument returns false and leaves the current profile in place.
     */
    private static final boolean setActiveProfile(final YourCraftProfile newActiveProfile) {
        synchronized (ProfileManager.profiles) {
            if (newActiveProfile != null) {
                if (ProfileManager.activeProfile != null) {
                    ProfileManager.activeProfile.save();
                    ProfileManager.activeProfile.onDeactivate();
                }
                ProfileManager.activeProfile = newActiveProfile;
                ProfileManager.activeProfile.onActivate();
                if (HCLib.getPlatform() == HCLib.PLATFORM_ANDROID && YourCraftProfile.isEnabled() && ProfileManager.activeProfile.isLoggedIn() && Strings.getProperty("lib.use_yc_l_on_activate", true)) {
                    Dispatcher.dispatch((byte) 9, null);
                }
                Utils.gc();
            }
            else {
                return false;
            }
            return true;
        }
    }

    public static final int activateNext() {
        synchronized (ProfileManager.profiles) {
            return activateAdjacent(true);
        }
    }

    public static final int activatePrev() {
        synchronized (ProfileManager.profiles) {
            return activateAdjacent(false);
        }
    }

    /**
     * Builds a new instance even when index i is already active. It saves the list on success so
     * the stored active index follows the change.
     */
    public static final boolean activateProfile(final int i) {
        synchronized (ProfileManager.profiles) {
            if (i >= 0 && i < ProfileManager.profiles.size()) {
                final YourCraftProfile np = createProfile();
                if (np.load((String[]) ProfileManager.profiles.elementAt(i)) && setActiveProfile(np)) {
                    saveProfileList();
                    return true;
                }
            }
        }
        return false;
    }

    static final YourCraftProfile getProfileByRmsId(final int rmsID) {
        synchronized (ProfileManager.profiles) {
            return getProfileAt(indexOf("" + rmsID, true));
        }
    }

    /**
     * Swallows any failure. The active reference is kept, so the profile can still be saved or
     * reactivated later.
     */
    static final void saveAndDeactivate() {
        try {
            final YourCraftProfile p = getActiveProfile();
            if (p != null) {
                p.save();
                p.onDeactivate();
            }
        }
        catch (Exception ex) {}
    }

    private static final String[] findEntry(final String value, final boolean byId) {
        synchronized (ProfileManager.profiles) {
            final int pos = indexOf(value, byId);
            if (pos >= 0 && pos < ProfileManager.profiles.size()) {
                return (String[]) ProfileManager.profiles.elementAt(pos);
            }
            return null;
        }
    }

    static final String[] getProfileIds() {
        synchronized (ProfileManager.profiles) {
            final String[] res = new String[ProfileManager.profiles.size()];
            for (int i = 0; i < res.length; ++i) {
                res[i] = ((String[]) ProfileManager.profiles.elementAt(i))[0];
            }
            return res;
        }
    }

    /**
     * The profile class needs a public no-argument constructor. Any failure, including a null
     * class from a missing initialize(), becomes a RuntimeException with the cause's text.
     */
    static final YourCraftProfile createProfile() {
        synchronized (ProfileManager.profiles) {
            try {
                return (YourCraftProfile) ProfileManager.profileClass.newInstance();
            }
            catch (Exception ex) {
                throw new RuntimeException("" + ex);
            }
        }
    }

    public static final int deleteActiveProfile() {
        synchronized (ProfileManager.profiles) {
            return deleteProfile(getActiveProfileIndex());
        }
    }

    /**
     * Refuses to remove the last remaining profile. Returns the active index after the change, or
     * the current one when nothing was removed.
     */
    public static final int deleteProfile(final int i) {
        synchronized (ProfileManager.profiles) {
            if (ProfileManager.profiles.size() > 1 && i >= 0 && i < ProfileManager.profiles.size()) {
                final YourCraftProfile profile = getProfileAt(i);
                if (profile != null) {
                    final boolean isActive = i == getActiveProfileIndex();
                    // The entry is removed before the next profile is activated, so the list saved
                    // during activation no longer holds it.
                    ProfileManager.profiles.removeElementAt(i);
                    if (isActive) {
                        // The entry that moved into slot i takes over. If the removed entry was
                        // last, the one before it takes over: removing index 2 of 3 activates
                        // index 1.
                        activateProfile((i >= ProfileManager.profiles.size()) ? (i - 1) : i);
                    }
                    saveProfileList();
                    // The profile's own data is deleted only after the list no longer refers to
                    // it.
                    profile.onDelete();
                    profile.deleteProfile();
                }
            }
            return getActiveProfileIndex();
        }
    }

    static final String getStorageKey() {
        return HCLib.getSaveFileName() + Utils.utfBytes2String(new byte[]{}, true);
    }

    /**
     * Layout: an int count, then an id and a name per entry via writeXUTF, then an int active
     * index, or -1 with no active profile. loadProfileList() reads this same order. Write errors
     * are ignored.
     */
    private static final void saveProfileList() {
        synchronized (ProfileManager.profiles) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStreamEx dos = new DataOutputStreamEx(baos);
                final int i = ProfileManager.profiles.size();
                dos.writeInt(i);
                for (int j = 0; j < i; ++j) {
                    final String[] p = (String[]) ProfileManager.profiles.elementAt(j);
                    dos.writeXUTF(p[0]);
                    dos.writeXUTF(p[1]);
                }
                dos.writeInt((ProfileManager.activeProfile != null) ? indexOf("" + ProfileManager.activeProfile.getProfileRMSID(), true) : -1);
                Utils.closeOutputStream(dos);
                Utils.saveData(getStorageKey(), baos.toByteArray());
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Returns the stored active index, or -1 if loading or reading fails. The list is cleared only
     * after the data is opened.
     */
    private static final int loadProfileList() {
        synchronized (ProfileManager.profiles) {
            int res = -1;
            try {
                final DataInputStreamEx dis = Utils.loadData(getStorageKey());
                ProfileManager.profiles.removeAllElements();
                final int i = dis.readInt();
                for (int j = 0; j < i; ++j) {
                    final String[] p = new String[]{dis.readXUTF(), dis.readXUTF()};
                    ProfileManager.profiles.addElement(p);
                }
                res = dis.readInt();
                Utils.closeInputStream(dis);
            }
            catch (Exception ex) {}
            return res;
        }
    }

    public static final int getActiveProfileIndex() {
        synchronized (ProfileManager.profiles) {
            final YourCraftProfile activeProfile = getActiveProfile();
            return (activeProfile != null) ? indexOf("" + activeProfile.getProfileRMSID(), true) : -1;
        }
    }

    public static final int getIndexByName(final String fullName) {
        synchronized (ProfileManager.profiles) {
            return indexOf(fullName, false);
        }
    }

    /**
     * Each row is {rank, name, score, "*" if active}. Profiles that fail to load are left out.
     */
    public static final String[][] getLocalScores(final String lbid, final boolean desc) {
        synchronized (ProfileManager.profiles) {
            final Vector v = new Vector(ProfileManager.profiles.size());
            for (int i = 0; i < ProfileManager.profiles.size(); ++i) {
                final YourCraftProfile p = getProfileAt(i);
                if (p == null) {
                    continue;
                }
                final int scr = p.getScore(lbid);
                final String[] e = {"", p.getProfileName(), scr + "", (getActiveProfileIndex() == i) ? "*" : ""};
                // Insertion sort into ascending score order. Because of "<=", a profile goes
                // before earlier ones with an equal score. Example with scores p0=5, p1=3, p2=5:
                // after p0, [5(p0)]; after p1, [3, 5(p0)]; after p2, [3, 5(p2), 5(p0)].
                for (int j = 0, count = v.size(); j <= count; ++j) {
                    if (j == v.size()) {
                        v.addElement(e);
                        break;
                    }
                    final String[] ce = (String[]) v.elementAt(j);
                    // Scores that fail to parse count as 0.
                    if (Utils.str2int(e[2], 0) <= Utils.str2int(ce[2], 0)) {
                        v.insertElementAt(e, j);
                        break;
                    }
                }
            }
            final String[][] res = new String[v.size()][];
            for (int i = 0; i < res.length; ++i) {
                // For desc the sorted order is read backwards, so in the example p0 gets rank 1.
                // Ranks are filled in after sorting as position + 1.
                final String[] e2 = (String[]) v.elementAt(desc ? (res.length - 1 - i) : i);
                e2[0] = "" + (i + 1);
                res[i] = e2;
            }
            Utils.gc();
            return res;
        }
    }

    public static final String getNameByIndex(final int i) {
        synchronized (ProfileManager.profiles) {
            if (i >= 0 && i < ProfileManager.profiles.size()) {
                return ((String[]) ProfileManager.profiles.elementAt(i))[1];
            }
            return null;
        }
    }

    public static final String[] getProfileNames() {
        synchronized (ProfileManager.profiles) {
            final String[] res = new String[ProfileManager.profiles.size()];
            for (int i = 0; i < res.length; ++i) {
                res[i] = ((String[]) ProfileManager.profiles.elementAt(i))[1];
            }
            return res;
        }
    }

    public static final int getProfileQty() {
        synchronized (ProfileManager.profiles) {
            return ProfileManager.profiles.size();
        }
    }

    /**
     * One more than the highest numeric id. Ids that fail to parse count as -1, so an empty list
     * gives 0, and ids "0" and "3" give 4.
     */
    private static final int nextProfileId() {
        synchronized (ProfileManager.profiles) {
            int res = -1;
            for (int i = 0; i < ProfileManager.profiles.size(); ++i) {
                final int j = Utils.str2int(((String[]) ProfileManager.profiles.elementAt(i))[0], -1);
                if (j > res) {
                    res = j;
                }
            }
            return res + 1;
        }
    }

    /**
     * The name match is exact and case-sensitive.
     */
    public static final boolean nameExists(final String name) {
        synchronized (ProfileManager.profiles) {
            for (int i = 0; i < ProfileManager.profiles.size(); ++i) {
                try {
                    if (((String[]) ProfileManager.profiles.elementAt(i))[1].equals(name)) {
                        return true;
                    }
                }
                catch (Exception ex) {}
            }
            return false;
        }
    }

    /**
     * Returns -1 when MAX_PROFILES entries already exist, the name is null, or the name is taken.
     * Otherwise it returns the new profile's index, which is the last one.
     */
    public static final int newProfile(final String name) {
        synchronized (ProfileManager.profiles) {
            if (ProfileManager.profiles.size() >= MAX_PROFILES || name == null || nameExists(name)) {
                return -1;
            }
            final String[] p = {"" + nextProfileId(), name};
            final YourCraftProfile np = createProfile();
            // The profile is given its id and saved before its pair joins the list, and it then
            // becomes the active profile.
            np.setProfileId(p);
            np.save();
            ProfileManager.profiles.addElement(p);
            setActiveProfile(np);
            saveProfileList();
            return ProfileManager.profiles.size() - 1;
        }
    }

    public static final boolean renameActiveProfile(final String name) {
        synchronized (ProfileManager.profiles) {
            final YourCraftProfile p = getActiveProfile();
            if (p != null && name != null && !nameExists(name)) {
                final String[] pp = findEntry("" + p.getProfileRMSID(), true);
                // pp is the same array held in the list, so the name changes in place before the
                // list is saved and the array is handed to the profile.
                pp[1] = name;
                saveProfileList();
                p.setProfileId(pp);
                return true;
            }
        }
        return false;
    }
}
