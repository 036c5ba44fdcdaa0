/*
 * Sends Google Analytics hits for screens, events, checkout steps and in-app purchases through two
 * trackers, each built from an XML resource found by name. Purchases go to both the app tracker
 * and the purchase tracker; every other hit goes only to the app tracker, and each send is skipped
 * when its tracker is null. Most public methods synchronize on the instance, as they share the two
 * trackers and the campaign URL that setCampaignUrl stores and most hits attach as campaign
 * parameters. initialize can rebuild both trackers later from the running application.
 */
package com.evrivo.analytics;

import android.app.Application;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.InAppBilling.Purchase;
import com.evrivo.preferences.AppPreferences;

public class AnalyticsTracker {

    //names in resources
    private enum TrackerType {
        /**
         * Each constant names the XML resource that configures its tracker.
         */
        APP("app_tracker"), 
        PURCHASES("ecommerce_tracker");
        
        private String resourceName;

        TrackerType(String resourceName) {
            this.resourceName = resourceName;
        }

        /**
         * getIdentifier returns 0 when no resource of that name exists in the package, so callers
         * test for a positive id.
         */
        private int getXmlResId(Application application) {
            Resources resources = application.getResources();
            return resources.getIdentifier(resourceName, "xml", application.getPackageName());
        }
        
        private Tracker createTracker(Application application, GoogleAnalytics ga) {
            int trackerResId = getXmlResId(application);
            // A missing resource yields a null tracker, which turns every send through it into a
            // no-op.
            return (trackerResId > 0) ? ga.newTracker(trackerResId) : null;
        }
    }
    /**
     * actionName is the product action sent with the hit and checkoutStep its step number; DEMO
     * and PROMO share the click action and step 2.
     */
    public enum CheckoutAction {
        SHOW_DESCRIPTION("detail", 1),
        DEMO("click", 2),
        PROMO("click", 2),
        GO_TO_BUY("checkout_option", 3);
        
        private String actionName;
        private int checkoutStep;
        CheckoutAction(String actionName, int checkoutStep) {
            this.actionName = actionName;
            this.checkoutStep = checkoutStep;
        }
        
    }
    
    private String campaignUrl;
    private Tracker appTracker;
    private Tracker purchaseTracker;
    
    /**
     * Product data for one hit; the constructor fills id, name and brand, while price, currency,
     * transaction id and coupon stay 0.0 or null until the caller sets them.
     */
    public static class ProductInfo {
        public String id;
        public String name;
        public String brand;
        public double price;
        public String currencyCode;
        public String transactionId;
        public String couponCode;

        public ProductInfo(Product2 product) {
            id = product.id;
            brand = ProductCatalog.getInstance().getBrandName();
            name = product.getName();
        }
    }
    
    public AnalyticsTracker(Application application) {
        initTrackers(application);
    }
    
    /**
     * The result serves as a hit label; it is null when neither flag is set, and null or empty
     * labels are left off the hit.
     */
    public static String userType(boolean ivs, boolean code) {
        if (ivs && code) {
            return "IVS_AND_CODE_USER";
        } else if (ivs) {
            return "IVS_USER";
        } else if (code) {
            return "CODE_USER";
        }
        return null;
    }

    private void initTrackers(Application application) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(application);
        // The app tracker exists only when the ga_adjustment preference is true, which is the
        // default; the purchase tracker does not depend on it.
        if (AppPreferences.getPreferences().getBoolean("ga_adjustment", true)) {
            appTracker = TrackerType.APP.createTracker(application, ga);
        } else {
            appTracker = null;
        }
        purchaseTracker = TrackerType.PURCHASES.createTracker(application, ga);
        // Automatic activity reports are turned on only when there is an app tracker.
        if (appTracker != null) {
            ga.enableAutoActivityReports(application);
        }
    }
    
    private String actionForCode(String actionCode) {
        // The codes are the purchase state strings passed from trackInAppPurchase. Any other code still
        // sends the event, but without a product action.
        switch (actionCode) {
            case "0":
                return ProductAction.ACTION_PURCHASE;
            case "1":
                return ProductAction.ACTION_REMOVE;
            case "2":
                return ProductAction.ACTION_REFUND;
            default:
                return null;
        }
    }
    
    /**
     * Precondition: actionCode is non-null, since a switch on a null String throws
     * NullPointerException.
     */
    private void sendPurchaseHit(Tracker tracker, ProductInfo product, String actionCode, String label) {
        if (tracker != null) {
            Product hitProduct = new Product()
                .setId(product.id)
                .setName(product.name)
                .setCategory("IAP")
                .setBrand(product.brand)
                .setQuantity(1);
            // Prices of 0.1 or below are left off, so 0.0 or 0.05 sends no price while 0.99 does.
            if (product.price > 0.1) {
                hitProduct.setPrice(product.price); 
            }
            HitBuilders.EventBuilder paymentEvent = new HitBuilders.EventBuilder()
                .addProduct(hitProduct);
            if (!TextUtils.isEmpty(label)) {
                paymentEvent.setLabel(label);
            }
            String actionName = actionForCode(actionCode);
            if (!TextUtils.isEmpty(actionName)) {
                paymentEvent.setProductAction(new ProductAction(actionName).setTransactionId(product.transactionId));
            }
            if (!TextUtils.isEmpty(campaignUrl)) {
                paymentEvent.setCampaignParamsFromUrl(campaignUrl);
            }
            if (!TextUtils.isEmpty(product.currencyCode)) {
                // Tracker.set keeps the currency on the tracker, so it also applies to later hits
                // from the same tracker.
                tracker.set("&cu", product.currencyCode);
            }
            tracker.send(paymentEvent.build());
        }
    }
    
    /**
     * Product event with a caller-given category and the coupon code, sent on the app tracker
     * only.
     */
    private void sendProductHit(ProductInfo product, String category) {
        if (appTracker != null) {
            Product hitProduct = new Product()
                    .setId(product.id)
                    .setName(product.name)
                    .setCategory(category)
                    .setBrand(product.brand)
                    .setCouponCode(product.couponCode)
                    .setQuantity(1);

            HitBuilders.EventBuilder paymentEvent = new HitBuilders.EventBuilder()
               .addProduct(hitProduct);
            if (!TextUtils.isEmpty(campaignUrl)) {
                paymentEvent.setCampaignParamsFromUrl(campaignUrl);
            }
            appTracker.send(paymentEvent.build());
        }
    }
    
    /**
     * The same hit goes first to the app tracker, then to the purchase tracker; a null one is
     * skipped.
     */
    private synchronized void logPurchase(ProductInfo product, String operation, String label) {
        sendPurchaseHit(appTracker, product, operation, label);
        sendPurchaseHit(purchaseTracker, product, operation, label);
        Log.d("GA", "purchase " + product.id + " for " + product.price + " " + product.currencyCode);
    }

    /**
     * A null uri clears the stored URL, after which hits carry no campaign parameters.
     */
    public synchronized void setCampaignUrl(Uri uri) {
        campaignUrl = (uri == null) ? null : uri.toString();
    }

    /**
     * Not synchronized itself; the tracker state is touched only inside logPurchase. The adjusted
     * price is used when the product has a promotion.
     */
    public void trackInAppPurchase(Product2 product, Purchase purchase, String userType) {
        ProductInfo info = new ProductInfo(product);
        // Price data for the product, replaced by the promotion's adjusted result when a promotion
        // exists.
        PurchaseType.PriceComparison priceComparison = PurchaseType.getPriceComparison(product);
        if (product.hasPromotion()) {
            priceComparison = product.getPromotion().apply(priceComparison);
        }
        info.price = priceComparison.price.amount;
        info.currencyCode = priceComparison.price.currency;
        info.transactionId = purchase.orderId;
        // The purchase state becomes the action code, e.g. "0" sends a purchase action with the
        // order id as transaction id, and userType becomes the label.
        logPurchase(info, purchase.purchaseState, userType);
    }

    /**
     * Checks only for the app tracker resource; it creates no tracker and ignores the
     * ga_adjustment preference.
     */
    public static boolean hasAppTracker() {
        return TrackerType.APP.getXmlResId(LaunchApplication.getInstance()) > 0;
    }
    
    /**
     * Product event in the Migration category on the app tracker.
     */
    public synchronized void trackMigration(ProductInfo product) {
        if (appTracker != null) {
            Product hitProduct = new Product()
                    .setId(product.id)
                    .setName(product.name)
                    .setCategory("Migration")
                    .setBrand(product.brand)
                    .setQuantity(1);

            HitBuilders.EventBuilder paymentEvent = new HitBuilders.EventBuilder()
               .addProduct(hitProduct);
            if (!TextUtils.isEmpty(campaignUrl)) {
                paymentEvent.setCampaignParamsFromUrl(campaignUrl);
            }
            appTracker.send(paymentEvent.build());
        }
    }
    
    public synchronized void trackCheckout(ProductInfo product, CheckoutAction action) {
        trackCheckoutWithLabel(product, action, null);
    }

    public synchronized void trackCheckoutWithLabel(ProductInfo product, CheckoutAction action, String label) {
        if (appTracker != null) {
            // The event action is the enum constant name, e.g. GO_TO_BUY, while the product action
            // uses actionName and checkoutStep. Without a label, one is built from id and name
            // with HTML removed, e.g. id p1 and name A &amp; B give "p1, A & B"; the product name
            // itself is sent unchanged.
            HitBuilders.EventBuilder checkoutEvent = new HitBuilders.EventBuilder()
                    .setCategory("Commerce")
                    .setAction(action.toString())
                    .setLabel(label == null ? String.format("%s, %s", product.id, Html.fromHtml(product.name).toString()) : label)
                    .setProductAction(new ProductAction(action.actionName).setCheckoutStep(action.checkoutStep))
                    .addProduct(
                            new Product()
                                .setId(product.id)
                                .setName(product.name)
                                .setBrand(product.brand)
                                .setQuantity(1));
            if (!TextUtils.isEmpty(campaignUrl)) {
                checkoutEvent.setCampaignParamsFromUrl(campaignUrl);
            }
            appTracker.send(checkoutEvent.build());
        }
    }
    
    /**
     * Track a view
     * @param name View name
     */
    public synchronized void trackScreen(String name) {
        if (appTracker != null) {
            // setScreenName stays set on the tracker, so later hits from it, including events,
            // carry this screen name too.
            appTracker.setScreenName(name);
            appTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public synchronized void trackProductScreen(String name, ProductInfo product, CheckoutAction action) {
        if (appTracker != null) {
            appTracker.setScreenName(name);
            HitBuilders.ScreenViewBuilder screenHit = new HitBuilders.ScreenViewBuilder();
            // Only the action name is used; screen views carry no checkout step.
            screenHit.setProductAction(new ProductAction(action.actionName));
            screenHit.addProduct(
                    new Product()
                        .setId(product.id)
                        .setName(product.name)
                        .setBrand(product.brand)
                        .setQuantity(1));
            if (!TextUtils.isEmpty(campaignUrl)) {
                screenHit.setCampaignParamsFromUrl(campaignUrl);
            }
            appTracker.send(screenHit.build());
        }
    }

    /**
     * Shortcut for an Action event with no campaign data.
     */
    public synchronized void logEvent(String action, String label) {
        trackEventWithCampaign(action, label, null);
    }

    /**
     * The campaignUrl parameter hides the field, so the URL stored by setCampaignUrl is not
     * applied here. logEvent passes null and so sends no campaign data.
     */
    public synchronized void trackEventWithCampaign(String action, String label, String campaignUrl) {
        if (appTracker != null) {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(action);
            if (!TextUtils.isEmpty(label)) {
                event.setLabel(label);
            }
            if (!TextUtils.isEmpty(campaignUrl)) {
                event.setCampaignParamsFromUrl(campaignUrl);
            }
            appTracker.send(event.build());
        }
    }

    /**
     * Replaces both trackers with new ones built from the running application instance.
     */
    public void initialize() {
        initTrackers(LaunchApplication.getInstance());
    }

    /**
     * Serial Code and IVS activations differ only in the product category sent.
     */
    public synchronized void trackSerialActivation(ProductInfo product) {
        sendProductHit(product, "Serial Code");
    }

    public synchronized void trackIvsSerialActivation(ProductInfo product) {
        sendProductHit(product, "IVS");
    }
}
