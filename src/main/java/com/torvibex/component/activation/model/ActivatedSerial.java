/*
 * Parses the server's JSON reply into serial entries, each with optional dates, products and
 * platforms. parse is the entry point: it reads the "activatedCustomerSerialCodes" array and
 * builds one object per element through the private constructor. The constructor hands the
 * products and platforms arrays to Product and Platform. Any failure yields an empty list, so
 * callers never get null back from parse.
 */
package com.torvibex.component.activation.model;

import android.text.TextUtils;
import android.util.Log;

import com.torvibex.component.activation.model.Platform.PlatformType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatedSerial {
	private String serialId;
	private Long startDate;
	private Long endDate;
	private Long activationDate;
	private List<Product> products;
	private List<Platform> platforms;
	/**
	 * Parallel to platforms, one PlatformType per entry in the same order. An entry is null where
	 * fromPlatform finds no match.
	 */
	private ArrayList<PlatformType> platformTypes;

	/**
	 * id, products and platforms are required. If any is missing, a JSONException is thrown, and
	 * parse then drops the whole reply, not just this element.
	 */
	private ActivatedSerial(JSONObject json) throws JSONException {
		serialId = json.getString("id");
		startDate = readDate(json, "startDate");
		endDate = readDate(json, "endDate");
		activationDate = readDate(json, "activationDate");
		parseProducts(json.getJSONArray("products"));
		parsePlatforms(json.getJSONArray("platforms"));
	}

	/**
	 * isNull is true both for an absent key and for a JSON null, and either gives null here.
	 */
	private Long readDate(JSONObject json, String name) {
		return json.isNull(name) ? null : Long.valueOf(json.optLong(name));
	}

	public static List<ActivatedSerial> parse(final String response) {
		List<ActivatedSerial> serialCodes;
		// A null or "" reply gives an empty list without logging.
		if (TextUtils.isEmpty(response)) {
			serialCodes = Collections.emptyList();
		} else {
			try {
				final JSONObject json = new JSONObject(response);
				final JSONArray array = json.getJSONArray("activatedCustomerSerialCodes");
				serialCodes = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					serialCodes.add(new ActivatedSerial(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.w("ivs", "parse error: " + response, e);
				serialCodes = Collections.emptyList();
			} catch (Exception e) {
				Log.w("ivs", "parse error: " + response, e);
				serialCodes = Collections.emptyList();
			}
		}
		return serialCodes;
	}

	private void parseProducts(JSONArray array) throws JSONException {
		this.products = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			Product product = new Product(array.getJSONObject(i));
			this.products.add(product);
		}
	}

	private void parsePlatforms(JSONArray array) throws JSONException {
		this.platforms = new ArrayList<>(array.length());
		this.platformTypes = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); i++) {
			final Platform platform = new Platform(array.getJSONObject(i));
			this.platforms.add(platform);
			this.platformTypes.add(PlatformType.fromPlatform(platform));
		}
	}

	public String getSerialId() {
		return serialId;
	}

	public Long getStartDate() {
		return startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public Long getActivationDate() {
		return activationDate;
	}

	public List<Product> getProducts() {
		return products;
	}

	public ArrayList<PlatformType> getPlatformTypes() {
		return platformTypes;
	}
}
