// Stand-in for the publisher wrapper's billing SKU record (com.buongiorno.wrapper.billing), which no
// registry serves: the fields the test listeners read.
package com.buongiorno.wrapper.billing;

public class SkuDetail {
    public String productId;
    public String type;
    public String title;
}
