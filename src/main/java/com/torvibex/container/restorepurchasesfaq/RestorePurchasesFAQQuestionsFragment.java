/*
 * Builds the restore questions with their answers, lists the titles and sends a chosen answer
 * either to an answer pane beside the list or to the separate answer screen. buildItems runs in
 * onViewCreated and fills two parallel lists whose indices match list positions. openAnswer
 * indexes into them, so it needs the view to have been created first. The in-app question always
 * comes first, and the standalone and registration code questions are added only when branding
 * enables them.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.TextPicker;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.util.DeviceInfo;
import com.evrivo.branding.Branding;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows questions list on tablets and phones
 */
public class RestorePurchasesFAQQuestionsFragment extends ListFragment 
{
	/**
	 * Index i of both lists describes the same question, and this list also backs the adapter, so
	 * positions from clicks index straight into answers.
	 */
	private List<String> questionTitles;
	private List<AnswerContent> answers;
		
	/**
	 * Build questions list
	 */
	private void buildItems() 
	{
		// A capacity of 3 matches the most entries buildItems can add.
		questionTitles = new ArrayList<String>(3);
		answers = new ArrayList<AnswerContent>(3);

		final Resources resources = getResources();
		
		// These encoded values and the product id serve as format arguments for every answer body.
		final String deviceAccounts = Uri.encode(DeviceInfo.getAccounts(getActivity(), null));
		final String deviceImeis = Uri.encode(DeviceInfo.getDeviceIds(getActivity()));
		final String productId = ProductCatalog.getInstance().getProductId();
		
		{
			final String inAppTitle = resources.getString(TextPicker.get().pick(R.string.restore_purchase_inapp_title, 
																		  R.string.restore_purchase_inapp_title_standalone));
			questionTitles.add(inAppTitle);
			// Type 16 marks the in-app answer, which the answer fragment treats like any
			// non-standalone answer and hides the grant button.
			answers.add(AnswerContent.create(inAppTitle, 
									  	resources.getString(TextPicker.get().pick(R.string.restore_purchase_inapp_body, 
															  	    R.string.restore_purchase_inapp_body_standalone), 
															  	    productId, 
															  	    deviceAccounts, 
															  	    deviceImeis),
										(byte) 16));
		}
		
		// Standalone
		if (Branding.getInstance().hasStandaloneRestore())
		{
			final String standaloneTitle = resources.getString(R.string.restore_purchase_standalone_title);
			questionTitles.add(standaloneTitle);
			// Type 32 is the only type for which the answer fragment offers the grant button.
			answers.add(AnswerContent.create(standaloneTitle, 
									  	resources.getString(R.string.restore_purchase_standalone_body, 
						  											    productId, 
						  											    deviceAccounts, 
						  											    deviceImeis),
										(byte) 32));
		}
		
		// Registration code purchases
		if (Branding.getInstance().hasRegistrationCodeRestore())
		{
			final String regCodeTitle = resources.getString(R.string.restore_purchase_regcode_title);
			questionTitles.add(regCodeTitle);
			answers.add(AnswerContent.create(regCodeTitle, 
									  	resources.getString(R.string.restore_purchase_regcode_body, 
						  											resources.getString(R.string.enter_serial), 
						  											productId, 
						  											deviceAccounts, 
						  											deviceImeis),
										(byte) 48));
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mrestore_purchases_faq_questions_view, container);
    }
	
	@Override
	public ListView getListView()
	{
		return (ListView) getView().findViewById(android.R.id.list); 
	}
	
	/**
	 * Shows the answer in the answer fragment if it is visible, otherwise starts
	 * a separate activity for the answer
	 * 
	 * @param index			Selected item
	 * @param startActivity	Start separate activity for the content if true
	 */
	public void openAnswer(final int index, boolean startActivity)
	{
		final AnswerContent content = answers.get(index);
		final RestorePurchasesFAQAnswerFragment answerFragment = (RestorePurchasesFAQAnswerFragment) getFragmentManager().findFragmentById(R.id.faq_answer_fragment);
		
		// With one question there is nothing to choose, so even the initial call from onCreate,
		// which passes false, opens the answer screen. For example, with both branding flags off
		// the list holds just the in-app question.
		final boolean isSingleQuestion = (questionTitles.size() == 1);
		
		// The pane exists only when the answer fragment is part of the current layout, which takes
		// priority over starting a new screen.
		if ((answerFragment != null) && answerFragment.isInLayout())
		{
			// Answer pane is shown next to the list
			answerFragment.showAnswer(content);
		}
		else if (startActivity || isSingleQuestion)
		{
			// Open the answer in its own activity
			final Intent intent = new Intent(getActivity().getApplicationContext(), RestorePurchasesFAQAnswerActivity.class);
			intent.putExtra("answerContent", content);

			// For a single question the list screen closes itself and copies the "gmob" flag, so
			// back and home on the answer screen navigate to dictionary management as this screen
			// would have.
			if (isSingleQuestion)
			{
				final Activity activity = getActivity();

				if (activity != null)
				{
					if (activity.getIntent().hasExtra("gmob"))
					{
						intent.putExtra("gmob", true);
					}

					activity.finish();
				}
			}

			// Request code 3210 is the one RestorePurchasesFAQActivity checks in onActivityResult.
			getActivity().startActivityForResult(intent, 3210); 
		}
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Items are rebuilt whenever the view is created, so they reflect the current branding
		// flags and device data.
		buildItems();
		setListAdapter(new ArrayAdapter<String>(getActivity(), 
				R.layout.mrestore_purchases_faq_questions_item, 
				R.id.question, 
				questionTitles));

		if (Branding.getInstance().getAdBanner() != null)
		{
			Branding.getInstance().getAdBanner().apply(false, getListView());
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) 
	{
		// Clicks pass true, so on a phone a tap opens the answer screen even when several
		// questions are listed.
		openAnswer(position, true);
	}
	
}
