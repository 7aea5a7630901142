// Stand-in for an outside analytics channel that is not here: it is not supported and sends
// nothing.
package com.jalrorel.sdk;

class ProxyAnalytics implements Analytics.AnalyticsProvider {

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void dispatch() {
    }

    @Override
    public void track(String category, String[][] aEvent) {
    }
}
