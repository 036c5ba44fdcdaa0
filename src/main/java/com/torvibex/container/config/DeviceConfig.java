/*
 * Adapts the app's resources, shared preferences, AppUtils and the Branding singleton to the
 * ClientConfig interface of the activation component. Key-value state lives in the preferences
 * file opened in the constructor. getString and putString read and write that file, and
 * getDeviceId uses it to keep one device id across runs. Server, partner, login and TLS settings
 * are read from Branding on every call, while paths, service name and timeouts are fixed constants
 * here.
 */
package com.torvibex.container.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.component.activation.ClientConfig;
import com.torvibex.component.activation.model.Platform;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.Branding;

import javax.net.ssl.SSLSocketFactory;

/**
 * адаптер AppUtils и Branding
 */
public class DeviceConfig implements ClientConfig {

    private Context context;
    private SharedPreferences preferences;
    /**
     * Static, so every instance shares it, but getDeviceId overwrites it from preferences on each
     * call instead of reading it first.
     */
    private static String cachedDeviceId;

    public DeviceConfig(Context context) {
        this.context = context;
        // MODE_MULTI_PROCESS asks Android to reload the file when another process of the app has
        // changed it.
        preferences = context.getSharedPreferences("ivs-component", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public String getLang() {
        return context.getString(R.string.locale);
    }

    @Override
    public String getString(String key) {
        // Returns null for a key that was never stored, which getDeviceId uses to detect first
        // use.
        return preferences.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        // apply() writes to disk asynchronously, but the new value is visible to reads in this
        // process at once.
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String getDeviceId() {
        cachedDeviceId = getString("deviceId");
        // An id is generated by AppUtils and persisted only when none is stored, so later calls
        // and later runs return the same id.
        if (cachedDeviceId == null) {
            cachedDeviceId = AppUtils.getDeviceId(context);
            putString("deviceId", cachedDeviceId);
        }
        return cachedDeviceId;
    }

    @Override
    public String getPlatformId() {
        return String.valueOf(Platform.PlatformType.ANDROID.number);
    }

    @Override
    public String getApplicationId() {
        return Branding.getInstance().getApplicationId();
    }

    @Override
    public String getServerUrl() {
        return Branding.getInstance().getServerUrl();
    }

    @Override
    public String getDeviceUrl() {
        // Appends the device path to the branded server URL, e.g. a server URL S gives S +
        // "/device".
        return Branding.getInstance().getServerUrl() + "/device";
    }

    /**
     * GET (activate) and DELETE (release the device) go to the device path, POST (register a
     * purchase) to the service.
     */
    @Override
    public String getGetPath() {
        return "/device";
    }

    @Override
    public String getPostPath() {
        return getServiceName();
    }

    @Override
    public String getDeletePath() {
        return "/device";
    }

    @Override
    public String getServiceName() {
        return "iap";
    }

    @Override
    public String getPartnerId() {
        return Branding.getInstance().getPartnerId();
    }

    @Override
    public boolean isEmailLogin() {
        return Branding.getInstance().isEmailLogin();
    }

    @Override
    public boolean isPasswordHashingEnabled() {
        return Branding.getInstance().isPasswordHashingEnabled();
    }

    @Override
    public String getPasswordSalt() {
        return Branding.getInstance().getPasswordSalt();
    }

    @Override
    public int getConnectTimeout() {
        return 5000;
    }

    @Override
    public int getReadTimeout() {
        return 20000;
    }

    @Override
    public SSLSocketFactory getSslSocketFactory() {
        return Branding.getInstance().getSslSocketFactory();
    }

    @Override
    public boolean isDebug() {
        return Branding.getInstance().isDebug();
    }
}
