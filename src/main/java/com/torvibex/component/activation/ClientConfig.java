/*
 * Lists what the activation client reads from the app: a string store for account data and the
 * device, platform and application ids. It also gives the server URL and paths, the login and
 * password-hashing options, and the connection timeouts and SSL socket factory. Each
 * implementation decides where these values come from.
 */
package com.torvibex.component.activation;

import javax.net.ssl.SSLSocketFactory;

/**
 * What the activation client needs from the app: a key/value store for the account, and the
 * server and connection settings.
 */
public interface ClientConfig {
    String getLang();

    String getString(String key);

    /**
     * A null value removes the key.
     */
    void putString(String key, String value);

    String getDeviceId();

    String getPlatformId();

    String getApplicationId();

    String getServerUrl();

    String getDeviceUrl();

    String getGetPath();

    String getPostPath();

    String getDeletePath();

    String getServiceName();

    String getPartnerId();

    boolean isEmailLogin();

    boolean isPasswordHashingEnabled();

    String getPasswordSalt();

    int getConnectTimeout();

    int getReadTimeout();

    SSLSocketFactory getSslSocketFactory();

    boolean isDebug();
}
