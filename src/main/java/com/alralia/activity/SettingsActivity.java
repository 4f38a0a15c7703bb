/*
 * Shows the settings screen: after the base toolbar is set up, a new SettingsFragment replaces
 * whatever is in the settings content area, and the shared main menu is inflated with its options
 * item hidden.
 */
package com.alralia.activity;

import android.os.Bundle;
import android.view.Menu;

import com.psapp_ifitness.R;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.settings.SettingsFragment;

public class SettingsActivity extends BaseToolbarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar();


        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_settings, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.opciones).setVisible(false);
        return true;
    }

}
