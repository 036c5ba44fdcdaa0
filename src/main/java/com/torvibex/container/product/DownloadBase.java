package com.torvibex.container.product;

import com.torvibex.container.Storages;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A file of a product that is downloaded on its own (a dictionary, sound or picture base).
 */
public class DownloadBase implements Serializable {
    public enum Type {DICT, SOUND, PICT, GAME}

    private final String code;
    private final Type type;
    private final String fileName;
    private final long size;
    private final boolean demo;

    DownloadBase(JSONObject json) throws JSONException {
        code = json.getString("code");
        type = Type.valueOf(json.getString("type"));
        fileName = json.getString("file");
        size = json.optLong("size", 0);
        demo = json.optBoolean("demo", false);
    }

    public String getCode() {
        return code;
    }

    public Type getType() {
        return type;
    }

    public long getSize() {
        return size;
    }

    public boolean isDemo() {
        return demo;
    }

    /** The base's file, relative to the storage it is kept in. */
    public String getFileName() {
        return fileName;
    }

    /** Where the base's file lies in the given storage, relative to the storage's path. */
    public String getAssetPath(Storages.Asset storage) {
        return fileName;
    }

    /** Where the base is downloaded from: the bases' server (Branding.getBasesUrl) and the file's name. */
    public String getUrl() {
        return com.evrivo.branding.Branding.getInstance().getBasesUrl() + "/" + fileName;
    }

    /** The room the base needs in the storage, less what of it lies there already. */
    public long getRequiredSpace(Storages.Asset storage) {
        java.io.File file = com.torvibex.container.DownloadManager.getTargetFile(this, storage);
        return Math.max(0, size - (file.isFile() ? file.length() : 0));
    }

    /** The folder of the app's assets that holds the bases shipped with the app. */
    public String getAssetFolder() {
        return "bases";
    }

    public String getAssetName() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadBase && code.equals(((DownloadBase) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    public boolean hasAnyKind(Type... types) {
        return java.util.Arrays.asList(types).contains(type);
    }
}
