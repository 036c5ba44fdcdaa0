/*
 * Checks LicenseManager.check against the product catalog: a product whose dictionary is not on
 * the device must give ERROR_NO_DICTIONARY, while the main product gives ERROR_NO.
 */
package com.evrivo.core;

import static org.junit.Assert.assertEquals;

import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    @Test
    public void aProductWhoseDictionaryIsNotOnTheDeviceDoesNotOpen() {
        assertEquals(LicenseManager.LicenseResult.ERROR_NO_DICTIONARY,
                LicenseManager.check(ProductCatalog.getInstance().findProduct("dict_en_fr"), false));
        assertEquals(LicenseManager.LicenseResult.ERROR_NO, LicenseManager.check(LaunchApplication.getMainProduct(), false));
    }
}
