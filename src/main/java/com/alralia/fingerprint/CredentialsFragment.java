/*
 * Runs a login screen. onCreate reads a saved user and password from the fragment arguments and
 * loads the translated texts. onCreateView binds the form, applies the config colours and labels,
 * and starts a login on its own when both saved values are present. Pressing the enter button
 * stores the credentials in "AppPrefs" and runs LoginTask, which calls the login endpoint off the
 * UI thread and then opens UnificadaActivity or MenuCenterActivity depending on whether the
 * installation id changed. In passport mode the register and forgot-password links first show a
 * region list and then a centre list, and CentroConfigTask fetches the chosen centre's config to
 * pick the URL that WebViewActivity opens.
 */
package com.alralia.fingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.network.util.ConnectivityChecker;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.activity.WebViewActivity;
import com.alralia.gestores.RequestSigner;
import com.alralia.gestores.SignedApiClient;
import com.alralia.model.AppConfig;
import com.alralia.model.LoginResponse;
import com.alralia.model.filter.FilterItem;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shares state through the static AppSession and through the loginTask field, which keeps two
 * logins from running at once.
 */
public class CredentialsFragment extends Fragment {

    private EditText usuarioEdit;
    private EditText passwordEdit;
    /**
     * Header currently attached to centrosList; each list step removes it before adding its own,
     * so only one header is shown.
     */
    View headerView;
    /**
     * Non-null while a login request is in flight. attemptLogin returns early when it is set, and
     * handleLoginResult and onCancelled both reset it to null.
     */
    LoginTask loginTask;
    CheckBox recordarCheck;
    /**
     * Filled from the fragment arguments in onCreate; when it or savedUser is empty, onCreateView
     * does not log in on its own.
     */
    String savedPassword = "";
    TextView infoText;
    Button entrarButton;
    TextView darAltaLink;
    TextView recordarPassLink;
    ListView centrosList;
    FrameLayout loadingContainer;
    ProgressBar progressBar;
    String savedUser = "";
    /**
     * Translation map read through AppUtils.translate by string code; onCreate loads it and
     * onCreateView reloads it only if it is still null.
     */
    HashMap<String, String> texts = null;

    /**
     * Hides the soft keyboard for the window that the given view belongs to, so the view must be
     * attached to have a window token.
     */
    public static void hideKeyboard(Context context, View view){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Path for a login the user started: autoLogin is false, so a failed attempt never clears the
     * "recordarAuto" preference.
     */
    private void login(String usuario, String password) {
        attemptLogin(usuario, password, false);
    }

    /**
     * Takes the WebViewActivity intent that carries "idinstalacion" and "alta", fetches that
     * centre's config in the background, then on the UI thread fills "ir" with the register or
     * forgot-password URL and starts the intent.
     */
    class CentroConfigTask extends AsyncTask<Intent,Integer,String> {

        public Intent pendingIntent;

        /**
         * Reads only intents[0]: it keeps that intent in pendingIntent for handleConfig and
         * appends a RequestSigner signature as the secretKey value of the config URL.
         */
        protected String fetchConfig(Intent... intents) {
            int centroId = intents[0].getExtras().getInt("idinstalacion");
            pendingIntent = intents[0];

            String endpoint = "https://" + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) + "InstalacionesApp/GetConfiguracionInstalacionApp?versionConfiguracion=0&idInstalacion=" + centroId + "&secretKey=";
            RequestSigner requestSigner = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext());
            String requestSignature = requestSigner.signWithFixedKey();
            return SignedApiClient.fetchSignedResponse(endpoint + requestSignature);
        }

        @Override
        protected String doInBackground(Intent... intents) {
            return fetchConfig(intents);
        }
        /**
         * A null result skips parsing, but the progress bar is still hidden. Code 403 or 202 shows
         * a notice that cannot be cancelled, whose button restarts FullLoginActivity in a cleared
         * task. Any other code reads the "Configuracion" object. A parse error or a missing key
         * shows a generic error toast instead.
         */
        protected void handleConfig(String result) {
            if(result != null) {
                try {
                    AppConfig cfg = new AppConfig();
                    JSONObject respuestaJson = new JSONObject(result);
                    // Going through toString lets "Code" parse the same way whether the JSON holds
                    // it as a number or as a string.
                    int code = Integer.parseInt((respuestaJson.get("Code").toString()));
                    switch (code) {
                        case 403:
                        case 202:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(getString(R.string.Aviso));
                            builder.setMessage("Este club todav\u00eda no tiene disponible la nueva App FitClub. \nEstamos trabajando en ello y en breve tendr\u00e1s acceso. \nMientras tanto puedes seguir usando el acceso desde la Web");
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), FullLoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            break;
                        default:
                            respuestaJson = respuestaJson.getJSONObject("Configuracion");
                            cfg.loadFromJson(respuestaJson);
                            // This flag lets one task serve both links: true picks the centre's
                            // register URL and false picks its forgot-password URL.
                            boolean alta = pendingIntent.getExtras().getBoolean("alta");
                            pendingIntent.putExtra("ir", alta ? cfg.getRegisterUrl() : cfg.getForgotPasswordUrl());
                            startActivity(pendingIntent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Ha ocurrido un error. Int\u00e9ntalo m\u00e1s tarde", Toast.LENGTH_SHORT).show();
                }
            }

            // Runs on every path, so the spinner that the centre click shows is always hidden
            // again.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(String result) {
            handleConfig(result);
        }

    }


    /**
     * Asynchronous login task used to authenticate the user.
     */
    public class LoginTask extends AsyncTask<Void, Integer, String > {

        private final String email;
        private final String password;
        private final String secretKey;
        private final boolean useCadena;
        private final boolean autoLogin;

        /**
         * Both values are trimmed, so surrounding whitespace never reaches the request. secretKey
         * is computed here from AppSession.installationId, so the id at construction time is the
         * one that gets signed.
         */
        LoginTask(String email, String password, boolean useCadena, boolean autoLogin){

            this.email = email.trim();
            this.password = password.trim();
            secretKey = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext()).hashIdWithSecret(AppSession.installationId);
            this.useCadena = useCadena;
            this.autoLogin = autoLogin;
        }

        /**
         * Builds a GET URL with the email and password Uri-encoded. idCadena is appended only when
         * all four conditions hold; a chain id of 0, for example, leaves it out.
         */
        protected String fetchLogin(Void... params) {
            String finalEndpoint ="https://"  + AppSession.config.getApiUrl() + getString(R.string.ruta_generica) +"login/GetPersonaXEmailPassword?idInstalacion=" + AppSession.installationId + "&email=" + Uri.encode(email) + "&password=" + Uri.encode(password) + "&secretKey=" + secretKey;

            if(this.useCadena && AppSession.config.isPassport() && AppSession.passportMode && AppSession.config.getChainId() > 0)
                finalEndpoint = finalEndpoint + "&idCadena=" + AppSession.config.getChainId();

            return HttpClient2.get(finalEndpoint);
        }

        /**
         * Clears loginTask first, so a new attempt can start whatever the outcome. If loginAllowed
         * is true but person is null, nothing happens beyond hiding the spinner.
         */
        protected void handleLoginResult(String result){
            loginTask = null;
            LoginResponse response = new LoginResponse(result);
            progressBar.setVisibility(View.INVISIBLE);

            if(response.loginAllowed) {
                if( response.person != null) {
                    AppSession.loggedUser = response.person;
                    AppSession.password = password;
                    SharedPreferences sharedPref = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    // The id is captured before the passport branch may overwrite it. Example:
                    // config id 10 and session id 12 in passport mode make the config 12, the ids
                    // differ, and UnificadaActivity opens with the raw result. Outside passport
                    // mode the config is untouched, so MenuCenterActivity opens.
                    int oldInstallationId = AppSession.config.getInstallationId();
                    if(AppSession.passportMode) {
                        progressBar.setVisibility(View.VISIBLE);
                        AppSession.loadRegistrationUrls(response.person.chainInfo);
                        AppSession.config.setInstallationId(AppSession.installationId);
                        SharedPreferences.Editor ed = sharedPref.edit();
                        // Per-chain flag key: a chain id of 5 gives "PRIMERAVEZCADENA5".
                        ed.putBoolean("PRIMERAVEZCADENA" + Integer.toString(AppSession.config.getChainId()), true);
                        ed.apply();
                    }
                    int idInstalacion = AppSession.config.getInstallationId();

                    if(idInstalacion != oldInstallationId) {
                        Intent ir = new Intent(getContext(), UnificadaActivity.class);
                        ir.putExtra("personaRecarga", result);
                        startActivity(ir);
                    }else {
                        Intent ir = new Intent(getContext(), MenuCenterActivity.class);
                        ir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(ir);
                    }
                    // Finishing the host activity keeps Back from returning to the login screen
                    // after a successful login.
                    getActivity().finish();
                }
            } else {
                // A failed automatic login in passport mode turns "recordarAuto" off so that later
                // launches don't retry it. commit writes the change synchronously.
                if(AppSession.passportMode && autoLogin) {
                    SharedPreferences sharedPref = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putBoolean("recordarAuto", false);
                    ed.commit();

                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(AppUtils.translate("02001008", texts))
                        .setMessage(AppUtils.translate("02001009", texts))
                        .setCancelable(false)
                        .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // The help button is added only when code "03001001" translates to non-empty text,
                // and that same text is the URL the button opens.
                String ayuda = AppUtils.translate("03001001", texts);
                if(ayuda != null && !ayuda.isEmpty()) {
                    alertDialogBuilder.setNeutralButton(AppUtils.translate("02001007", texts), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), WebViewActivity.class);
                            intent.putExtra("tipoRedireccion", 2);
                            intent.putExtra("ir", AppUtils.translate("03001001", texts));
                            intent.putExtra("quitarMenu", true);
                            startActivity(intent);
                        }
                    });
                }
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();


            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchLogin(params);
        }

        @Override
        protected void onPostExecute(final String result) {
            handleLoginResult(result);
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as handleLoginResult, so a cancelled task does not block later
            // attempts.
            loginTask = null;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_credenciales, container, false);
        usuarioEdit = (EditText) v.findViewById(R.id.usuario);
        passwordEdit = (EditText) v.findViewById(R.id.password);
        infoText = (TextView) v.findViewById(R.id.infotext);
        recordarPassLink = (TextView) v.findViewById(R.id.linkRecordarPass);
        darAltaLink = (TextView) v.findViewById(R.id.linkDarAlta);
        recordarCheck = (CheckBox) v.findViewById(R.id.recordar);
        entrarButton = (Button) v.findViewById(R.id.btn_entrar);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_log);
        centrosList = (ListView) v.findViewById(R.id.centrosLV);
        loadingContainer = (FrameLayout) v.findViewById(R.id.fl_log);



        Button ayudaButton = null;
        // texts is normally already set by onCreate; it is loaded here only if still null.
        if(texts == null) {
            texts = AppUtils.loadTranslations(0, getContext());
        }
        usuarioEdit.setHint(AppUtils.translate("02001000", texts));
        passwordEdit.setHint(AppUtils.translate("02001001", texts));
        recordarCheck.setText(AppUtils.translate("02001002", texts));
        recordarPassLink.setText(AppUtils.translate("02001003", texts));
        entrarButton.setText(AppUtils.translate("02001004", texts));
        darAltaLink.setText(AppUtils.translate("02001005", texts));

        // The help button is shown only when "03001000" has text, and that text is also the URL it
        // opens; otherwise btn_ayuda keeps its layout visibility.
        String ayuda = AppUtils.translate("03001000", texts);
        if(ayuda != null && !ayuda.isEmpty()) {
            ayudaButton = (Button) v.findViewById(R.id.btn_ayuda);
            ayudaButton.setBackgroundColor(AppSession.config.getColorNavigation());
            ayudaButton.setTextColor(AppSession.config.getColorNavigationText());
            ayudaButton.setText(AppUtils.translate("02001006", texts));
            ayudaButton.setVisibility(View.VISIBLE);
            ayudaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra("tipoRedireccion", 2);
                    intent.putExtra("ir", AppUtils.translate("03001000", texts));
                    intent.putExtra("quitarMenu", true);
                    startActivity(intent);
                }
            });
        }
        usuarioEdit.setLinkTextColor(AppSession.config.getColorAccent());
        passwordEdit.setLinkTextColor(AppSession.config.getColorAccent());
        entrarButton.setTextColor(AppSession.config.getColorNavigationText());
        entrarButton.setBackgroundColor(AppSession.config.getColorNavigation());
        recordarPassLink.setPaintFlags(recordarPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        darAltaLink.setPaintFlags(recordarPassLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.recordarCheck.setTextColor(AppSession.config.getColorNavigationText());


        Bitmap iconChecked = ((BitmapDrawable)AppUtils.loadDrawable(116, getResources(), getContext())).getBitmap();
        Bitmap iconUnchecked = ((BitmapDrawable)AppUtils.loadDrawable(115, getResources(), getContext())).getBitmap();


        // Both checkbox icons are scaled to a 20dp square; at a density of 2.0, for example, that
        // is 40x40 pixels.
        int dpAsPixels = Math.round(AppUtils.dpToPx(getContext(), 20.0F));

        Bitmap scaledchecked = Bitmap.createScaledBitmap(iconChecked, dpAsPixels, dpAsPixels, true);
        Bitmap scaledUnchecked = Bitmap.createScaledBitmap(iconUnchecked, dpAsPixels, dpAsPixels, true);

        BitmapDrawable icoChecked = new BitmapDrawable(getResources(), scaledchecked);
        BitmapDrawable icoUnchecked = new BitmapDrawable(getResources(), scaledUnchecked);

        StateListDrawable states = new StateListDrawable();

        // StateListDrawable takes the first matching state, so the checked entry must come before
        // WILD_CARD, which matches every state.
        states.addState(new int[]{android.R.attr.state_checked},
                icoChecked);
        states.addState(StateSet.WILD_CARD,
                icoUnchecked);

        recordarCheck.setButtonDrawable(states);
        entrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CredentialsFragment.this.entrar(v);
            }
        });

        darAltaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                darDeAlta(v);
            }
        });

        recordarPassLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CredentialsFragment.this.onRecordarPassClick(v);
            }
        });

        // Restores the values from the arguments; if both are non-empty, a login starts at once
        // with autoLogin true.
        usuarioEdit.setText(savedUser);
        passwordEdit.setText(savedPassword);
        // The register link is shown only when the config has a non-empty register URL.
        if(AppSession.config.getRegisterUrl() != null && !AppSession.config.getRegisterUrl().isEmpty())
            darAltaLink.setVisibility(View.VISIBLE);
        else
            darAltaLink.setVisibility(View.GONE);
        if(!savedUser.isEmpty() && !savedPassword.isEmpty()) {
            attemptLogin(savedUser, savedPassword, true);
        }

        return v;
    }

    /**
     * Two-step picker. loadRegions shows the region names. The first click listener filters
     * AppSession.chains by the clicked region and swaps in the centre names. The second listener
     * then maps the clicked name back to a FilterItem and runs CentroConfigTask. Position 0 is the
     * header in both steps, hence position-1; a region click at position 2 uses regions[1].
     */
    public void loadCentros(final Intent intent, final boolean alta) {
        final String[] regions = loadRegions();
        centrosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            List<FilterItem> items = AppSession.chains;
            List<FilterItem> filteredItems= new ArrayList<FilterItem>();
            if(position == 0) return;

                for(FilterItem i: items) {
                    // Substring match: an item is kept when its region text contains the chosen
                    // region name.
                    if(i.getRegion().contains(regions[position-1])) {
                        filteredItems.add(i);
                    }
                }

                // This array is captured by the second listener, so its order has to match the
                // adapter rows.
                final String[] names = new String[filteredItems.size()];
                int iAux = 0;
                for(FilterItem f: filteredItems) {
                    names[iAux] = f.getName();
                    iAux++;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, names)  {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        v.setTextColor(AppSession.config.getColorNavigationText());
                        // Pre Android 4.2 support
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            v.setGravity(Gravity.CENTER);
                        }
                        return v;
                    }
                };
                // The region header is removed before the centre header is added, so one header
                // stays at position 0.
                centrosList.removeHeaderView(headerView);
                LayoutInflater inflater = CredentialsFragment.this.getLayoutInflater();
                View header = inflater.inflate(R.layout.header_centros_pasaporte, null);
                TextView headerText = (TextView) header.findViewById(R.id.text_header);
                headerText.setText("SELECCIONA EL CENTRO");
                headerText.setTextColor(AppSession.config.getColorBackground());
                headerText.setBackgroundColor(AppSession.config.getColorNavigationText());
                centrosList.addHeaderView(header);
                centrosList.setVisibility(View.VISIBLE);
                centrosList.setAdapter(adapter);
                headerView = header;


                synchronized(centrosList) {
                    centrosList.notify();
                }

                // Replacing the listener moves the list to its second step: later clicks pick
                // centres, not regions.
                centrosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(position == 0)return;
                        progressBar.setVisibility(View.VISIBLE);
                        loadingContainer.bringToFront();
                        FilterItem choosedOne = null;
                        // Searches all chains, not only the filtered ones, and the last item with
                        // a matching name wins.
                        for(FilterItem i: AppSession.chains) {
                            if(i.getName().equals(names[position-1])) {
                                choosedOne = i;
                            }
                        }

                        // These extras are read by CentroConfigTask in fetchConfig and
                        // handleConfig.
                        intent.putExtra("idinstalacion", choosedOne.getId());
                        intent.putExtra("alta", alta);
                        intent.putExtra("quitarMenu", true);

                        CentroConfigTask taskCfg = new CentroConfigTask();
                        taskCfg.execute(intent);
                    }
                });
            }
        });

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        texts = AppUtils.loadTranslations(0, getContext());
        // A missing "user" or "password" argument defaults to "", so the isEmpty checks in
        // onCreateView never meet null.
        Bundle extras = getArguments();
        if (extras != null) {
            savedUser = extras.getString("user", "");
            savedPassword = extras.getString("password", "");
        }

    }

    /**
     * Hides the keyboard, clears field errors, shows the chain region names under a header, and
     * stretches logincontainer to fill its parent. The returned array lines up with list positions
     * offset by one for the header.
     */
    public String[] loadRegions() {
        hideKeyboard(getContext(), getView());
        usuarioEdit.setError(null);
        passwordEdit.setError(null);
        centrosList.setAdapter(null);
        final List<String> names = AppSession.getChainNames();


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_text_letra_navigation, names)  {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTextColor(AppSession.config.getColorNavigationText());
                // Pre Android 4.2 support
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    v.setGravity(Gravity.CENTER);
                }
                return v;
            }
        };
        centrosList.removeHeaderView(headerView);
        centrosList.setAdapter(adapter);
        synchronized(centrosList) {
            centrosList.notifyAll();
        }



        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.header_centros_pasaporte, null);

        TextView headerText = (TextView) header.findViewById(R.id.text_header);
        headerText.setText("SELECCIONA LA REGIÓN");
        headerText.setTextColor(AppSession.config.getColorBackground());
        headerText.setBackgroundColor(AppSession.config.getColorNavigationText());
        centrosList.addHeaderView(header);
        centrosList.setVisibility(View.VISIBLE);
        headerView = header;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses RelativeLayout params sized to MATCH_PARENT so the login container grows to make
        // room for the list.
        RelativeLayout.LayoutParams loginParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        View login = getActivity().findViewById(R.id.logincontainer);
        login.setLayoutParams(loginParams);
        login.requestLayout();
        return names.toArray(new String[0]);
    }

    /**
     * Clears the auto-login and "consentimientoUsarHuella" flags with an asynchronous apply, then
     * opens FullLoginActivity and finishes the host.
     */
    public void logout() {
        SharedPreferences sharedPref = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("recordarAuto", false);
        ed.putBoolean("consentimientoUsarHuella", false);
        ed.apply();


        Intent intent = new Intent(getContext(), FullLoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * In passport mode the URL depends on the chosen centre, so the picker runs with alta false;
     * otherwise the config's forgot-password URL opens directly.
     */
    public void onRecordarPassClick(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        if(AppSession.passportMode) {
            loadCentros(intent, false);
        } else {
            intent.putExtra("ir", AppSession.config.getForgotPasswordUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }

    /**
     * Same routing as onRecordarPassClick, but alta true picks the register URL.
     */
    public void darDeAlta(View view) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);

        if(AppSession.passportMode) {
            loadCentros(intent, true);
        } else {
            intent.putExtra("ir", AppSession.config.getRegisterUrl());
            intent.putExtra("quitarMenu", true);
            startActivity(intent);
        }
    }



    /**
     * Both fields go through AppUtils.encodeForUrl. When both match the two fixed strings,
     * compared ignoring case, an app info dialog is shown instead of logging in.
     */
    public void entrar(View view) {
        String usuario = AppUtils.encodeForUrl(usuarioEdit.getText().toString());
        String password = AppUtils.encodeForUrl(passwordEdit.getText().toString());
        if (usuario.equalsIgnoreCase("<DEBUG_INFO_USER>") && password.equalsIgnoreCase("<DEBUG_INFO_PASSWORD>")) {
            showAppInfo();
        } else {
            // The credentials and flags are committed before the connectivity check, so they are
            // saved even when offline.
            SharedPreferences sharedPref = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putString("UsuarioRecordado", usuario);
            ed.putString("PassRecordado", password);
            ed.putBoolean("recordarUser", true);
            ed.putBoolean("recordarPass", true);
            ed.putBoolean("recordarAuto", this.recordarCheck.isChecked());
            ed.commit();
            if(ConnectivityChecker.isConnected(getContext()))
                login(usuario, password);
            else
                Toast.makeText(getContext(), R.string.NoHayInternet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns at once if a task is already running. The password is checked before the user, so
     * when both are empty the focus ends on the user field, which is assigned last.
     */
    private void attemptLogin(String usuario, String password, boolean autoLogin) {
        if (loginTask != null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Reset errors.
        usuarioEdit.setError(null);
        passwordEdit.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Require a password.
        if (password.isEmpty()) {
            passwordEdit.setError(getString(R.string.error_field_required));
            focusView = passwordEdit;
            cancel = true;
        }

        // Require a user name.
        if (usuario.isEmpty()) {
            usuarioEdit.setError(getString(R.string.error_field_required));
            focusView = usuarioEdit;
            cancel = true;
        }

        if (cancel) {
            progressBar.setVisibility(View.INVISIBLE);
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.


            loginTask = new LoginTask(usuario, password, AppSession.config.isPassport(), autoLogin);

            loginTask.execute((Void) null);
        }

    }

    /**
     * Shows version name and code, API paths and package name in a dialog titled with the
     * configured installation id.
     */
    private void showAppInfo() {
        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String text = getString(R.string.version_app) +  pInfo.versionName + "\n" +
                "Ruta api: " + AppSession.config.getApiUrl() + "\n"
                + getString(R.string.version_api)  + getString(R.string.ruta_generica) + "\n"
                + "Ruta apibase: " + getString(R.string.url_apibase) + "\n"
                + "Package: " + getContext().getPackageName() + "\n"
                + getString(R.string.version_code) + pInfo.versionCode + "\n";
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
        String idInstalacion = getString(R.string.idInstalacion) + AppSession.config.getInstallationId();
        builder1.setTitle(idInstalacion).setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.atras, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }



}
