/*
 * Keeps a static registry of analytics providers and fans each call out to all of them. register
 * runs init and keeps a provider only if it then reports itself supported. dispatchAll and
 * trackAll forward to every registered provider in registration order while holding the list's
 * lock. destroyAll destroys each one and then empties the list.
 */
package com.jalrorel.sdk;

import java.util.Vector;

class Analytics {

    public interface AnalyticsProvider {
        void init();
        void destroy();
        boolean isSupported();
        void dispatch();
        void track(String category, String[][] aEvent);
    }

    private static final Vector providers = new Vector();

    public static final void dispatchAll() {
        if (hasProviders()) {
            synchronized (providers) {
                for (int i = 0; i < providers.size(); i++) {
                    ((AnalyticsProvider) providers.elementAt(i)).dispatch();
                }
            }
        }
    }

    public static final void register(AnalyticsProvider provider) {
        // Any exception from init or isSupported drops the provider silently, so registration
        // never throws to its caller.
        try {
            provider.init();
            if (provider.isSupported()) {
                providers.addElement(provider);
            }
        } catch (Exception e) {
        }
    }

    public static final void trackAll(String category, String[][] aEvent) {
        if (hasProviders()) {
            synchronized (providers) {
                for (int i = 0; i < providers.size(); i++) {
                    ((AnalyticsProvider) providers.elementAt(i)).track(category, aEvent);
                }
            }
        }
    }

    public static final boolean hasProviders() {
        return providers.size() > 0;
    }

    public static final void destroyAll() {
        if (hasProviders()) {
            synchronized (providers) {
                for (int i = 0; i < providers.size(); i++) {
                    ((AnalyticsProvider) providers.elementAt(i)).destroy();
                }
                providers.removeAllElements();
            }
        }
    }
}
