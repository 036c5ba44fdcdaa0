/*
 * Records how each product was obtained and which prices the store reported, all in one buy-state
 * preferences file. Each enum constant is a way of owning a product, marked by a key that is
 * usually its code, an underscore and the product id. getPurchaseType tries the constants in
 * declaration order, caches the first whose isAvailable holds, and recomputes when a cached type
 * has expired. The save, mark and clear methods write those keys and invalidate PurchaseCache, and
 * a preference change listener clears the type cache through reloadPreferences. Price and
 * PriceComparison turn stored price JSON into a current price, the highest price seen, and a
 * discount rounded down to a multiple of five.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.torvibex.component.http_downloader.DownloadFiles;
import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.container.util.AssetUtils;
import com.torvibex.container.util.DateUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.AnalyticsTracker.ProductInfo;
import com.evrivo.branding.Branding;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public enum PurchaseType {
    /**
     * Бренд издающей компании
     */
    CUSTOM_BRAND_SPECIFIC("custom_brand_specific") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // getPurchaseType never caches this type, so the check runs on every lookup.
            return Branding.getInstance().isBrandProduct(product);
        }
    },

    FREE("frei") {
        @Override
        protected boolean isAvailable(Product2 product) {
            return product.free;
        }
    },

    /**
     * Инапп
     */
    IN_APP("in_app"),

    /**
     * Часть полного комплекта
     */
    FULLPACK("fullpack") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // The full pack itself is excluded, so a product counts here only as one of the full
            // pack's contents.
            return !product.isFullPack() && ProductCatalog.getInstance().getFullPack().contains(product);
        }
    },

    /**
     * Покупка с маркета
     */
    MARKET("market") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // A full-version catalog makes every product a market purchase; otherwise the
            // market_<id> key must exist, whatever boolean markMarketPurchase stored.
            return ProductCatalog.getInstance().isFullVersion() || super.isAvailable(product);
        }
    },

    /**
     * ИВС по лицензионному ключу ИВС.
     */
    IVS_SERIAL("ivs_serial") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // Needs the ivs_serial_<id> key, credentials that are not invalid, and an end date
            // that is absent or still ahead. The end date is the Long at ivs_serial_<id>_EndDate,
            // read by the shared getEndDate.
            return
                    super.isAvailable(product) &&
                    !Credentials.load(new DeviceConfig(LaunchApplication.getInstance())).isInvalid() &&
                    (getEndDate(buyStatePrefs, product) == null ||
                     getEndDate(buyStatePrefs, product) > Calendar.getInstance().getTimeInMillis());
        }

        @Override
        public Long getExpirationDate(Product2 product) {
            // Without the ownership key there is no expiry, even if an end date is left over.
            return buyStatePrefs.contains(getKey(product)) ? getEndDate(buyStatePrefs, product) : null;
        }
    },

    /**
     * Серийный ключ.
     */
    SERIAL("serial") {
        @Override
        protected boolean isAvailable(Product2 product) {
            boolean available = super.isAvailable(product);

            if (available) {
                //Если срок окончания лицензии не задан, или он не просрочен.
                available =
                        getEndDate(buyStatePrefs, product) == null ||
                        getEndDate(buyStatePrefs, product) > Calendar.getInstance().getTimeInMillis();
            }

            return available;
        }

        @Override
        public Long getExpirationDate(Product2 product) {
            return buyStatePrefs.contains(getKey(product)) ? getEndDate(buyStatePrefs, product) : null;
        }

        @Override
        protected String getEndDateKey(Product2 product) {
            // Matches the serial_exp_date_<id> key that saveSerial writes, in place of the default
            // <key>_EndDate.
            return code + "_exp_date_" + product.id;
        }

        @Override
        protected Long getEndDate(SharedPreferences prefs, Product2 product) {
            String value = prefs.getString(getEndDateKey(product), null);
            Long result = null;
            if (value != null) {
                try {
                    Calendar cal = DateUtils.parse("yyyy-MM-dd HH:mm:ss", String.format("%s 23:59:59", value));
                    result = cal.getTimeInMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    },

    /**
     * Тип покупки распознать не удалось
     */
    UNKNOWN("unknown") {
        @Override
        protected boolean isAvailable(Product2 product) {
            // Always true, so the loop in getPurchaseType always ends with a type, at the latest
            // this one.
            return true;
        }
    };

    /**
     * The prefix of every preference key this type owns.
     */
    public final String code;
    /**
     * Prefix shortcuts for the static save and clear helpers, so that their keys match getKey of
     * the matching constant.
     */
    private static final String ivsSerialPrefix = IVS_SERIAL.code;
    private static final String inAppPrefix = IN_APP.code;
    private static final String marketPrefix = MARKET.code;
    private static final String serialPrefix = SERIAL.code;

    PurchaseType(String code) {
        this.code = code;
    }

    /**
     * Reads in_app_<id> followed by keyName, for example in_app_<id>_order_id. A missing value
     * throws IOException so that getInAppPurchases can skip products whose record is incomplete.
     */
    private static String getRequiredString(SharedPreferences prefs, String productId, String keyName) throws IOException {
        String key = inAppPrefix + "_" + productId + keyName;
        String value = prefs.getString(key, null);
        if (value == null) {
            throw new IOException("Key not found:"+ key);
        }
        return value;
    }

    public static class PriceComparison {
        public final Price price;
        public final Price ownedPrice;
        public final int discountPercent;


        public PriceComparison(Price price, Price ownedPrice) {
            this.price = price;
            this.ownedPrice = ownedPrice;
            discountPercent = computeDiscount(price, ownedPrice);
        }

        /**
         * Gives the discount of price against ownedPrice in whole percent, rounded down to a
         * multiple of 5. Equal amounts, a zero on either side, or a ratio under one percent give
         * 0. Example: price 7 and owned 8 give a ratio of 0.875, so d = 100 - 87.5 = 12.5, and
         * 12.5 - 12.5 % 5 = 10.
         */
        private static int computeDiscount(Price price, Price ownedPrice) {
            int result;
            if (price.amount == ownedPrice.amount ||
                    price.amount == 0 ||
                    ownedPrice.amount == 0 ||
                    (price.amount / ownedPrice.amount * 100d < 1)) {
                return 0;
            } else {
                double roundTo = 5;
                double d = 100 - (price.amount / ownedPrice.amount) * 100;
                result = (int) (d - d % roundTo);
            }
            return result;
        }

    }

    public static class Price {
        /**
         * Shared instance returned for missing or unreadable prices. syncInAppPrices tests for it
         * by identity, so a zero price parsed from stored JSON is not treated the same.
         */
        public static final Price ZERO = fromDisplay("0.0");
        public final String display;
        public final double amount;
        public final String currency;

        private Price(String display, double amount, String currency) {
            this.display = display;
            this.amount = amount;
            this.currency = currency;
        }

        /**
         * Tries the digit string first. When that fails, including when the string is empty, the
         * whole display text is parsed with the default locale's currency format; if both fail, 0
         * is returned.
         */
        private static double parseAmount(String amountStr, String display) {
            double amount = 0;
            try {
                amount = Double.parseDouble(amountStr);
            } catch (Exception e) {
                try {
                    NumberFormat nf = NumberFormat.getCurrencyInstance();
                    amount = nf.parse(display).doubleValue();
                } catch (Exception ex) {
                    //не удалось разобрать сумму из строки.
                }
            }
            return amount;
        }

        /**
         * Reads the JSON written by toString; empty input or a JSON error gives ZERO instead of
         * throwing.
         */
        public static Price parsePrice(String priceStr) {
            Price price;
            if (TextUtils.isEmpty(priceStr)) {
                price = Price.ZERO;
            } else {
                try {
                    price = Price.fromJson(priceStr);
                } catch (JSONException e) {
                    Log.w("shdd", "price parse error: " + priceStr);
                    price = Price.ZERO;
                }
            }
            return price;
        }

        /**
         * The display text is parsed only when the store gave neither a currency nor a numeric
         * amount (NaN); otherwise the given values are kept as they are.
         */
        public static Price create(String display, double amount, String currency) {
            if (TextUtils.isEmpty(currency) && Double.isNaN(amount)) {
                return Price.fromDisplay(display);
            } else {
                return new Price(display, amount, currency);
            }
        }

        private static Price fromJson(String jsonStr) throws JSONException {
            JSONObject data = new JSONObject(jsonStr);
            return new Price(data.getString("display"), data.getDouble("price"), data.getString("currency"));
        }

        /**
         * Splits the display text character by character: digits build the amount string,
         * characters in the listed set are dropped, and everything else is collected and trimmed
         * as the currency. Example: ZERO's text "0.0" gives the digit string "00", amount 0 and an
         * empty currency.
         */
        private static Price fromDisplay(String display) {
            int len = display.length();
            String amountStr = "";
            String currency = "";
            for (int i = 0; i < len; i++) {
                Character c = display.charAt(i);
                if (Character.isDigit(c)) {
                    amountStr += c;
                } else if ("\u066B\u066C'\u00A0./,:\u200E\u200F \u2019".indexOf(c) == -1) {
                    currency += c;
                }
            }

            double amount = parseAmount(amountStr, display);
            return new Price(display, amount, currency.trim());
        }

        @Override
        public String toString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("display", display);
                jsonObject.put("currency", currency);
                jsonObject.put("price", amount);
            } catch (JSONException e) {
                return display;
            }

            return jsonObject.toString();
        }
    }

    /**
     * Every read goes through this field, which reloadPreferences reassigns.
     */
    private static SharedPreferences buyStatePrefs = PrefsFile.open(LaunchApplication.getInstance(),
            PrefsFile.BuyState, true);
    /**
     * Any change to the buy-state file clears both caches, so writes made by the helpers below
     * also refresh getPurchaseType results. The listener is held in a static field because
     * SharedPreferences keeps only weak references to its listeners.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    reloadPreferences();
                }
            };

    static {
        buyStatePrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    /**
     * The default end date is the Long at <key>_EndDate, or null when that key is absent.
     */
    protected Long getEndDate(SharedPreferences prefs, Product2 product) {
        return !prefs.contains(getEndDateKey(product)) ? null : prefs.getLong(getEndDateKey(product), Long.MAX_VALUE);
    }

    /**
     * Clears the type cache first, so the next getPurchaseType call reads the reopened file.
     */
    public static void reloadPreferences() {
        expiryCache.clear();
        PurchaseCache.getInstance().invalidate();
        buyStatePrefs = PrefsFile.open(LaunchApplication.getInstance(),
                PrefsFile.BuyState, true);
    }

    /**
     * Queues an update of the product's download. For an embedded product served from assets, it
     * copies the file in the background into the first storage where the asset exists. Ownership
     * is then the in_app_<id> key with the id as its value, the same key IN_APP checks, but
     * without the purchase details that getInAppPurchases needs.
     */
    public static void unlockProduct(Context context, Product2 product) {
        DownloadManager.getInstance().update(product, product.getDownload(true));

        final DownloadBase download = product.getDownload(false);
        if (product.isEmbedded() && DownloadManager.getInstance().getSource(product, download) == DownloadManager.Source.ASSETS) {
            for (Storages.Asset asset : Storages.getAll((String) null)) {
                if (DownloadFiles.exists(new File(asset.path), download.getAssetPath(asset))) {
                    // Копируем данные из assets только в первое подходящее хранилище.
                    AppTasks.execute(new AsyncTask<String, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            return AssetUtils.copy(context,
                                           download.getAssetFolder() + File.separator + download.getAssetName(),
                                           new File(params[0], download.getFileName()), true);
                        }
                    }, new String[]{asset.path});
                    break;
                }
            }
        }
        //Выставляем флажок покупки.
        buyStatePrefs.edit().putString(inAppPrefix + "_" + product.id, product.id).apply();
        PurchaseCache.getInstance().invalidate();
    }

    public static void syncInAppPrices(Context context, ArrayList<com.torvibex.vending.InAppBilling.SkuDetails> productDetails) {
        SharedPreferences.Editor editor = buyStatePrefs.edit();
        // needsPriceSync compares against these version and time stamps.
        editor.putString("in_app_price_last_synchronize_app_version", LaunchApplication.getVersionName());
        editor.putLong("in_app_price_last_synchronize_time", System.currentTimeMillis());

        for (com.torvibex.vending.InAppBilling.SkuDetails productDetail : productDetails) {
            Price newPrice = Price.create(productDetail.price, productDetail.priceAmount, productDetail.currency);
            Price previousPrice = Price.parsePrice(buyStatePrefs.getString("in_app_price_" + productDetail.productId, null));
            Price prevHistPrice = Price.parsePrice( buyStatePrefs.getString("iaph_" + productDetail.productId, null));
            // The history price under iaph_<id> keeps the highest amount seen. It is replaced when
            // either stored price is missing, the currency changed, or the new amount is higher.
            // Example: a history of 10 and a new price of 7 keep 10, so getPriceComparison later
            // reports 7 against 10, a 30 percent discount.
            if (previousPrice == Price.ZERO ||
                    prevHistPrice == Price.ZERO ||
                    !previousPrice.currency.equals(newPrice.currency) ||
                    newPrice.amount > prevHistPrice.amount) {
               editor.putString("iaph_" + productDetail.productId, newPrice.toString());
            }
            editor.putString("in_app_price_" + productDetail.productId, newPrice.toString());
        }
        editor.apply();
    }

    /**
     * Writes the ivs_serial_<id> ownership key, the serial id and any dates given; a missing end
     * date leaves the licence without expiry in IVS_SERIAL. clearIvsSerial removes the same five
     * keys.
     */
    public static void saveIvsSerial(Product2 product, ActivatedSerial ivsActivatedSerial) {
        SharedPreferences.Editor editor = buyStatePrefs.edit();

        editor.putString(ivsSerialPrefix + "_" + product.id, product.id).
               putString(ivsSerialPrefix + "_" + product.id + "_IvsSerialId", ivsActivatedSerial.getSerialId());

        if (ivsActivatedSerial.getActivationDate() != null) {
            editor.putLong(ivsSerialPrefix + "_" + product.id + "_ActivationDate",
                    ivsActivatedSerial.getActivationDate());
        }

        if (ivsActivatedSerial.getStartDate() != null) {
            editor.putLong(ivsSerialPrefix + "_" + product.id + "_StartDate",
                    ivsActivatedSerial.getStartDate());
        }

        if (ivsActivatedSerial.getEndDate() != null) {
            editor.putLong(ivsSerialPrefix + "_" + product.id + "_EndDate",
                    ivsActivatedSerial.getEndDate());
        }

        editor.apply();

        ProductInfo productInfo = new ProductInfo(product);
        productInfo.couponCode = ivsActivatedSerial.getSerialId();
        LaunchApplication.getInstance().getAnalytics().trackIvsSerialActivation(productInfo);
    }

    public static void savePurchase(Product2 product, com.torvibex.vending.InAppBilling.Purchase lastPurchase) {
        DownloadManager.getInstance().update(product, product.getDownload(true));
        //Устанавливаем признак покупки
        if ("0".equals(lastPurchase.purchaseState)) {//Success
            buyStatePrefs.edit().putString(inAppPrefix + "_" + product.id, product.id).
                putString(inAppPrefix + "_" + product.id+"_package_name", lastPurchase.packageName).
                putString(inAppPrefix + "_" + product.id+"_developer_payload", lastPurchase.developerPayload).
                putString(inAppPrefix + "_" + product.id+"_order_id", lastPurchase.orderId).
                putString(inAppPrefix + "_" + product.id+"_purchase_state", lastPurchase.purchaseState).
                putString(inAppPrefix + "_" + product.id+"_purchase_time", lastPurchase.purchaseTime).
                putString(inAppPrefix + "_" + product.id+"_purchase_token", lastPurchase.purchaseToken).
                apply();
        } else {
            clearInAppPurchase(product);
        }
        PurchaseCache.getInstance().invalidate();
    }

    /**
     * The serial key itself is the stored value. A null expiration date removes any old one, so
     * the serial becomes unlimited.
     */
    public static void saveSerial(Product2 product, String serialKey, String expirationDate) {
        DownloadManager.getInstance().update(product, product.getDownload(true));

        SharedPreferences.Editor editor = buyStatePrefs.edit();
        editor.putString(serialPrefix + "_" + product.id, serialKey);
        if (expirationDate != null) {
            editor.putString("serial_exp_date_" + product.id, expirationDate);
        } else {
            editor.remove("serial_exp_date_" + product.id);
        }

        editor.apply();
        PurchaseCache.getInstance().invalidate();

        ProductInfo productInfo = new ProductInfo(product);
        productInfo.couponCode = serialKey;
        LaunchApplication.getInstance().getAnalytics().trackSerialActivation(productInfo);
    }

    public static void saveIvsSerials(Map<Product2, ActivatedSerial> activated) {
        Set<Product2> set = activated.keySet();
        for (Product2 product : set) {
            ActivatedSerial ivsActivatedSerial = activated.get(product);
            saveIvsSerial(product, ivsActivatedSerial);
        }
    }

    /**
     * Reads through PrefsFile.get, not buyStatePrefs. Returns true when the stored version differs
     * from the running one, including when none was stored, or when at least 24 hours have passed.
     * A missing time reads as 0, which always counts as elapsed.
     */
    public static boolean needsPriceSync(Context context) {
        String lastSyncVersion = PrefsFile.get(context, PrefsFile.BuyState).
                getString("in_app_price_last_synchronize_app_version", null);
        long elapsedTime = System.currentTimeMillis() -
                PrefsFile.get(context, PrefsFile.BuyState).getLong("in_app_price_last_synchronize_time", 0);
        return !LaunchApplication.getVersionName().equals(lastSyncVersion) ||
               elapsedTime >= 86400000; //24 * 60 * 60 * 1000 = 86400000 = 1 сутки
    }

    /**
     * Rebuilds store purchase records only for products whose type resolves to IN_APP, so a
     * product of another type is left out even if in_app keys exist.
     */
    public static List<Pair<Product2, com.torvibex.vending.InAppBilling.Purchase>> getInAppPurchases() {
        List<Pair<Product2, com.torvibex.vending.InAppBilling.Purchase>> pairs = new ArrayList<Pair<Product2, com.torvibex.vending.InAppBilling.Purchase>>();
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            if (com.torvibex.container.PurchaseType.getPurchaseType(product) == com.torvibex.container.PurchaseType.IN_APP) {
                com.torvibex.vending.InAppBilling.Purchase lastPurchase;
                try {
                    lastPurchase = new com.torvibex.vending.InAppBilling.Purchase(
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_order_id"),
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_package_name"),
                            product.id,
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_purchase_time"),
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_purchase_state"),
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_developer_payload"),
                            PurchaseType.getRequiredString(PurchaseType.buyStatePrefs, product.id, "_purchase_token"));
                } catch (IOException e) {
                    // Products unlocked without full purchase details, such as through
                    // unlockProduct, are skipped.
                    continue;
                }
                pairs.add(new Pair<Product2, com.torvibex.vending.InAppBilling.Purchase>(product, lastPurchase));
            }
        }
        return pairs;
    }

    /**
     * Lists catalog products that hold the ivs_serial_<id> key, without checking credentials or
     * end dates.
     */
    public static LinkedList<Product2> getIvsSerialProducts() {
        LinkedList<Product2> list = new LinkedList<>();
        for(Product2 item:ProductCatalog.getInstance().getProducts()) {
            if (buyStatePrefs.contains(ivsSerialPrefix + "_" + item.id)) {
                list.add(item);
            }
        }
        return list;
    }

    public static PurchaseType getPurchaseType(Product2 product) {
        // The cache is keyed by product id and cleared by reloadPreferences.
        PurchaseType result = expiryCache.get(product.id);
        if (result != null && !result.isExpired(product)) {
            return result;
        } else {
            PurchaseType[] values = PurchaseType.values();
            for (PurchaseType type : values) {
                // A product with no purchase of its own that belongs to a section takes its
                // section product's type once every earlier constant has failed. That result is
                // returned directly and is not cached under this product's id.
                if (type == UNKNOWN && !product.hasOwnPurchase() && product.getSection() != null) {
                    //Что делать с разделом. Получаем тип покупки у него.
                    return getPurchaseType(product.getSection().getProduct());
                }

                // Declaration order sets priority; for example, a product that is both free and
                // bought in-app resolves to FREE.
                if (type.isAvailable(product)) {
                    result = type;
                    if (result != CUSTOM_BRAND_SPECIFIC) {
                        //Не кэшируем тип покупки бренд-зависимого продукта.
                        expiryCache.put(product.id, result);
                    }
                    break;
                }
            }
            if (result == null) {
                result = PurchaseType.UNKNOWN;
            }
            return result;
        }
    }

    /**
     * Maps a product id to its resolved type; UNKNOWN is cached too, CUSTOM_BRAND_SPECIFIC never.
     */
    private static final Map<String, PurchaseType> expiryCache = new HashMap<String, PurchaseType>();

    /**
     * Удалить активированный ИВС продукт
     */
    public static void clearIvsSerial(Product2 product) {
        buyStatePrefs.edit().
                remove(ivsSerialPrefix + "_" + product.id).
                remove(ivsSerialPrefix + "_" + product.id + "_IvsSerialId").
                remove(ivsSerialPrefix + "_" + product.id + "_ActivationDate").
                remove(ivsSerialPrefix + "_" + product.id + "_StartDate").
                remove(ivsSerialPrefix + "_" + product.id + "_EndDate").
                apply();
    }

    /**
     * Removes the ownership key and the six detail keys written by savePurchase.
     */
    public static void clearInAppPurchase(Product2 product) {
        buyStatePrefs.edit().
                remove(inAppPrefix + "_" + product.id).
                remove(inAppPrefix+"_"+product.id+"_package_name").
                remove(inAppPrefix + "_" + product.id+"_developer_payload").
                remove(inAppPrefix + "_" + product.id+"_order_id").
                remove(inAppPrefix + "_" + product.id+"_purchase_state").
                remove(inAppPrefix + "_" + product.id+"_purchase_time").
                remove(inAppPrefix + "_" + product.id+"_purchase_token").
                apply();
        PurchaseCache.getInstance().invalidate();
    }

    /**
     * Ownership is a boolean under market_<id>, and MARKET checks only that the key exists.
     */
    public static void markMarketPurchase(Product2 product) {
        DownloadManager.getInstance().update(product, product.getDownload(true));

        buyStatePrefs.edit().putBoolean(marketPrefix + "_" + product.id, true).apply();
        //Сбрасываем кэш
        PurchaseCache.getInstance().invalidate();

        ProductInfo productInfo = new ProductInfo(product);
        LaunchApplication.getInstance().getAnalytics().trackMigration(productInfo);
    }

    /** What the catalog shows for a product's price. */
    public enum PriceLabel {
        NONE(0),
        FREE(com.berlitz.eglish.phrasebooks.R.string.price_free);

        public final String text;

        PriceLabel(int textRes) {
            // Resolved from the string resource once, when the enum is first used; 0 means no
            // text.
            text = textRes == 0 ? "" : LaunchApplication.getInstance().getString(textRes);
        }
    }

    /** A product's price as the catalog shows it: the store's price (after a promotion) or a label. */
    public static class PriceInfo {
        public final PriceComparison comparison;
        public final double amount;
        public final PriceLabel label;

        PriceInfo(PriceComparison comparison, PriceLabel label) {
            this.comparison = comparison;
            // The amount is copied from the price, which may already include a promotion.
            this.amount = comparison.price.amount;
            this.label = label;
        }
    }

    public static PriceInfo getPriceInfo(Product2 product) {
        PriceComparison comparison = getPriceComparison(product);
        // A promotion is applied only to a positive current price.
        if (product.hasPromotion() && comparison.price.amount > 0) {
            comparison = product.getPromotion().apply(comparison);
        }
        // The label depends only on the free flag, not on the price.
        return new PriceInfo(comparison, product.free ? PriceLabel.FREE : PriceLabel.NONE);
    }

    public static PriceComparison getPriceComparison(Product2 product) {
        // Compares the current store price with the highest recorded one. Both fall back to ZERO
        // before any sync, which makes the discount 0.
        Price price = Price.parsePrice(buyStatePrefs.getString("in_app_price_" + product.id, null));
        Price historyPrice = Price.parsePrice(buyStatePrefs.getString("iaph_" + product.id, null));
        return new PriceComparison(price, historyPrice);
    }

    /**
     * Если дата окончания оплаченной лицензии задана и просрочена.
     */
    private boolean isExpired(Product2 product) {
        // getPurchaseType uses this to drop a cached type. Only SERIAL and IVS_SERIAL return an
        // end date, so other types never expire.
        Long date = getExpirationDate(product);
        return date != null && date < Calendar.getInstance().getTimeInMillis();
    }

    /**
     * @return true, если продукт доступен к покупке данным способом.
     */
    protected boolean isAvailable(Product2 product) {
        // Ownership is the presence of the key, whatever its value.
        return buyStatePrefs.contains(getKey(product));
    }

    protected String getKey(Product2 product) {
        return code+"_" + product.id;
    }

    protected String getEndDateKey(Product2 product) {
        return getKey(product) + "_EndDate";
    }

    /**
     * Если дата окончания задана - возвращаем ее. Иначе null.
     */
    public Long getExpirationDate(Product2 product) {
        // Types without a licence end return null, so isExpired is false for them.
        return null;
    }
}
