/*
 * Shows two switches bound to the AppPrefs file that the fingerprint screen also writes:
 * fingerprint login consent and automatic login. Each switch takes its stored value before its
 * listener is attached, so setting it up writes nothing. After that, each toggle is saved with
 * apply through one editor kept for the fragment's view.
 */
package com.alralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.psapp_ifitness.R;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

public class SettingsFragment extends Fragment {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize the layout of the Fragment
        View view = inflater.inflate(R.layout.preferencias_lista, container, false);

        TextView titulo = view.findViewById(R.id.tituloLogin);
        titulo.setTextColor(AppSession.ThemeColors.getTitleColor());

        prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Switch usarHuella = view.findViewById(R.id.usarHuella);
        usarHuella.setChecked(prefs.getBoolean("consentimientoUsarHuella", false));
        usarHuella.setTextColor(AppSession.ThemeColors.getTextColor());
        usarHuella.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the fingerprint switch also clears primeraVezHuella, as the fingerprint
                // screen's first-time dialog does, so the choice counts as made.
                prefsEditor.putBoolean("consentimientoUsarHuella", isChecked);
                prefsEditor.putBoolean("primeraVezHuella", false);
                prefsEditor.apply();
            }
        });

        // Where AppUtils reports fingerprint cannot be used, the switch still shows the stored
        // consent but cannot be changed.
        if(!AppUtils.canUseFingerprint(getContext())){
            usarHuella.setClickable(false);
            usarHuella.setEnabled(false);
        }

        Switch autologin = view.findViewById(R.id.autologin);
        autologin.setChecked(prefs.getBoolean("recordarAuto", false));
        autologin.setTextColor(AppSession.ThemeColors.getTextColor());

        autologin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes asynchronously, and it also saves anything still pending on the
                // shared editor.
                prefsEditor.putBoolean("recordarAuto", isChecked);
                prefsEditor.apply();
            }
        });

        return view;
    }
}
