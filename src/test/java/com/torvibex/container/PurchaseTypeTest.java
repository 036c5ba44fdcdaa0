/*
 * Checks how PurchaseType classifies products from the stored purchase records: not bought, free,
 * bought on the market, unlocked in-app as a pack, held by a serial key with an end date, or held
 * by an account serial. setUp rereads the preferences and empties the shared PurchaseCache before
 * each test, so records written by an earlier test do not carry over. Each test writes a record
 * and then reads the type at once through typeOf, which rereads the records before every lookup.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.container.config.DeviceConfig;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseCache;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTypeTest {
    /**
     * One day in milliseconds. It places an account serial's end date one day after or one day
     * before the current time.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private Product2 main;
    private Product2 other;
    private Product2 pack;

    @Before
    public void setUp() {
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
        // The three products are looked up by id in the catalog. The first test expects unlocking
        // pack to make main owned as well.
        main = ProductCatalog.getInstance().findProduct("dict_en_de");
        other = ProductCatalog.getInstance().findProduct("dict_en_fr");
        pack = ProductCatalog.getInstance().findProduct("pack_all");
    }

    /**
     * The type as read afresh from the records. (In the app the records' change listener drops the
     * cache; each test here has a new Application, so the listener of the first one is not heard.)
     */
    static PurchaseType typeOf(Product2 product) {
        PurchaseType.reloadPreferences();
        return PurchaseType.getPurchaseType(product);
    }

    /**
     * Builds an account serial from a server-style JSON answer that holds one activated code with
     * the given end date in milliseconds and empty product and platform lists; get(0) takes that
     * single entry.
     */
    private static ActivatedSerial ivsSerial(long endDate) {
        return ActivatedSerial.parse("{\"activatedCustomerSerialCodes\":[{\"id\":\"S-1\",\"endDate\":" + endDate
                + ",\"products\":[],\"platforms\":[]}]}").get(0);
    }

    @Test
    public void unboughtIsUnknownFreeIsFreeAMarketPurchaseOwnsAndABoughtPackOwnsItsProducts() {
        // The order matters: main is read as unowned before the pack is unlocked. Marking other as
        // a market purchase must leave main unowned.
        assertEquals(PurchaseType.UNKNOWN, typeOf(main));
        assertFalse(main.isPurchased());
        assertEquals(PurchaseType.FREE, typeOf(ProductCatalog.getInstance().findProduct("phrases_en_es")));
        PurchaseType.markMarketPurchase(other);
        assertEquals(PurchaseType.MARKET, typeOf(other));
        assertEquals(PurchaseType.UNKNOWN, typeOf(main));

        // After this single unlock, pack itself reads IN_APP and main reads FULLPACK. The catalog
        // then holds exactly two FULLPACK products, so the unlock reaches two products besides the
        // pack.
        PurchaseType.unlockProduct(LaunchApplication.getInstance(), pack);

        assertEquals(PurchaseType.IN_APP, typeOf(pack));
        assertEquals(PurchaseType.FULLPACK, typeOf(main));
        assertTrue(main.isPurchased());
        assertEquals(2, ProductCatalog.findProducts(PurchaseType.FULLPACK).size());
    }

    @Test
    public void serialsOwnUntilTheirEndDateAndIvsSerialsOnlyWithAnAccount() {
        // The same key is saved first with a past end date, which reads UNKNOWN, and then with a
        // far-future end date, which reads SERIAL. So the end date decides the type, and the
        // second save replaces the first.
        PurchaseType.saveSerial(main, "KEY-1", "2000-01-01");
        assertEquals(PurchaseType.UNKNOWN, typeOf(main));
        PurchaseType.saveSerial(main, "KEY-1", "2999-12-31");
        assertEquals(PurchaseType.SERIAL, typeOf(main));

        // A serial that is still valid for a day reads UNKNOWN while no Credentials are saved, and
        // IVS_SERIAL once they are saved to DeviceConfig. Replacing it with one that ended a day
        // ago gives UNKNOWN again, even though the account is still there.
        PurchaseType.saveIvsSerial(other, ivsSerial(System.currentTimeMillis() + DAY));
        assertEquals(PurchaseType.UNKNOWN, typeOf(other));
        Credentials.restore("user@example.org", "hash", null).save(new DeviceConfig(LaunchApplication.getInstance()));
        assertEquals(PurchaseType.IVS_SERIAL, typeOf(other));
        PurchaseType.saveIvsSerial(other, ivsSerial(System.currentTimeMillis() - DAY));
        assertEquals(PurchaseType.UNKNOWN, typeOf(other));
    }
}
