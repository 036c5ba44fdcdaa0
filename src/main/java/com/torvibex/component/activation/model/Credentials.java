/*
 * Holds a login together with either a password hash or a token, and persists them in ClientConfig
 * under three fixed keys. createEncrypted hashes the password with the config's salt only when
 * hashing is enabled, otherwise it keeps the text as given. create makes a token-based record with
 * no password. store, load and clear use the same keys, so load returns an object even when
 * nothing was stored, and callers check it through isInvalid.
 */
package com.torvibex.component.activation.model;

import android.text.TextUtils;

import com.torvibex.component.activation.ClientConfig;
import com.torvibex.component.network.PasswordHasher;

public class Credentials {

	private final String login;
	private final String passHash;
	private final String fbToken;

	private Credentials(String login, String passHash, String fbToken) {
		this.login = login;
		this.passHash = passHash;
		this.fbToken = fbToken;
	}

	public static Credentials createEncrypted(final ClientConfig conf, final String login, final String plainPass)
			throws PasswordHasher.HashException {
		final String passHash = conf.isPasswordHashingEnabled()
				? PasswordHasher.computeSaltedHash(plainPass, conf.getPasswordSalt())
				: plainPass;
		// The token is null, so this record is password-based.
		return new Credentials(login, passHash, null);
	}

	public static Credentials create(String email, String fbToken) {
		return new Credentials(email, null, fbToken);
	}

	/**
	 * From values kept earlier: passHash is already hashed, so it is not hashed again.
	 */
	public static Credentials restore(String login, String passHash, String fbToken) {
		return new Credentials(login, passHash, fbToken);
	}

	/**
	 * Null values are written too, so storing a token-only record overwrites any hash stored
	 * before.
	 */
	public static void store(Credentials credentials, ClientConfig conf) {
		conf.putString("mLogin", credentials.login);
		conf.putString("mPassHash", credentials.passHash);
		conf.putString("mFbToken", credentials.fbToken);
	}

	public static Credentials load(ClientConfig conf) {
		return new Credentials(conf.getString("mLogin"), conf.getString("mPassHash"), conf.getString("mFbToken"));
	}

	public static void clear(ClientConfig conf) {
		conf.putString("mLogin", null);
		conf.putString("mPassHash", null);
		conf.putString("mFbToken", null);
	}

	public String getLogin() {
		return login;
	}

	public void save(ClientConfig conf) {
		Credentials.store(this, conf);
	}

	public String getPassHash() {
		return passHash;
	}

	public String getFbToken() {
		return fbToken;
	}

	public boolean isInvalid() {
		// && binds tighter than ||, so this is invalid when login is empty, or when both the hash
		// and the token are empty. For example, login "a", hash null and token "t" is valid.
		return TextUtils.isEmpty(login) || TextUtils.isEmpty(passHash) && TextUtils.isEmpty(fbToken);
	}

	// 0 for a password hash, 1 for a token, -1 when invalid
	public int getType() {
		if (isInvalid()) {
			return -1;
		}
		// When both a hash and a token are present, the hash wins and the type is 0.
		if (TextUtils.isEmpty(passHash)) {
			if (TextUtils.isEmpty(fbToken)) {
				return -1;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}
}
