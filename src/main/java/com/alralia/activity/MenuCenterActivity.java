/*
 * Builds the member's main menu as a ListView whose rows come from two parallel arrays: a label
 * key that is translated through texts, and an icon name. A tapped row's position is mapped in
 * abrir to the member screen it opens. On creation the activity also adopts the person carried
 * over from another centre's login before anything else reads the logged user.
 */
package com.alralia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.psapp_ifitness.R;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.util.HashMap;

/**
 * The member's menu after login: one entry for each member screen, with its translated label and
 * its icon. The shared options menu opens the settings and logs out.
 */
public class MenuCenterActivity extends BaseToolbarActivity {

    /**
     * Label key (AppUtils.translate) and icon name (AppUtils.loadDrawableByName) of each entry, in
     * the order shown.
     */
    static final String[] ETIQUETAS = {"02002000", "02002003", "02002004", "02002008"};
    /**
     * Must stay the same length and order as ETIQUETAS, because getView indexes both with the same
     * position.
     */
    static final String[] ICONOS = {"mi_cuenta", "clases_colectivas", "reservas", "bonos"};

    /**
     * Filled in onCreate before the adapter is set. getView reads it on every row.
     */
    HashMap<String, String> texts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_center);
        // The first screen after login: the centre's name, no back arrow.
        setToolbarCenterName(AppSession.installationName);

        // A login at another centre of the chain restarted the app with that person.
        if (UnificadaActivity.recargaPersona != null) {
            // This runs before the translations and the menu are built, so everything later sees
            // the carried-over person.
            AppSession.loggedUser = UnificadaActivity.recargaPersona.person;
        }

        texts = AppUtils.loadTranslations(0, this);
        findViewById(R.id.menu_center_layout).setBackground(AppUtils.loadDrawable(3, getResources(), getApplicationContext()));

        ListView lista = (ListView) findViewById(R.id.menuLV);
        // The adapter's items are the label keys themselves. Its default text is therefore the raw
        // key, which getView then overwrites with the translation.
        lista.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_center_item, R.id.menu_texto, ETIQUETAS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates the row or reuses convertView, so both views are reset on
                // every call.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(R.id.menu_texto)).setText(AppUtils.translate(ETIQUETAS[position], texts));
                ((ImageView) v.findViewById(R.id.menu_icono)).setImageDrawable(AppUtils.loadDrawableByName(ICONOS[position], getResources(), getApplicationContext()));
                return v;
            }
        });
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                abrir(position);
            }
        });
    }

    /**
     * Positions follow ETIQUETAS: 0 account, 1 group classes, 2 reservations. Any other position,
     * including 3, opens the bonos screen.
     */
    void abrir(int position) {
        Intent i;
        switch (position) {
            case 0:
                // The portal with the logged member
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("tipoRedireccion", -1);
                break;
            case 1:
                i = new Intent(this, ActividadesColectivasActivity.class);
                break;
            case 2:
                i = new Intent(this, ReservasActivity.class);
                break;
            default:
                i = new Intent(this, BonosActivity.class);
                break;
        }
        // Nothing is finished, so back returns to this menu.
        startActivity(i);
    }
}
