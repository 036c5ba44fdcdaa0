/*
 * Serves article pictures to a web view. respond accepts only "extimage:" addresses while the
 * controller is open, turns the address's path into a TMetadataExtKey, and picks the store by
 * key.a from the controller's metadata. That store then reads the picture by key.b through the
 * dictionary it was built for.
 */
package com.evrivo.core;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.evrivo.jni.engine.TMetadataExtKey;

import java.io.ByteArrayInputStream;

/**
 * A store of pictures that articles show ("extimage:/<store>_<number>.jpg"); the app's bases keep
 * their pictures in their own store.
 */
public class ImageStore {
    private final Dictionary dictionary;

    ImageStore(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** @return null if the store has no such picture */
    public byte[] getImage(TMetadataExtKey key) {
        // Reads by the key's b part only; the store itself already stands for key.a.
        return dictionary.getImage(key.b, -1);
    }

    /**
     * The picture an article's web view asks for by its "extimage:" address.
     * @return null for other addresses, which the web view loads itself
     */
    public static WebResourceResponse respond(DictionaryController controller, String url) {
        if (!url.startsWith("extimage:") || !controller.isOpened()) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        // Strips the leading slash and the ".jpg" ending, e.g. path "/7_12.jpg" gives "7_12"; a
        // path that is not of this shape makes substring throw.
        TMetadataExtKey key = TMetadataExtKey.a(path.substring(1, path.length() - ".jpg".length()));
        ImageStore store = controller.getMetadata().getImageStores().get(key.a);
        byte[] bytes = store == null ? null : store.getImage(key);
        // A null response leaves the request to the web view; the bytes are served from memory
        // with no text encoding, since they are image data.
        return bytes == null ? null : new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(bytes));
    }
}
