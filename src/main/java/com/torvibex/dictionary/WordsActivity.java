package com.torvibex.dictionary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

/**
 * The word list of a product's dictionary, and the app's first screen. Without arguments it
 * shows the main product.
 */
public class WordsActivity extends MainNavDrawerActivity {
    private static final String EXTRA_PRODUCT = "product";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_QUERY = "query";

    private Product2 product;

    /**
     * @param position the list position to show, -1 for none
     * @param query the text to look up, null for none
     */
    public static Bundle buildArgs(Product2 product, int position, String query) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PRODUCT, product.id);
        args.putInt(EXTRA_POSITION, position);
        args.putString(EXTRA_QUERY, query);
        return args;
    }

    public static boolean canOpen(Activity activity, Product2 product) {
        return product != null && !product.isBlocked();
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.PRODUCT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(EXTRA_PRODUCT);
        product = productId != null ? ProductCatalog.getInstance().findProduct(productId) : LaunchApplication.getMainProduct();
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(root);
        setUpNavigationDrawer(root);
    }

    /**
     * The title stays the product's name, whichever drawer item is selected.
     */
    @Override
    public void onItemSelected(DrawerItem selectedItem) {
        if (product != null) {
            getSupportActionBar().setTitle(product.getName());
        }
    }

    /**
     * The word list belongs to "My dictionaries"; each product there opens its own word list.
     */
    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.MY_DICTIONARIES;
    }
}
