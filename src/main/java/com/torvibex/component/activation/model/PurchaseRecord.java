/*
 * Value object for one store purchase, converted to and from a JSON array that uses snake_case
 * keys. toJsonArray and parseList use the same seven keys, so the output of one reads back with
 * the other. Equality and hashing use only orderId, time and state, so two records that differ
 * only in token or package compare equal.
 */
package com.torvibex.component.activation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecord {
	public final String orderId;
	public final String productId;
	public final String token;
	public final String packageName;
	public final long time;
	public final int state;
	public final int ivsId;

	public PurchaseRecord(String orderId, String productId, String token, String packageName, long time, int state, int ivsId) {
		this.orderId = orderId;
		this.productId = productId;
		this.token = token;
		this.packageName = packageName;
		this.time = time;
		this.state = state;
		this.ivsId = ivsId;
	}

	/**
	 * Every key is required; a missing or mistyped one throws, and parseList then returns null.
	 */
	private static PurchaseRecord fromJson(JSONObject recInfo) throws JSONException {
		return new PurchaseRecord(
				recInfo.getString("order_id"),
				recInfo.getString("product_id"),
				recInfo.getString("token"),
				recInfo.getString("package_name"),
				recInfo.getLong("time"),
				recInfo.getInt("state"),
				recInfo.getInt("ivs_id")
		);
	}

	/**
	 * Elements appear in the collection's iteration order, each written through toJson.
	 */
	public static String toJsonArray(Collection<PurchaseRecord> items) {
		final JSONArray jsonArray = new JSONArray();
		for (PurchaseRecord record : items) {
			jsonArray.put(record.toJson());
		}
		return jsonArray.toString();
	}

	/**
	 * Returns null for any malformed input, even a single bad record, rather than a partial list.
	 * The input "[]" gives an empty list.
	 */
	public static List<PurchaseRecord> parseList(String json) {
		final List<PurchaseRecord> result = new ArrayList<>();
		try {
			final JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject recInfo = jsonArray.getJSONObject(i);
				result.add(PurchaseRecord.fromJson(recInfo));
			}
		} catch (JSONException e) {
			return null;
		}
		return result;
	}

	private JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put("order_id", orderId);
			json.put("product_id", productId);
			json.put("token", token);
			json.put("package_name", packageName);
			json.put("time", time);
			json.put("state", state);
			json.put("ivs_id", ivsId);
		} catch (JSONException e) {
			// On failure this gives null, which toString in turn maps to a null string.
			return null;
		}
		return json;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PurchaseRecord)) return false;

		PurchaseRecord that = (PurchaseRecord) o;

		// orderId must be non-null here and in hashCode. The same three fields are used in both
		// methods, so equal records share a hash.
		return time == that.time
				&& state == that.state
				&& orderId.equals(that.orderId);
	}

	@Override
	public int hashCode() {
		int result = orderId.hashCode();
		// Folds the 64-bit time into 32 bits by XOR-ing its high and low halves, the same way
		// Long.hashCode does.
		result = 31 * result + (int) (time ^ (time >>> 32));
		result = 31 * result + state;
		return result;
	}

	@Override
	public String toString() {
		final JSONObject json = toJson();
		return json == null ? null : json.toString();
	}
}
