/*
 * Hosts the My View settings screen under an action bar with an up button and a My View subtitle.
 * It also provides a fixed content URI that is used only as a change signal: notifyMyViewChanged
 * announces changes to My View settings, and registerObserver lets other code listen for them.
 * Both helpers are static and use the application's content resolver, so callers need no instance
 * of the activity.
 */
package com.torvibex.container;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

public class SettingsMyViewActivity extends ActionBarActivity {

    /**
     * Built once from the package name when the class loads; it serves as a notification key for
     * the content resolver.
     */
    private final static Uri myViewUri = Uri.parse("content://" + LaunchApplication.getInstance().getPackageName() + "/settings/my_view");

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Spacer weights depend on the current configuration, so they are reapplied here as well
        // as in onCreate.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getLayoutInflater().inflate(R.layout.msettings_myview_activity, null);
        setContentView(root);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        Branding.getInstance().applyActionBarStyle(this);
        getSupportActionBar().setIcon(NavigationTarget.SETTINGS.getIcon());
        getSupportActionBar().setSubtitle(ResourceUtils.getStringByName("settings_myview_title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The up button simply finishes the activity, returning to the screen that opened
                // it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static void notifyMyViewChanged() {
        LaunchApplication.getInstance().getContentResolver().notifyChange(myViewUri, null);
    }

    public static void registerObserver(ContentObserver contentObserver) {
        // notifyForDescendants is false, so the observer is told only about this exact URI.
        LaunchApplication.getInstance().getContentResolver().registerContentObserver(myViewUri, false, contentObserver);
    }


}
