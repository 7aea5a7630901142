/*
 * Takes a login result delivered as a profile, merges it into the active profile, then deletes the
 * delivered profile. The merge runs under four nested locks and only under several conditions: the
 * library is initialised, the feature is enabled and not in MODE_STRANGE, and the account is not
 * preset. The active profile must also not be logged in and have no value from getYourCraftLogin
 * or getSavedPassword. A logged-in result copies properties, achievements and session into the
 * active profile. Otherwise only propertyNames[0] is stored as the login.
 */
package com.jalrorel.sdk;

final class ProfileLoginResultListener implements OnResultListener {

    final String[] propertyNames;

    ProfileLoginResultListener(String[] propertyNames) {
        this.propertyNames = propertyNames;
    }

    @Override
    public void onResult(Object result) {
        YourCraftProfile newProfile = (YourCraftProfile) result;
        YourCraftProfile oldProfile = ProfileManager.getActiveProfile();
        // If either profile is null, nothing is merged and newProfile is not deleted, unlike every
        // other path.
        if (newProfile == null || oldProfile == null) {
            return;
        }
        // Keep this lock order when editing, because taking these same locks in another order
        // elsewhere risks deadlock.
        synchronized (YourCraftProfile.dataLock) {
            synchronized (ProfileBase.profileLock)
            {
                synchronized (ProfileManager.profiles) {
                    synchronized (ProfileBase.dataLock) {
                        // do/while(false) lets the precondition check break straight out to the
                        // deletion below.
                        do {
                            // The merge is skipped if the library isn't ready,
                            // the account is preset, or the active profile already has login data.
                            if (!HCLib.isInit()
                                    || !YourCraftProfile.isEnabled()
                                    || YourCraftProfile.getMode() == YourCraftProfile.MODE_STRANGE
                                    || YourCraftProfile.isPresetAccount()
                                    || oldProfile.isLoggedIn()
                                    || oldProfile.getYourCraftLogin() != null
                                    || oldProfile.getSavedPassword() != null) {
                                break;
                            }

                            synchronized (oldProfile.getProperties()) {
                                if (newProfile.isLoggedIn()) {
                                    oldProfile.copyPropertiesFrom(newProfile);
                                    oldProfile.addAchievements(newProfile.getAchievements());
                                    oldProfile.loginTimeDelta = newProfile.loginTimeDelta;
                                    oldProfile.sessionSource = "auto";
                                    oldProfile.onSessionEstablished();
                                    // The session just established is cleared and the profile
                                    // saved when the received profile had not started a session.
                                    if (!newProfile.sessionStarted) {
                                        oldProfile.clearSession();
                                        oldProfile.save();
                                    }
                                    oldProfile.showWelcomeBack();
                                } else {
                                    // propertyNames must have at least one element here, or this
                                    // throws ArrayIndexOutOfBoundsException.
                                    oldProfile.setPermanentProperty(YourCraftProfile.KEY_LOGIN, propertyNames[0], false);
                                    oldProfile.save();
                                }
                            }
                        } while (false);
                    }
                }
            }
        }

        // Runs after all locks are released, for every non-null pair, whether or not the merge
        // happened.
        newProfile.deleteProfile();
    }
}
