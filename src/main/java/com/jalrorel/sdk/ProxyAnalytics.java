package com.jalrorel.sdk;

/**
 * Analytics back end that hands every call on to one added to the build apart from the SDK: the
 * class named by the PRX_ANALYTICS property (an Analytics.AnalyticsProvider). Without that property
 * or class it stays unsupported.
 */
class ProxyAnalytics implements Analytics.AnalyticsProvider {

    private Analytics.AnalyticsProvider target = null;

    @Override
    public void init() {
        final String className = Strings.getProperty("PRX_ANALYTICS");
        if (className == null || className.length() == 0) {
            return;
        }
        try {
            final Analytics.AnalyticsProvider provider = (Analytics.AnalyticsProvider) Class.forName(className).newInstance();
            provider.init();
            target = provider;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        if (target != null) {
            target.destroy();
        }
    }

    @Override
    public boolean isSupported() {
        return target != null && target.isSupported();
    }

    @Override
    public void dispatch() {
        if (target != null) {
            target.dispatch();
        }
    }

    @Override
    public void track(String category, String[][] aEvent) {
        if (target != null) {
            target.track(category, aEvent);
        }
    }
}
