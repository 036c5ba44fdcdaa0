/*
 * Sets up the questions screen by choosing a tablet or phone layout, applying the matching spacer
 * weight, styling the action bar and titling it with the product name. It then selects the first
 * question and shows its answer. When an answer screen it started finishes with result 3344, this
 * screen passes that result on to its own caller and closes.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.content.Intent;
import android.os.Bundle;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.TextPicker;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;

/**
 * Questions screen of the Restore Purchases FAQ feature
 */
public class RestorePurchasesFAQActivity extends RPFAQBaseActivity 
{
	private RestorePurchasesFAQQuestionsFragment questionsFragment;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 3210 is the request code openAnswer uses, and 3344 is what the base finishWithResult
		// sets once every permission is granted, so the result chains back through both screens.
		if ((requestCode == 3210) && (resultCode == 3344)) 
		{
			setResult(3344);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(DeviceHelper.isTablet() ? R.layout.mrestore_purchases_faq_activity_tablet 
										: R.layout.mrestore_purchases_faq_activity);

		// The base onConfigurationChanged makes the same tablet test to pick between these same
		// two weights, so the two choices must stay in step.
		final int baseWeight = DeviceHelper.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center;
		DeviceHelper.applySpacerWeight(this, baseWeight);
		
		// Configure title
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		
		Branding.getInstance().applyActionBarStyle(this);
		
		final int restoreTitleId = TextPicker.get().pick(R.string.restore_purchase_faq_title, 
													   R.string.restore_purchase_faq_title_standalone);
		
		getSupportActionBar().setTitle(getString(restoreTitleId, 
				 			PurchaseHelper.getProductName(this)));
		
		questionsFragment = (RestorePurchasesFAQQuestionsFragment) getSupportFragmentManager().findFragmentById(R.id.faq_questions_fragment);
		// Passing false shows the first answer in the side pane when the layout has one; otherwise
		// the answer screen opens only when there is a single question.
		questionsFragment.setSelection(0);
		questionsFragment.openAnswer(0, false);
	}
}
