/*
 * Puts the catalog fragment in the navigation drawer layout and handles its item actions: a plain
 * open starts ProductActivity with the product id, and an item with a download state goes to
 * ProductLauncher. The intent carries the mode and a product id. The mode chooses the drawer item
 * and the title. The product id is looked up in ProductCatalog once creation is done, so the list
 * can scroll to that product. Activity results go on to the fragment.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.intent.Extras;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

/**
 * The catalog of the products (CatalogoFragment): to find dictionaries, or in manage mode the
 * user's own ("My dictionaries"). A product opens in its own screen (ProductActivity).
 */
public class CatalogoActivity extends MainNavDrawerActivity implements CatalogoFragment.ItemActionListener {
    private CatalogoFragment fragment;

    /**
     * @param mode null: the catalog chooses by the filter and what the user has
     * @param product the product to scroll to, null for none
     */
    public static Intent createIntent(Context context, CatalogoFragment.Mode mode, Product2 product) {
        // Extras are added only when non-null, so a null mode leaves MODE_EXTRA out and
        // getCurrentItemType then gives FIND_DICTIONARY.
        Intent intent = new Intent(context, CatalogoActivity.class);
        if (mode != null) {
            intent.putExtra(CatalogoFragment.MODE_EXTRA, mode.name());
        }
        if (product != null) {
            intent.putExtra(Extras.EXTRA_PRODUCT, product.id);
        }
        return intent;
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.CONTAINER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(root);
        setUpNavigationDrawer(root);
        setTitle(getCurrentItemType().getTitleRes());
        // After a configuration change the fragment manager has already restored the fragment into
        // content_frame; reusing it keeps a second copy from being added.
        fragment = (CatalogoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = new CatalogoFragment();
            // commitNow adds the fragment at once, so it exists before the listener is set and
            // before onPostCreate scrolls it.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        }
        // The listener is set on every creation, a restored fragment included, so the fragment
        // reports to this activity instance.
        fragment.setItemActionListener(this);
    }

    /** The list is there now: it shows the product the screen was opened for. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null product from the lookup leaves the list where it is, because showProduct skips
        // null.
        showProduct(ProductCatalog.getInstance().findProduct(getIntent().getStringExtra(Extras.EXTRA_PRODUCT)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    public NavigationTarget getCurrentItemType() {
        // Only the exact name of MANAGE picks the manage drawer item; a missing or different mode
        // gives FIND_DICTIONARY. Calling equals on the constant's name also copes with a null
        // extra.
        return CatalogoFragment.Mode.MANAGE.name().equals(getIntent().getStringExtra(CatalogoFragment.MODE_EXTRA))
                ? NavigationTarget.MY_DICTIONARIES_MANAGE : NavigationTarget.FIND_DICTIONARY;
    }

    /** The catalog was rebuilt: it keeps the product in sight. */
    void showProduct(Product2 product) {
        if (product != null) {
            fragment.scrollToProduct(product, false);
        }
    }

    @Override
    public void onItemOpen(Product2 product) {
        startActivity(new Intent(this, ProductActivity.class).putExtra(Extras.EXTRA_PRODUCT, product.id));
    }

    /** A pack (no state) opens its screen; a product on the device opens its dictionary. */
    @Override
    public void onItemAction(Product2 product, DownloadManager.DownloadState state) {
        if (state == null) {
            onItemOpen(product);
        } else {
            ProductLauncher.launch(this, product, state);
        }
    }
}
