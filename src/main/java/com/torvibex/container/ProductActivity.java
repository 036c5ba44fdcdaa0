/*
 * Displays one catalog product by hosting a ProductFragment that is declared in the layout and
 * binding it to the product named in the launching intent. onCreate must call setContentView
 * before looking up the fragment, and must bind the product before the fragment's onResume refresh
 * needs it. Activity results and dismissed account dialogs are passed to the fragment, which
 * redraws or hands them to the purchase flow.
 */
package com.torvibex.container;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.intent.Extras;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;

public class ProductActivity extends ActionBarActivity {
	
	ProductFragment productFragment;
	/**
	 * True when Branding has no start product or the intent asked for "as_child"; it enables the
	 * up arrow, whose press finishes the activity.
	 */
	private boolean childMode;
	
	public boolean isChildMode(){
		return childMode;
	}
	
	@Override
	public ScreenType getScreenType() {
		return ScreenType.CONTAINER;
	}	
	
	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment passes the result on to PurchaseManager, so purchase results reach it
		// through this activity.
		productFragment.forwardActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// Re-applied because the dimension resource is resolved again for the new configuration.
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mproduct_activity);
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
		boolean asChild = getIntent().getBooleanExtra("as_child", false);
		childMode = Branding.getInstance().getStartProduct() == null || asChild;
		getSupportActionBar().setDisplayHomeAsUpEnabled(childMode);		
		getSupportActionBar().setHomeButtonEnabled(false);
    	Branding.getInstance().registerActivity(this);
		// The fragment comes from the layout inflated above, so this lookup must follow
		// setContentView.
		productFragment = (ProductFragment)getSupportFragmentManager().findFragmentById(R.id.product_fragment);	
		String productId = getIntent().getStringExtra(Extras.EXTRA_PRODUCT); 
		// Callers may pass the id under either key; EXTRA_PRODUCT wins when both are set.
		if (productId == null) {
			productId = getIntent().getStringExtra("product_id");
		}
		Product2 product = ProductCatalog.getInstance().findProduct(productId);
		productFragment.bindProduct(product);
		// Runs after binding and replaces the false set earlier with Branding's decision for this
		// activity.
		getSupportActionBar().setHomeButtonEnabled(Branding.getInstance().isHomeEnabled(this));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDialogsDismissed() {
		productFragment.refresh();
	}
	
	@Override
	protected void onInaccessibleAccountDismissed() {
		productFragment.refresh();
	}
	
}
