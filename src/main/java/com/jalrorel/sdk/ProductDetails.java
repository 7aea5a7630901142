/*
 * Holds one store product's six text fields and offers copy helpers, so that each holder of
 * product details can get its own instances.
 */
package com.jalrorel.sdk;

public class ProductDetails {

	public ProductDetails() {
	}

	public ProductDetails(ProductDetails src) {
		// A null source leaves every field null.
		if (src != null) {
			sku = src.sku;
			price = src.price;
			name = src.name;
			description = src.description;
			priceAmount = src.priceAmount;
			priceCurrencyCode = src.priceCurrencyCode;
		}
	}

	public ProductDetails(String sku, String price, String name, String description, String priceAmount, String priceCurrencyCode) {
		this.sku = sku;
		this.price = price;
		this.name = name;
		this.description = description;
		this.priceAmount = priceAmount;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	public static final ProductDetails[] arrayCopy(ProductDetails[] src) {
		ProductDetails[] result = null;
		if (src != null) {
			result = new ProductDetails[src.length];
			for (int i = 0; i < result.length; i++) {
				// Null slots stay null and every other element becomes a new ProductDetails, while
				// the strings themselves are shared.
				result[i] = (src[i] == null) ? null
						: new ProductDetails(src[i]);
			}
		}
		return result;
	}

	public String sku = null;
	public String price = null;
	public String name = null;
	public String description = null;
	public String priceAmount = null;
	public String priceCurrencyCode = null;

	@Override
	public String toString() {
		// Fields print in constructor order, and a null field shows as the word null.
		return  "{PI: '" + sku + "','" + price + "','" + name + "','" + description + "','" + priceAmount + "','" + priceCurrencyCode + "'}";
	}
}
