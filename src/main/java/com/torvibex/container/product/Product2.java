package com.torvibex.container.product;

import android.content.res.Resources;
import android.text.Html;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.dictionary.LaunchApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A product of the catalog (assets/catalog.json): a dictionary, sound pack or full pack, sold in the
 * store under its id.
 */
public class Product2 {
    /** The store SKU. */
    public final String id;
    public final String sourceLanguage;
    public final String targetLanguage;
    public final boolean free;
    /** The product is offered with a promotion. */
    public final boolean promoEnabled;
    private final String name;
    private final String icon;
    private final List<DownloadBase> bases = new ArrayList<DownloadBase>();
    private final List<String> packContents = new ArrayList<String>();
    private final String sectionId;
    private final boolean ownPurchase;
    private final boolean blocked;
    final int trialDays;
    private final int promotionPercent;
    private final String description;
    private final boolean subscription;
    private final boolean placeholder;
    private final String promoCode;

    Product2(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        icon = json.optString("icon", null);
        sourceLanguage = json.optString("source", null);
        targetLanguage = json.optString("target", null);
        free = json.optBoolean("free", false);
        promoEnabled = json.optBoolean("promo", false);
        sectionId = json.optString("section", null);
        ownPurchase = json.optBoolean("own_purchase", true);
        blocked = json.optBoolean("blocked", false);
        trialDays = json.optInt("trial_days", 0);
        promotionPercent = json.optInt("promotion_percent", 0);
        description = json.optString("description", "");
        subscription = json.optBoolean("subscription", false);
        placeholder = json.optBoolean("placeholder", false);
        promoCode = json.optString("promo_code", null);
        JSONArray array = json.optJSONArray("bases");
        for (int i = 0; array != null && i < array.length(); i++) {
            bases.add(new DownloadBase(array.getJSONObject(i)));
        }
        array = json.optJSONArray("pack");
        for (int i = 0; array != null && i < array.length(); i++) {
            packContents.add(array.getString(i));
        }
    }

    /**
     * A row of the catalog's language filter that stands for no product: the results for a
     * language (its language set), or "lang_not_found".
     */
    public static Product2 createPlaceholder(String id, String source, String target) {
        try {
            return new Product2(new JSONObject().put("id", id).put("name", "").put("placeholder", true)
                    .putOpt("source", source).putOpt("target", target));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isPlaceholder(Product2 product) {
        return product.placeholder;
    }

    public String getName() {
        return name;
    }

    /** HTML; empty if the catalog has none. */
    public String getDescription() {
        return description;
    }

    /**
     * The title's parts joined by the separator, as HTML (the separator may be a line break); with
     * the brand, the catalog's brand name before the product's name.
     */
    public String join(String separator, boolean withBrand) {
        return withBrand ? ProductCatalog.getInstance().getBrandName() + separator + name : name;
    }

    public String join(String separator) {
        return join(separator, false);
    }

    /** The title to show: join(separator, withBrand), rendered. */
    public CharSequence getTitle(String separator, boolean withBrand) {
        return Html.fromHtml(join(separator, withBrand));
    }

    /** The drawable named by "icon" in the catalog; without one, the app's icon. */
    public int getIconResource(Resources resources, String packageName) {
        int res = icon == null ? 0 : resources.getIdentifier(icon, "drawable", packageName);
        return res != 0 ? res : R.drawable.icon;
    }

    public int getIconRes() {
        LaunchApplication app = LaunchApplication.getInstance();
        return getIconResource(app.getResources(), app.getPackageName());
    }

    public List<DownloadBase> getBases() {
        return Collections.unmodifiableList(bases);
    }

    /**
     * The bases of these types; of the dictionaries, the one getDownload(demo) gives.
     */
    public List<DownloadBase> getBases(boolean demo, DownloadBase.Type... types) {
        List<DownloadBase> result = new ArrayList<DownloadBase>();
        for (DownloadBase base : bases) {
            if (base.hasAnyKind(types) && (base.getType() != DownloadBase.Type.DICT || base == getDownload(demo))) {
                result.add(base);
            }
        }
        return result;
    }

    /**
     * The dictionary base: with demo, the demo base where the product has one. A pack has none of
     * its own: it opens with the dictionary of its first product.
     */
    public DownloadBase getDownload(boolean demo) {
        DownloadBase result = null;
        for (DownloadBase base : bases) {
            if (base.getType() == DownloadBase.Type.DICT && (result == null || base.isDemo() == demo)) {
                result = base;
            }
        }
        return result == null && isFullPack() ? ProductCatalog.getInstance().findProduct(packContents.get(0)).getDownload(demo) : result;
    }

    /** A product whose data ships with the app. */
    public boolean isEmbedded() {
        for (DownloadBase base : bases) {
            if (DownloadManager.getInstance().getSource(this, base) == DownloadManager.Source.ASSETS) {
                return true;
            }
        }
        return false;
    }

    /** A product made of other products (a pack): it has no bases of its own to download. */
    public boolean isComposite() {
        return isFullPack();
    }

    /** Some base of the product lies in a storage, to be deleted or moved. */
    public boolean canManage() {
        return DownloadManager.getInstance().hasManageableBases(bases);
    }

    /** The spelling game, which has a game base. */
    public boolean isSpellGame() {
        return !getBases(false, DownloadBase.Type.GAME).isEmpty();
    }

    /** Sold as a subscription of the user's account rather than bought once. */
    public boolean isSubscription() {
        return subscription;
    }

    /** A pack that sells other products together. */
    public boolean isFullPack() {
        return !packContents.isEmpty();
    }

    public List<String> getPackContents() {
        return packContents;
    }

    /** False for a product that is bought only with its section. */
    public boolean hasOwnPurchase() {
        return ownPurchase;
    }

    public Section getSection() {
        return sectionId == null ? null : new Section(sectionId);
    }

    public boolean isPurchased() {
        return PurchaseCache.getInstance().isPurchased(this);
    }

    public boolean hasPromotion() {
        return promotionPercent > 0;
    }

    /** The product comes with a partner's promotion, which gives it to the user. */
    public boolean hasPromo() {
        return promoCode != null;
    }

    /** @return the partner's promotion, null if none */
    public Promo getPromo() {
        return hasPromo() ? new Promo(promoCode) : null;
    }

    /** A partner's promotion; its texts are the brand's (Branding.getPromoTexts). */
    public static class Promo {
        private final String code;

        Promo(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** @return the price cut the catalog gives the product, null if none. */
    public Promotion getPromotion() {
        return hasPromotion() ? new Promotion(promotionPercent) : null;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /** A product that holds sound only. */
    public boolean isSound() {
        return !bases.isEmpty() && getDownload(false) == null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Product2 && id.equals(((Product2) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** A price cut by a percentage. */
    public static class Promotion {
        private final int percent;

        Promotion(int percent) {
            this.percent = percent;
        }

        /** The cut price, compared with the price before the cut. */
        public PurchaseType.PriceComparison apply(PurchaseType.PriceComparison comparison) {
            PurchaseType.Price price = comparison.price;
            double amount = price.amount * (100 - percent) / 100d;
            return new PurchaseType.PriceComparison(PurchaseType.Price.create(
                    String.format(Locale.getDefault(), "%.2f %s", amount, price.currency), amount, price.currency), price);
        }
    }

    /** The product a section product is sold with. */
    public static class Section {
        private final String productId;

        Section(String productId) {
            this.productId = productId;
        }

        public Product2 getProduct() {
            return ProductCatalog.getInstance().findProduct(productId);
        }
    }

    /** The product's base of that code (e.g. a language's game base); null if it has none. */
    public static DownloadBase findBase(Product2 product, String code) {
        for (DownloadBase base : product.getBases()) {
            if (base.getCode().equals(code)) {
                return base;
            }
        }
        return null;
    }
}
