package com.torvibex.container.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.Storages;
import com.torvibex.dictionary.LaunchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {

    @Test
    public void catalogShipsTheMainDictionaryInAssetsAndTheOthersForDownload() throws Exception {
        Product2 main = LaunchApplication.getMainProduct();
        assertEquals("dict_en_de", main.id);
        assertEquals(4, ProductCatalog.getInstance().getProducts().size());
        assertNull(ProductCatalog.getInstance().findProduct("no_such_product"));

        DownloadManager downloads = DownloadManager.getInstance();
        assertEquals(DownloadState.ASSETS, downloads.getDownloadState(main, main.getDownload(false)));
        assertTrue(main.isEmbedded());

        Product2 other = ProductCatalog.getInstance().findProduct("dict_en_fr");
        DownloadBase base = other.getDownload(false);
        assertEquals(DownloadState.MISSED, downloads.getDownloadState(other, base));
        Storages.Asset storage = Storages.getAll(null).iterator().next();
        File file = new File(storage.path, base.getFileName());
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        downloads.update(other, base);
        assertEquals(DownloadState.DOWNLOADED, downloads.getDownloadState(other, base));
        assertTrue(file.delete());
        downloads.update(other, base);
        assertEquals(DownloadState.MISSED, downloads.getDownloadState(other, base));

        Product2 pack = ProductCatalog.getInstance().findProduct("pack_all");
        assertTrue(pack.isFullPack());
        assertTrue(ProductCatalog.getInstance().findProduct("phrases_en_es").free);
    }
}
