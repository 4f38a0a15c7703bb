/*
 * Common superclass that gives screens a back arrow, a centre-name title and the shared options
 * menu. It also makes sure AppSession holds a configuration before a subclass reads it. Every
 * action bar call checks getSupportActionBar for null, so with a theme that has no action bar
 * those calls do nothing. menuHidden decides in onCreateOptionsMenu whether R.menu.main is
 * inflated at all.
 */
package com.alralia.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.psapp_ifitness.R;
import com.alralia.activity.SettingsActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.session.AppSession;

/**
 * Base of the app's screens. The theme's action bar is the toolbar: setupToolbar shows its back
 * arrow, and the shared options menu (R.menu.main) opens the settings or logs out.
 */
public class BaseToolbarActivity extends AppCompatActivity {

    /**
     * When true no options menu is shown (WebViewActivity's quitarMenu).
     */
    private boolean menuHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start loads the stored installation and configuration, so it knows its centre.
        if (AppSession.config == null) {
            AppSession.initialize(getApplicationContext());
        }
    }

    public void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar with the centre's name as its title.
     */
    public void setupDefaultToolbar() {
        setupToolbar();
        // Reads AppSession.installationName as it is at this moment; a later change does not
        // update the title.
        setToolbarCenterName(AppSession.installationName);
    }

    public void setToolbarCenterName(String centerName) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(centerName);
        }
    }

    public void setMenuHidden(boolean hidden) {
        menuHidden = hidden;
        // invalidateOptionsMenu makes the system rebuild the menu, so the change also applies to a
        // menu already on screen.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuHidden) {
            // Returning false tells the system to show no menu at all.
            return false;
        }
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The back arrow enabled by setupToolbar arrives as android.R.id.home and behaves
                // like the Back key.
                onBackPressed();
                return true;
            case R.id.opciones:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.desconectar:
                // UnificadaActivity reads the "logout" extra: it turns automatic login and the
                // fingerprint consent off before starting again.
                AppSession.loggedUser = null;
                Intent intent = new Intent(this, UnificadaActivity.class);
                intent.putExtra("logout", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // finish plus CLEAR_TASK leaves UnificadaActivity as the only screen in the task.
                finish();
                return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
