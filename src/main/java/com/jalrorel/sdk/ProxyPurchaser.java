package com.jalrorel.sdk;

/**
 * Earner that hands every call on to an offer provider added to the build apart from the SDK: the
 * class named by the PRX_EARNER property (a MonetizationProvider of this package). Without that
 * property or class it stays unsupported.
 */
class ProxyPurchaser implements MonetizationProvider {

    private MonetizationProvider target = null;

    @Override
    public void init() {
        final String className = Strings.getProperty("PRX_EARNER");
        if (className == null || className.length() == 0) {
            return;
        }
        try {
            final MonetizationProvider provider = (MonetizationProvider) Class.forName(className).newInstance();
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
    public String getName() {
        return target == null ? null : target.getName();
    }

    @Override
    public ProductDetails getProductDetails(int product) {
        return target == null ? null : target.getProductDetails(product);
    }

    @Override
    public boolean isSupported() {
        return target != null && target.isSupported();
    }

    @Override
    public boolean isProductSupported(int product) {
        return target != null && target.isProductSupported(product);
    }

    @Override
    public boolean isEarner() {
        return true;
    }

    @Override
    public boolean start(int product, YourCraftProfile profile, String data) {
        return target != null && target.start(product, profile, data);
    }

    @Override
    public String getMessage() {
        return target == null ? null : target.getMessage();
    }
}
