/*
 * Hosts the settings layout in an activity themed by the system colour flag. Its action bar shows
 * the preference title and an up arrow that closes the activity.
 */
package com.obtatec.navil;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class NavilPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // The theme is applied before setContentView, so the layout is inflated with it.
        if (G.sSystemThemeWhite) {
            setTheme(R.style.Theme_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Black_ActionBar);
        }
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.preference_title);

        setContentView(R.layout.settings_preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, including unhandled ones, so no selection is passed on to
        // other handlers.
        return true;
    }
}
