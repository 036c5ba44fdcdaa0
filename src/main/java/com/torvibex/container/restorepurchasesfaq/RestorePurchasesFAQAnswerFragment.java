package com.torvibex.container.restorepurchasesfaq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.ActionHelper;
import com.torvibex.permission.PermissionHelper;
import com.evrivo.branding.Branding;

/**
 * Shows content of the FAQ answer in view
 */
public class RestorePurchasesFAQAnswerFragment extends Fragment
{
	private AnswerContent answerContent;
	
	/**
	 * Configures on-click functionality of the 'grant' button.
	 */
	private void configureGrantButton(final TextView answer)
	{
		if (getView() != null)
		{
			// The button may be absent from the layout, in which case nothing is configured.
			final Button grant = (Button) getView().findViewById(R.id.grant);
			if (grant != null)
			{
				// Hide (default)
				grant.setVisibility(View.GONE);
				final PermissionHelper permissionHelper = new PermissionHelper();
				
				// Either check passing is enough to keep the button hidden.
				final boolean permissionRequired = !(permissionHelper.hasPermissions() || permissionHelper.hasAccountsAccess());
				if (permissionRequired)
				{
					// Show grant button only if needed permissions are 
					// not granted already
					answer.setText(R.string.explanation_get_accounts);

					// Show button
					grant.setVisibility(View.VISIBLE);
					grant.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(final View v)
						{
							// The request goes through the host activity. RPFAQBaseActivity closes
							// the screen when all are granted and otherwise shows the answer
							// again.
							permissionHelper.requestPermissions(getActivity());
						}
					});
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mrestore_purchases_faq_answer_view, container);
    }
	
	/**
	 * Shows the current answer again
	 */
	public void refresh()
	{
		if (answerContent != null)
		{
			showAnswer(answerContent);
		}	
	}
	
	/**
	 * Shows the question and answer texts; the standalone answer also offers
	 * to grant the needed permissions
	 */
	public void showAnswer(AnswerContent content)
	{
		// Kept so refresh can redraw after a denied request. Before the first call, refresh does
		// nothing.
		answerContent = content;
		
		// Needs the fragment's view: if called before the view exists, getView returns null and
		// this throws.
		final TextView question = (TextView) getView().findViewById(R.id.question);
		question.setText(Html.fromHtml(content.question));
		
		final TextView answer = (TextView) getView().findViewById(R.id.answer);
		answer.setText(Html.fromHtml(content.answer));
		answer.setMovementMethod(new LinkMovementMethod());
		if (ActionHelper.isEnabled(ActionHelper.ActionHandler.RESTORE_PURCHASES_FAQ_BODY))
			ActionHelper.apply(ActionHelper.ActionHandler.RESTORE_PURCHASES_FAQ_BODY, answer, new Object[0]);

		// Type 32 is the standalone answer from buildItems. Only it gets the grant button, which
		// also replaces the answer text when permissions are missing; other answers hide it.
		if (32 == content.type)
			configureGrantButton(answer);
		else
			getView().findViewById(R.id.grant).setVisibility(View.GONE);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		if (Branding.getInstance().getAdBanner() != null)
		{
			Branding.getInstance().getAdBanner().apply(false, getView().findViewById(R.id.scroll));
		}
	}
}
