// Stand-in for the native engine's key of a picture in an external metadata store: "<store>_<number>".
package com.evrivo.jni.engine;

public class TMetadataExtKey {
    /** The key of the picture's store. */
    public int a;
    /** The picture's number in its store. */
    public int b;

    /** Reads a key written "<store>_<number>", e.g. "1_2". */
    public static TMetadataExtKey a(String text) {
        TMetadataExtKey key = new TMetadataExtKey();
        int separator = text.indexOf('_');
        key.a = Integer.parseInt(text.substring(0, separator));
        key.b = Integer.parseInt(text.substring(separator + 1));
        return key;
    }
}
