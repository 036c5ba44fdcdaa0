package com.torvibex.container.restorepurchasesfaq;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.permission.PermissionHelper;

/**
 * Base activity of both screens of the 'Restore Purchases FAQ' feature:
 * the questions list activity and the full answer activity.
 */
public class RPFAQBaseActivity extends ActionBarActivity 
{	
	protected PermissionHelper permissionHelper;
	
	@Override
	protected void showTrialNotices() 
	{
		// Trial notices are not shown on these screens
	}
		
	/**
	 * Shows the current answer again in the answer fragment, if there is one
	 */
	private void refreshAnswer()
	{
		final RestorePurchasesFAQAnswerFragment fragment = (RestorePurchasesFAQAnswerFragment) getSupportFragmentManager().findFragmentById(R.id.faq_answer_fragment);
		if (fragment != null ) fragment.refresh();
	}
	
	/**
	 * Reports the result to the caller and closes the screen
	 */
	protected void finishWithResult()
	{
		// The questions activity passes this result code on to its own caller when it arrives for
		// request 3210, so both screens close together.
		setResult(3344);

		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// The 'gmob' extra is forwarded by openAnswer when the questions screen closes itself for
		// a single question; with it, back also opens dictionary management.
		if (getIntent().hasExtra("gmob"))
		{
			NavigationHelper.navigate(null, this, NavigationTarget.MY_DICTIONARIES_MANAGE);
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// The weight onCreate chose: two panes for the questions screen on a tablet, centered otherwise.
		final int baseWeight = this instanceof RestorePurchasesFAQActivity && DeviceHelper.isTablet()
				? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center;
		DeviceHelper.applySpacerWeight(this, baseWeight);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		// Used in onRequestPermissionsResult to tell this screen's own permission requests from
		// others.
		permissionHelper = new PermissionHelper();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledOption;

		switch(item.getItemId())
		{
		case android.R.id.home:

			if (getIntent().hasExtra("gmob"))
			{
				NavigationHelper.navigate(null, this, NavigationTarget.MY_DICTIONARIES_MANAGE);
			}else
			{
				finish();
			}

			handledOption = true;
			break;
		default: handledOption = super.onOptionsItemSelected(item);
		}

		return handledOption;
	}

	/**
	 * Handles the result of this screen's permission request. When all permissions
	 * are granted the screen closes with a result, otherwise the answer is shown again.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results of other requests are ignored here.
		if (permissionHelper.isOwnRequest(requestCode, permissions, grantResults))
		{
			if (PermissionHelper.areAllGranted(permissions, grantResults))
				finishWithResult();
			else
				refreshAnswer();
		}
	}
}
