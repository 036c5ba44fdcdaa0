/*
 * Shows one answer on its own screen. It applies the centered layout and the same branded title as
 * the questions screen, then takes the AnswerContent passed under "answerContent" and hands it to
 * the answer fragment.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.os.Bundle;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.TextPicker;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;

/**
 * Full view activity of the 'Restore Purchases FAQ' feature
 */
public class RestorePurchasesFAQAnswerActivity extends RPFAQBaseActivity 
{
	private RestorePurchasesFAQAnswerFragment answerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mrestore_purchases_faq_answer_activity);
		
		// The centered weight always applies here, and the base onConfigurationChanged also picks
		// centered because this is not the questions activity.
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
		
		// Configure title
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		
		Branding.getInstance().applyActionBarStyle(this);
		
		final int restoreTitleId = TextPicker.get().pick(R.string.restore_purchase_faq_title, 
													   R.string.restore_purchase_faq_title_standalone);
		getSupportActionBar().setTitle(getString(restoreTitleId, 
							 PurchaseHelper.getProductName(this)));

		answerFragment = (RestorePurchasesFAQAnswerFragment) getSupportFragmentManager().findFragmentById(R.id.faq_answer_fragment);
		
		final Bundle extras = getIntent().getExtras();
		// The intent must carry this extra, because showAnswer reads the content's fields without
		// a null check.
		final AnswerContent content = (AnswerContent) extras.getParcelable("answerContent");
		answerFragment.showAnswer(content);
	}

}
