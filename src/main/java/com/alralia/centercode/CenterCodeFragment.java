/*
 * Collects a center code typed into four single-character fields, checks it with a remote service
 * in a background task, and acts on the numeric Code in the JSON reply. One shared TextWatcher
 * keeps each field to one character. It moves focus forward as fields fill and back as they empty.
 * The search button joins the four fields and, when they give three or four characters, starts
 * SearchCenterTask. Its doInBackground builds and sends the request, and its onPostExecute
 * switches on the reply code. On success the installation ID is saved and the host shows the
 * configuration download screen. The errorCount field lasts across searches and turns repeated
 * not-found replies into an offer to open the manual center list.
 */
package com.alralia.centercode;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.client.http.DeviceIdProvider;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.RequestSigner;
import com.alralia.session.AppSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterCodeFragment extends Fragment {

    Button searchButton, manualSearchButton;
    /**
     * Counts replies with code 110 over the fragment's lifetime. Nothing resets it, so once it
     * reaches 3, every later 110 reply shows the dialog instead of a toast.
     */
    int errorCount = 0;
    /**
     * Joined text of all four fields, rebuilt on every text change in any of them.
     */
    String code;
    EditText firstCodeInput, secondCodeInput, thirdCodeInput, fourthCodeInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_introducir_codigo_centro, container, false);

        searchButton = view.findViewById(R.id.search_code);
        manualSearchButton = view.findViewById(R.id.manual_search);
        code = "";
        firstCodeInput = view.findViewById(R.id.code1);
        secondCodeInput = view.findViewById(R.id.code2);
        thirdCodeInput = view.findViewById(R.id.code3);
        fourthCodeInput = view.findViewById(R.id.code4);

        // SRC_IN keeps each background drawable's shape but paints it white.
        firstCodeInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        secondCodeInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        thirdCodeInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        fourthCodeInput.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The keyboard is forced visible only when the first field actually took focus.
        if (firstCodeInput.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // The same watcher is attached to all four fields, so its callbacks read every field
        // directly rather than working out which one changed.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                code = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();

                // Focus is reset to the first field, and each check below may move it on. The
                // checks are independent, so focus ends after the highest of the first three
                // fields holding exactly one character, or stays on the first field if none does.
                // Example: fields "4", "", "7", "" leave focus on the fourth field.
                firstCodeInput.requestFocus();

                if(firstCodeInput.getText().toString().length() == 1){
                    secondCodeInput.requestFocus();
                }
                if(secondCodeInput.getText().toString().length() == 1){
                    thirdCodeInput.requestFocus();
                }
                if(thirdCodeInput.getText().toString().length() == 1){
                    fourthCodeInput.requestFocus();
                }
            }

            @Override public void afterTextChanged(Editable s)
            {

                // Keeps one character per field by dropping the oldest one: typing 7 after 5 gives
                // "57", deleting index 0 leaves "7", and the cursor moves to the end. The delete
                // fires the watcher again with the shorter text.
                if(s != null && s.length() > 1){
                    s.delete(0, 1);
                    Selection.setSelection(s, s.length());
                }

                // When the edited field becomes empty, focus steps back. It goes to the first
                // field if the second is empty, otherwise to the second if the third is empty,
                // otherwise to the third. Example: "1", "2", "", "" after clearing the fourth
                // lands on the second field.
                if(s.length() == 0) {
                    thirdCodeInput.requestFocus();
                    if(thirdCodeInput.getText().toString().length() == 0){
                        secondCodeInput.requestFocus();
                    }
                    if(secondCodeInput.getText().toString().length() == 0){
                        firstCodeInput.requestFocus();
                    }
                }
            }
        };

        firstCodeInput.addTextChangedListener(watcher);
        secondCodeInput.addTextChangedListener(watcher);
        thirdCodeInput.addTextChangedListener(watcher);
        fourthCodeInput.addTextChangedListener(watcher);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String codigo = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();

                // Only codes of three or four characters start a search. The watcher trims each
                // field, so a shorter join means fewer than three fields are filled.
                if (codigo.length() > 2 && codigo.length() < 5) {
                    SearchCenterTask searchCenter = new SearchCenterTask(codigo);
                    searchCenter.execute();
                } else {
                    Toast.makeText(getContext(), "El código no es correcto", Toast.LENGTH_SHORT).show();
                }
            }
        });

        manualSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same intent as the positive button of the not-found dialog in onPostExecute.
                Intent i = new Intent(getContext(), ProvisportGenericaActivity.class);
                i.putExtra("action", "cargarCentros");
                startActivity(i);
            }
        });

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * An inner class, so it can call getString, getContext and getActivity on the fragment from
     * both threads. execute is called with no arguments, and doInBackground does not read
     * urlParams.
     */
    class SearchCenterTask extends AsyncTask<String, Void, String> {

        /**
         * The constructor always replaces this "0".
         */
        String centerCode = "0";

        public SearchCenterTask(String codeCenter){
            this.centerCode = codeCenter;
        }

        protected String doInBackground(String... urlParams) {
            // Result for every early return on the demo path. org.json accepts the unquoted key,
            // so onPostExecute reads Code 202 from it.
            String result = "{Code: 202}";

            ArrayList<String> idDemo = new ArrayList<>();

            // A non-empty demo resource adds a gate. The device-keyed list of IDInstalacion values
            // must contain the entered code, or the 202 default comes back without the center
            // check. Any exception while parsing that list also yields 202.
            if(!getString(R.string.demo).isEmpty()) {
                DeviceIdProvider did = new DeviceIdProvider(getContext());

                String url = getString(R.string.url_api);
                String generica = getString(R.string.ruta_generica);

                String result_demo = HttpClient2.get("https://" + url + generica + "InstalacionesApp/GetInstalacionesApp?secretKey=" + did.getDeviceId() + "&demo=demo&all=1");

                try {
                    JSONArray array = new JSONArray(result_demo);

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject aux = new JSONObject(array.get(i).toString());
                        idDemo.add(aux.get("IDInstalacion").toString());
                    }

                    // Plain string equality, so "0123" does not match an ID listed as "123".
                    if (!idDemo.contains(centerCode)) {
                        return result;
                    }

                } catch (Exception e) {
                    return result;
                }
            }

                String url = getString(R.string.url_api);
                String generica = getString(R.string.ruta_generica);

                // The center check signs with the fixed key for the center-specific signing type
                // and sends the entered code as idInstalacion. The raw reply body becomes the task
                // result.
                RequestSigner signer = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext());
                String keySigned = signer.signWithFixedKey();
                String url_centercheck = "https://" + url + generica + "InstalacionesApp/GetComprobarInstalacionApp?idInstalacion=" + centerCode + "&secretKey=" + keySigned;

                result = HttpClient2.get(url_centercheck);


            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The user left or turned the screen while the search ran: no screen takes the reply.
            if (getActivity() == null) {
                return;
            }
            // Stays 0 when the reply is not a JSON object, which sends it to the default branch.
            int returnCode = 0;

            try {
                returnCode = Integer.parseInt(new JSONObject(result).get("Code").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            switch (returnCode) {
                // centerCode is stored as an int, so a leading zero is lost: "0123" is saved as
                // 123. The host must be a UnificadaActivity for the cast below.
                case 100: //success
                    //-- Si el centro existe --//
                    // Guardamos localmente el idInstalacion introducido
                    AppSession.saveInstallationId(Integer.parseInt(centerCode));
                    // Pasamos a la ventana de descarga del fichero de configuración
                    UnificadaActivity contex = (UnificadaActivity) getActivity();
                    ConfigDownloadFragment fragment = new ConfigDownloadFragment();
                    contex.showFragment(fragment, "descargarconfiguracion");
                    break;

                case 110: //No existe
                    //Tras varios intentos fallidos, pasamos a la búsqueda por provincia.
                    errorCount++;
                    // With errorCount at 1 or 2 a toast is shown. From the third 110 reply on, a
                    // dialog offers the manual center list with the same intent as the manual
                    // search button.
                    if (errorCount >= 3) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Código no encontrado")
                                .setMessage("¿Deseas buscar el centro por provincia?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(getContext(), ProvisportGenericaActivity.class);
                                        i.putExtra("action", "cargarCentros");
                                        startActivity(i);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("CANCELAR", null);

                        builder.show();
                    } else {
                        Toast.makeText(getContext(), "El código no es válido", Toast.LENGTH_SHORT).show();
                    }
                    break;


                // Also reached when the demo gate rejects the code, since that path returns the
                // 202 default.
                case 202: //Centro desactivo
                    Toast.makeText(getActivity().getBaseContext(), "No es posible acceder", Toast.LENGTH_SHORT).show();
                    break;

                case 403: //Servicio desactivado
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Servicio no disponible")
                            .setMessage("El servicio no se encuentra disponible, contacte con su centro.")
                            .setNegativeButton("ACEPTAR", null);
                    builder.show();
                    break;

                // Covers the 0 left by an unparseable reply and any code not listed above.
                default:
                    Toast.makeText(getActivity().getApplicationContext(), "Ha ocurrido un error, contacta con tu centro", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
