/*
 * Reads one product entry from JSON. hasPicture and id are required and throw JSONException when
 * absent or of the wrong type, which fails the whole serial. The text fields default to null when
 * missing.
 */
package com.torvibex.component.activation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	private Integer productId;
	private String isbn;
	private String sku;
	private String googlePlayUrl;
	private String appStoreUrl;
	private String windowsStoreUrl;
	private String windowsPhoneStoreUrl;
	private String name;
	private Boolean hasPicture;

	public Product(JSONObject json) throws JSONException {
		hasPicture = json.getBoolean("hasPicture");
		productId = json.getInt("id");
		isbn = json.optString("isbn", null);
		sku = json.optString("sku", null);
		googlePlayUrl = json.optString("googlePlayUrl", null);
		// The JSON key differs from the field name here: "appleAppStoreUrl" is read into
		// appStoreUrl.
		appStoreUrl = json.optString("appleAppStoreUrl", null);
		windowsStoreUrl = json.optString("windowsStoreUrl", null);
		windowsPhoneStoreUrl = json.optString("windowsPhoneStoreUrl", null);
		name = json.optString("name", null);
	}

	public Integer getProductId() {
		return productId;
	}
}
