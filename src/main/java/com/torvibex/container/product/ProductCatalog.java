package com.torvibex.container.product;

import android.content.Context;
import android.util.Pair;

import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.config.DeviceConfig;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.PurchaseType;

import com.torvibex.dictionary.LaunchApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The products this app offers, read from assets/catalog.json.
 */
public class ProductCatalog {
    static final String FILE = "catalog.json";

    private static ProductCatalog instance;

    private final List<Product2> products = new ArrayList<Product2>();
    private final String mainProductId;
    private final String brandName;
    private final boolean standalone;
    private final boolean fullVersion;
    private final boolean ivsEnabled;
    private final boolean storeDisabled;
    private final boolean irregularVerbs;
    private final boolean serialSearch;
    private final boolean embedded;
    private final JSONObject urls;
    final Set<TrialDuration.Flag> trialFlags = EnumSet.noneOf(TrialDuration.Flag.class);

    ProductCatalog(JSONObject json) throws JSONException {
        mainProductId = json.getString("main");
        brandName = json.getString("brand");
        standalone = json.optBoolean("standalone", false);
        fullVersion = json.optBoolean("full_version", false);
        ivsEnabled = json.optBoolean("ivs", false);
        storeDisabled = json.optBoolean("store_disabled", false);
        irregularVerbs = json.optBoolean("irregular_verbs", false);
        serialSearch = json.optBoolean("serial_search", false);
        embedded = json.optBoolean("embedded", false);
        urls = json.optJSONObject("urls") != null ? json.getJSONObject("urls") : new JSONObject();
        JSONArray array = json.optJSONArray("trial_flags");
        for (int i = 0; array != null && i < array.length(); i++) {
            trialFlags.add(TrialDuration.Flag.valueOf(array.getString(i)));
        }
        array = json.getJSONArray("products");
        for (int i = 0; i < array.length(); i++) {
            products.add(new Product2(array.getJSONObject(i)));
        }
    }

    public static synchronized ProductCatalog getInstance() {
        if (instance == null) {
            instance = load(LaunchApplication.getInstance());
        }
        return instance;
    }

    private static ProductCatalog load(Context context) {
        try (InputStream in = context.getAssets().open(FILE)) {
            return new ProductCatalog(new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog " + FILE + " unreadable", e);
        }
    }

    public boolean hasProducts() {
        return !products.isEmpty();
    }

    public List<Product2> getProducts() {
        return Collections.unmodifiableList(products);
    }

    /** @return the product with this store id, null if the catalog has none. */
    public Product2 findProduct(String id) {
        for (Product2 product : products) {
            if (product.id.equals(id)) {
                return product;
            }
        }
        return null;
    }

    /**
     * @param filter the purchase types wanted; none: every product the user owns.
     */
    public static LinkedList<Product2> findProducts(PurchaseType... filter) {
        List<PurchaseType> types = Arrays.asList(filter);
        LinkedList<Product2> result = new LinkedList<Product2>();
        for (Product2 product : getInstance().products) {
            PurchaseType type = PurchaseType.getPurchaseType(product);
            if (types.isEmpty() ? type != PurchaseType.UNKNOWN : types.contains(type)) {
                result.add(product);
            }
        }
        return result;
    }

    /** The products that come with the full packs the user owns. */
    public Collection<Product2> getFullPack() {
        Collection<Product2> result = new LinkedHashSet<Product2>();
        for (Product2 pack : products) {
            if (pack.isFullPack() && PurchaseType.getPurchaseType(pack) != PurchaseType.UNKNOWN) {
                for (String id : pack.getPackContents()) {
                    Product2 product = findProduct(id);
                    if (product != null) {
                        result.add(product);
                    }
                }
            }
        }
        return result;
    }

    /** The user owns products through IVS serials (for analytics). */
    public static boolean getStoreType() {
        return !PurchaseType.getIvsSerialProducts().isEmpty();
    }

    /** The user owns products through serial codes (for analytics). */
    public static boolean getBuildType() {
        return !findProducts(PurchaseType.SERIAL).isEmpty();
    }

    /** The packs of the catalog. */
    public List<Product2> getPacks() {
        List<Product2> result = new ArrayList<Product2>();
        for (Product2 product : products) {
            if (product.isFullPack()) {
                result.add(product);
            }
        }
        return result;
    }

    /** The catalog sells one pack that holds all of its other products. */
    public boolean isSinglePack() {
        List<Product2> packs = getPacks();
        return packs.size() == 1 && packs.get(0).getPackContents().size() == products.size() - 1;
    }

    public com.torvibex.container.packs.PackIndex getPackIndex() {
        return new com.torvibex.container.packs.PackIndex(this);
    }

    /** The catalog is part of a host app, which has its own store. */
    public boolean isEmbeddedMode() {
        return embedded;
    }

    /** Some product is bought, or has a base on the device. */
    public static boolean hasBoughtOrDownloaded() {
        for (Product2 product : getInstance().products) {
            if (PurchaseStates.isBoughtOrDownloaded(product)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The downloaded dictionaries that the products' licences do not open (the demo base of a bought
     * product, the full base of an unbought one).
     */
    public static HashSet<Pair<Product2, DownloadBase>> getUnusedBases() {
        HashSet<Pair<Product2, DownloadBase>> result = new HashSet<Pair<Product2, DownloadBase>>();
        for (Product2 product : getInstance().products) {
            DownloadBase used = product.getDownload(PurchaseType.getPurchaseType(product) == PurchaseType.UNKNOWN);
            for (DownloadBase base : product.getBases()) {
                if (base.getType() == DownloadBase.Type.DICT && !base.equals(used)
                        && DownloadManager.getInstance().getDownloadState(product, base) == DownloadManager.DownloadState.DOWNLOADED) {
                    result.add(new Pair<Product2, DownloadBase>(product, base));
                }
            }
        }
        return result;
    }

    /** The account that subscriptions run on. */
    public Account getAccount() {
        return new Account();
    }

    public static class Account {
        /** A user is signed in to the account service. */
        public boolean isActive() {
            return !Credentials.load(new DeviceConfig(LaunchApplication.getInstance())).isInvalid();
        }
    }

    /** The id of the app's own product, as support asks for it. */
    public String getProductId() {
        return mainProductId;
    }

    /** The product this app is made for. */
    public Product2 getMainProduct() {
        return findProduct(mainProductId);
    }

    public String getBrandName() {
        return brandName;
    }

    /** A single-dictionary app rather than a container of several. */
    public boolean isStandalone() {
        return standalone;
    }

    /** The app itself is the paid full version. */
    public boolean isFullVersion() {
        return fullVersion;
    }

    public boolean isIvsEnabled() {
        return ivsEnabled;
    }

    /** The app sells no products in the store. */
    public static boolean isStoreDisabled() {
        return getInstance().storeDisabled;
    }

    /** Some product has bases downloaded to a storage, to be deleted or moved. */
    public static boolean canManageProducts() {
        for (Product2 product : getInstance().products) {
            if (DownloadManager.getInstance().hasDeletableBases(product.getBases())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasIrregularVerbs() {
        return irregularVerbs;
    }

    /** Products can be looked up by their serial. */
    public boolean isSerialSearchEnabled() {
        return serialSearch;
    }

    /**
     * @param localized the page in the device's language, where the catalog has one.
     * @return the address the catalog gives for key, null if none.
     */
    public String getUrl(String key, boolean localized) {
        String url = localized ? urls.optString(key + "_" + Locale.getDefault().getLanguage(), null) : null;
        return url != null ? url : urls.optString(key, null);
    }
}
