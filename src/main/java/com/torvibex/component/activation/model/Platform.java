/*
 * Reads one platform entry from JSON, with a required integer id and an optional code and name. It
 * maps the entry to a fixed PlatformType. A type matches only when both its number equals the id
 * and its label equals the code.
 */
package com.torvibex.component.activation.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Platform {
	private Integer platformId;
	private String code;
	private String name;

	public Platform(JSONObject json) throws JSONException {
		// A missing or non-integer id throws JSONException, which fails the enclosing serial.
		platformId = json.getInt("id");
		code = json.optString("code", null);
		name = json.optString("name", null);
	}

	public enum PlatformType {
		ANY         (1, "ANY"),
		IOS         (2, "IOS"),
		ANDROID     (3, "ANDROID"),
		OS_X        (4, "OS_X"),
		WEB         (5, "WEB"),
		WINDOWS_PHONE(6, "WINDOWS_PHONE"),
		WINDOWS     (7, "WINDOWS"),
		LINUX       (8, "LINUX")
		;

		// Returns null when no type matches both the id and the code
		public static PlatformType fromPlatform(final Platform platform) {
			for (PlatformType type : values()) {
				// A null code never equals a label, so an entry without a code always maps to
				// null.
				if (type.number == platform.platformId && type.label.equals(platform.code)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Every argument is checked before any matching, so a null requested type throws even when
		 * an earlier one would match. For types [IOS] and arguments (ANDROID, IOS), the result is
		 * true at the second argument.
		 */
		public static boolean containsAny(List<PlatformType> types, PlatformType... platformTypes) {
			if (types == null || platformTypes == null || platformTypes.length == 0) {
				throw new IllegalArgumentException();
			}
			for (PlatformType platformType : platformTypes) {
				if (platformType == null) {
					throw new IllegalArgumentException();
				}
			}
			for (PlatformType item : platformTypes) {
				if (types.contains(item)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * This value is compared with the JSON id in fromPlatform.
		 */
		public final int number;
		private final String label;

		PlatformType(int number, String label) {
			this.number = number;
			this.label = label;
		}
	}
}
