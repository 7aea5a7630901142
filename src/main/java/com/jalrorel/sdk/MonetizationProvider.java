/*
 * Defines the common contract for monetization providers plus two abstract bases. BasePurchaser
 * keeps the configured product ids in an array indexed by library product index, along with a
 * separate demo id that stands for index 9999. It also holds the last message and the fetched
 * product details, which subclasses fill through the parse and set helpers. BaseEarner is the
 * variant that reports itself as an earner and, by default, supports no demo product.
 */
package com.jalrorel.sdk;

interface MonetizationProvider {
    public static final String waitKey = new String(new byte[]{'l','i','b','.','m','o','n','e','t','_','w','a','i','t','_','d','l','g'});
    public static final String errorsKey = new String(new byte[]{'l','i','b','.','m','o','n','e','t','_','s','h','o','w','_','e','r','r','o','r','s'});
    public static final String successKey = new String(new byte[]{'l','i','b','.','m','o','n','e','t','_','s','h','o','w','_','s','u','c','c','e','s','s'});

    public String getName();
    public void init();
    public void destroy();
    public ProductDetails getProductDetails(int product);
    public boolean isSupported();
    public boolean isProductSupported(int product);
    public boolean isEarner();
    public boolean start(int product, YourCraftProfile profile, String data);
    public String getMessage();

    abstract class BaseEarner extends BasePurchaser {

        public boolean startDemoProduct(String data) { return false; }
        public boolean isDemoProductSupported() {
            return false;
        }

        public boolean isEarner() {
            return true;
        }
    }

    abstract class BasePurchaser implements MonetizationProvider {

        /**
         * Entries are null where the configured list had empty items, and the whole array is null
         * when nothing usable is configured.
         */
        protected String[] products = null;
        private String message = null;
        private ProductDetails[] details = null;
        protected String demoProduct = null;

        public String getMessage() { return message; }

        // 9999 is the demo product id
        protected String getProduct(int product) {
            // Support is checked first, so an out-of-range or null slot yields null rather than an
            // exception.
            return isProductSupported(product) ?
                    ( product == 9999 ? demoProduct : products[product] )
                    : null;
        }
        
        public String getPrice(int product) {
            return null;
        }
        
        public ProductDetails getProductDetails(int product) {
            ProductDetails result = null;
            try {
                // Indices outside the fetched details return null, which includes 9999 unless the
                // array reaches that far.
                if(details != null && product >= 0 && details.length > product) {
                    result = details[product];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected int getProductLIBID(String productId) {
            try {
                // The demo id is checked first, so if it also appears in the list it resolves to
                // 9999; a duplicate inside the list resolves to its first position.
                if (demoProduct != null && demoProduct.equals(productId)) {
                    return 9999;
                }
                // With no product list or a null id the loop throws, and the catch turns that into
                // -1.
                for (int i = 0; i < products.length; i++) {
                    if (productId.equals(products[i])) {
                        return i;
                    }
                }
            } catch (Exception e) {
            }
            return -1;
        }

        protected String[] getProducts() {
            return products;
        }

        public boolean isEarner() {
            return false;
        }

        public boolean isProductSupported(int product) {
            // Negative or too-large indices throw and are caught, so they count as unsupported.
            boolean result = true;
            try {
                if (product == 9999) {
                    if (demoProduct == null) {
                        result = false;
                    }
                } else {
                    if (products == null || products[product] == null) {
                        result = false;
                    }
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        public boolean isSupported() {
            return products != null;
        }

        protected boolean parseDemoProduct(String propertyName) {
            demoProduct = Strings.getProperty(propertyName);
            
            // An empty property value counts as no demo product.
            if (demoProduct != null && demoProduct.length() == 0) {
                demoProduct = null;
            }

            return demoProduct != null;
        }

        protected boolean parseProducts(String propertyName) {
            products = parseProductsString(propertyName);
            return products != null;
        }

        protected String[] parseProductsString(String propertyName) {
            String[] result = null;
            if (propertyName != null) {
                String data = Strings.getProperty(propertyName);
                if (data != null) {
                    try {
                        String[] array = Utils.splitString(data, ',');
                        boolean success = false;
                        for (int i = 0; i < array.length; i++) {
                            // Empty items are set to null rather than removed so that later items
                            // keep their index: items a, empty, b become a, null, b. If no item is
                            // non-empty, the whole result is null.
                            if (array[i] != null && array[i].length() > 0) {
                                success = true;
                            } else {
                                array[i] = null;
                            }
                        }
                        result = success ? array : null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        protected void resetDemoProduct() {
            demoProduct = null;
        }

        protected void resetProducts() {
            products = null;
        }

        protected void setMessage(String text) {
            message = text;
        }

        protected void setProductsDetails(ProductDetails[] pd, int cid) {
            // Keeps one copy and gives the manager another, so the caller's array and the two
            // stored copies never share ProductDetails instances; a null pd clears the details.
            details = ProductDetails.arrayCopy(pd);
            MonetizationManager.storeProductDetails(ProductDetails.arrayCopy(pd), cid);
        }
    }
}
