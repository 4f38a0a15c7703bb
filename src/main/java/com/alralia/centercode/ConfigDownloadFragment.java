/*
 * Downloads the app's configuration from the API when the fragment's view is built, and moves the
 * user on according to the numeric "Code" field in the JSON reply. onCreateView initialises
 * AppSession, shows the progress bar and starts FetchConfigTask. Its doInBackground builds the
 * signed request in fetchConfig, and onPostExecute hands the reply text to handleResponse on the
 * UI thread. handleResponse reads shared static state in AppSession and
 * UnificadaActivity.rememberLogin, may save a new config, and then shows a dialog, swaps fragments
 * inside UnificadaActivity, or starts another activity. For codes 201 and 308 the firstAttempt
 * field lets the task run a second time once the API url from the reply has been stored.
 */
package com.alralia.centercode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.model.AppConfig;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;
import com.alralia.gestores.RequestSigner;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDownloadFragment extends Fragment {

    /**
     * Starts true and is set to false the first time a 201 reply, or a 308 reply that takes the
     * download path, arrives. The task started then is another inner FetchConfigTask of this same
     * fragment, so its reply sees false and moves on to the asset download instead of asking
     * again. Each fragment instance therefore re-requests at most once.
     */
    boolean firstAttempt = true;
    /**
     * Filled from the "PassRecordado" preference in handleResponse before the switch runs. It is
     * then handed to AppSession.login in the 200, 199 and 308 branches, and holds an empty string
     * when nothing was stored.
     */
    String rememberedPassword;

    /**
     * Method to restart the app
     *
     * @param context current application context
     */
    public static void restartApp(Context context) {
        // makeRestartActivityTask builds an intent that clears the task and starts the package's
        // launch activity fresh. If the package has no launch intent, getComponent is called on
        // null and throws; the catch then only logs, and the app is not restarted.
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
            context.startActivity(mainIntent);
            // The launch request is handed to the system before the process is killed, so the new
            // task starts in a new process. There, static state such as AppSession.config is built
            // again from scratch.
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            Log.e("ContentValues", "Was not able to restart application");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View myView = inflater.inflate(R.layout.fragment_descarga_config, container, false);

        // Set the progress bar color
        ((ProgressBar) myView.findViewById(R.id.pb_config)).getIndeterminateDrawable().setColorFilter(Color.WHITE,
                PorterDuff.Mode.MULTIPLY);

        // Must run before the task starts, because fetchConfig reads AppSession.config,
        // AppSession.installationId and AppSession.passportMode.
        AppSession.initialize(getActivity().getApplicationContext());

        AppUtils.checkCachedFiles(getContext());

        FetchConfigTask task = new FetchConfigTask();
        //Show the loading screen
        myView.findViewById(R.id.pb_config).setVisibility(View.VISIBLE);
        // The empty String[] is passed as the varargs array itself, since String[] is an Object[].
        // This keeps the (String[]) cast in doInBackground valid; an ordinary Object[] there would
        // throw ClassCastException.
        task.execute(new String[0]);
        return myView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * AsyncTask, creates a task for the config download
     */
    class FetchConfigTask extends AsyncTask {

        public FetchConfigTask() {
        }

        /**
         * Downloads config
         */
        protected String fetchConfig(String... args) {

            //Obtains the API url
            String url = "https://" +getString(R.string.url_api);
            //In demo mode the API should always be this one
            if (!getString(R.string.demo).isEmpty()) {
                // When the demo resource is non-empty, it overrides both the default host and any
                // API url stored in the config.
                url = "https://demo-api.example";
            }
            //If filled, the API url could be changed
            else if (AppSession.config.getApiUrl() != null) {
                if (!AppSession.config.getApiUrl().isEmpty())
                    url = "https://" + AppSession.config.getApiUrl();
            }

            String result;
            // The generic path goes between the host and the endpoint. The request becomes host +
            // path + the configuration endpoint + "?secretKey=" + the signature, and the version
            // and installation parameters are added below.
            String path = getString(R.string.ruta_generica);
            // SOLICITAR DATOS DE CONFIGURACION AL SERVIDOR
            String urlConfigurationOptional = url + path + "InstalacionesApp/GetConfiguracionInstalacionApp?secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext()).signWithFixedKey();

            // Three cases are chosen in order: a stored installation id above zero, then a
            // standalone build whose EsAppIndependiente resource is above zero, and otherwise no
            // request at all. In that last case null is returned, and handleResponse treats it
            // like a failed request.
            if (AppSession.installationId > 0) {
                // The cached config version is sent only when the cached config already belongs to
                // an installation and passport mode is off; otherwise version 0 is sent. For
                // example, with installation 12 and cached version V the query ends
                // "&versionConfiguracion=V&idInstalacion=12".
                if (AppSession.config.getInstallationId() > 0 && !AppSession.passportMode)
                    result = HttpClient2.get(urlConfigurationOptional + "&versionConfiguracion=" + AppSession.config.getVersionConfig() + "&idInstalacion=" + AppSession.installationId);
                else
                    result = HttpClient2.get(urlConfigurationOptional + "&versionConfiguracion=0&idInstalacion=" + AppSession.installationId);
            }

            else if (Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0) {
                // Standalone builds send the resource value itself as the installation id, with
                // version 0. The resource must hold an integer string, since Integer.parseInt
                // throws NumberFormatException on anything else.
                result = HttpClient2.get(urlConfigurationOptional + "&versionConfiguracion=0&idInstalacion=" + getString(R.string.EsAppIndependiente));
            }

            else {
                // With no stored installation and no standalone id, there is nothing to ask for.
                return null;
            }

            return result;
        }

        /**
         * @param response Json containing the config
         */
        protected void handleResponse(String response) {
            // The user left or turned the screen while the request ran: no screen takes the reply.
            if (getActivity() == null) {
                return;
            }
            // The preferences are opened here but read only after the response has been checked
            // and parsed.
            SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

            try {
                // A null reply (no request was made), an empty reply or the literal "KO" counts as
                // failure. Standalone or chain builds get a blocking dialog; any other build goes
                // back to code entry so the user can try again.
                if (response == null || response.isEmpty() || response.equals("KO")) {
                    if (Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0 || Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(getContext());
                        errorDialog.setTitle("Ha ocurrido un error");
                        errorDialog.setMessage("No se ha podido conectar con el servidor.\n" +
                                " Por favor, contacta con tu centro.");
                        errorDialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().finish();
                            }
                        });
                        // Not cancelable, so the only way out is "Cerrar", which finishes the host
                        // activity.
                        errorDialog.setCancelable(false);
                        errorDialog.show();
                        return;
                    }
                    else {
                        Toast.makeText(getContext(), "Ha ocurrido un error", Toast.LENGTH_SHORT).show();
                        //Mostrar fragment inicial para que pueda volver a intentar
                        UnificadaActivity activity = (UnificadaActivity) getActivity();
                        Fragment codigoFragment = new CenterCodeFragment();
                        // showFragment belongs to UnificadaActivity, so the host activity has to
                        // be a UnificadaActivity or the cast above throws.
                        activity.showFragment(codigoFragment, "codigo");
                        return;
                    }
                }

                // Malformed JSON or a missing "Code" throws JSONException, which is caught at the
                // end of this method and shown as a toast.
                final JSONObject jsonObject = new JSONObject(response);
                // Code is read through toString before parsing, so a number or a numeric string
                // both give the same int.
                int code = Integer.parseInt(jsonObject.get("Code").toString());

                // For chain builds, the installation in the reply must belong to the build's
                // chain. The empty-string test keeps parseInt from seeing "". For example, with a
                // resource of 7 and a reply chain id of 9, the stored installation is reset and
                // the user starts over.
                if (!getString(R.string.EsAppIndependienteCadena).equals("") && Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
                    AppConfig config = new AppConfig();
                    config.loadFromJson(jsonObject.getJSONObject("Configuracion"));
                    if (config.getChainId() != Integer.parseInt(getString(R.string.EsAppIndependienteCadena))) {
                        // An id of -1 fails the "> 0" test in fetchConfig, so the next request
                        // falls to the standalone branch or to no request.
                        AppSession.saveInstallationId(-1);
                        AppSession.saveConfig(new AppConfig());
                        Intent intent = new Intent(getContext(), UnificadaActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }
                }

                // Read once here so that every branch below uses the same stored password.
                rememberedPassword = prefs.getString("PassRecordado", "");

                // Every case below ends in a dialog, a fragment swap or a new activity. Codes 201
                // and 308 can also start the task again.
                switch (code) {
                    // Forced update. "Actualizar" opens the store listing for this package but
                    // leaves the activity open, and "Cancelar" finishes it. The dialog can't be
                    // dismissed any other way.
                    case 100: //El usuario obligado a actualizar
                        AlertDialog.Builder forcedUpdateDialog = new AlertDialog.Builder(getContext());
                        forcedUpdateDialog.setTitle("Nueva versión disponible");
                        forcedUpdateDialog.setMessage("Para continuar usando la aplicación, es NECESARIO actualizar");
                        forcedUpdateDialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                                dialog.dismiss();
                            }
                        });
                        forcedUpdateDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                        forcedUpdateDialog.setCancelable(false);
                        forcedUpdateDialog.show();
                        break;

                    // Optional update. Codes 101 and 102 share the title, message and "Actualizar"
                    // button; only the "Cancelar" action differs.
                    case 101: // Mostrar la opcion de cancelar o actualizar
                    case 102: // Mostrar la opcion de cancelar o actualizar
                        AlertDialog.Builder updateDialog = new AlertDialog.Builder(getContext());
                        updateDialog.setTitle("Nueva versión disponible");
                        updateDialog.setMessage("Puedes descargar ahora la nueva version de la App");
                        updateDialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                                dialog.dismiss();
                            }
                        });
                        // 101 continues on the current config. It stamps AppSession.config with
                        // the current installation id and opens ProvisportGenericaActivity without
                        // saving anything new.
                        if (code == 101) {
                            updateDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    AppSession.config.setInstallationId(AppSession.installationId);
                                    Intent intent = new Intent(getActivity(), ProvisportGenericaActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                        // 102 continues with the config from this reply. Its assets are downloaded
                        // before the app goes on.
                        if (code == 102) {
                            updateDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //Se tienen que descargar los assets
                                    AppConfig config = new AppConfig();
                                    // If reading the config or swapping fragments throws, the user
                                    // gets a toast warning that colors and images may be off, and
                                    // the app goes on to ProvisportGenericaActivity with whatever
                                    // assets are present.
                                    try {
                                        config.loadFromJson(jsonObject.getJSONObject("Configuracion"));
                                        AppSession.saveInstallationName(config.getCenterName());
                                        //Download assets step
                                        DownloadFragment fragment = new DownloadFragment();
                                        Bundle data = new Bundle();
                                        // AppConfig is Parcelable, so the parsed config is handed
                                        // to DownloadFragment through its arguments under the key
                                        // "conf".
                                        data.putParcelable("conf", config);
                                        fragment.setArguments(data);
                                        UnificadaActivity activity = (UnificadaActivity) getActivity();
                                        activity.showFragment(fragment, "descargarassets");
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), "Puede que los colores e imágenes no se muestren correctamente", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(getActivity(), ProvisportGenericaActivity.class);
                                        startActivity(i);
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                        break;

                    // The cached config is kept as it is. Routing is checked in order: a
                    // successful remembered login leads to FullLoginActivity, then passport mode
                    // also leads to FullLoginActivity, and otherwise ProvisportGenericaActivity
                    // opens. AppSession.login is called only when rememberLogin is true, because
                    // of short-circuit evaluation.
                    case 200: // Caso de exito, aceso a la aplicacion al menu
                        //Ir siguiente pantalla, menu principal
                        if (UnificadaActivity.rememberLogin && AppSession.login(getContext(), rememberedPassword)) {
                            startActivity(new Intent(getActivity(), FullLoginActivity.class));
                        }
                        else if (AppSession.passportMode) {
                            startActivity(new Intent(getActivity(), FullLoginActivity.class));
                        }
                        else {
                            startActivity(new Intent(getActivity(), ProvisportGenericaActivity.class));
                        }
                        break;

                    // The reply carries a new config. It is saved along with the centre name, the
                    // current installation id is set on AppSession.config, and cached files are
                    // cleared. Then the same routing as code 200 follows.
                    case 199: // Caso de exito, se accede al menu
                        final AppConfig configurationObj = new AppConfig();
                        configurationObj.loadFromJson(jsonObject.getJSONObject("Configuracion"));
                        AppSession.saveInstallationName(configurationObj.getCenterName());
                        //Save the config
                        AppSession.saveConfig(configurationObj);
                        AppSession.config.setInstallationId(AppSession.installationId);

                        //Clear current downloaded files
                        AppUtils.clearFiles(getContext());
                        if (UnificadaActivity.rememberLogin && AppSession.login(getContext(), rememberedPassword)) {
                            Intent i = new Intent(getActivity(), FullLoginActivity.class);
                            startActivity(i);
                        }
                        else if (AppSession.passportMode) {
                            Intent i = new Intent(getActivity(), FullLoginActivity.class);
                            startActivity(i);
                        }
                        else {
                            Intent i = new Intent(getActivity(), ProvisportGenericaActivity.class);
                            startActivity(i);
                        }
                        break;

                    // The parsed config gets the current installation id. Its API url is copied
                    // into AppSession.config, so the next fetchConfig builds its request on that
                    // url through the stored-url branch.
                    case 201: // Caso de exito, se descargan los assets
                        AppConfig config = new AppConfig();
                        config.loadFromJson(jsonObject.getJSONObject("Configuracion"));
                        config.setInstallationId(AppSession.installationId);
                        AppSession.config.setApiUrl(config.getApiUrl());

                        // The first time, the config is requested again with the new API url
                        if (firstAttempt) {

                            // The flag is set to false before the second task starts, so the
                            // second 201 reply takes the else branch.
                            firstAttempt = !firstAttempt;
                            FetchConfigTask task = new FetchConfigTask();
                            task.execute(new String[0]);

                        } else {

                            AppSession.saveInstallationName(config.getCenterName());

                            try {
                                // Network calls are not allowed on the main thread, so image 9 is
                                // fetched on a separate thread. This request builds its host from
                                // R.string.url_api rather than from the API url stored from the
                                // reply.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Get value from API
                                            String base64Image = HttpClient2.get(
                                                    "https://" +
                                                            getContext().getString(R.string.url_api) +
                                                            getString(R.string.ruta_generica) +
                                                            "RecuperarImagenesPersonalizacion/GetImagenPersonalizada" +
                                                            "?idInstalacion=" + config.getInstallationId() +
                                                            "&imagen=9" +
                                                            "&secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext()).signWithFixedKey()
                                            );

                                            // The image is stored under the same index 9 that was
                                            // requested.
                                            AppUtils.saveBase64Image(base64Image, 9, getContext());
                                            //Stop thread
                                            interrupt();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                thread.start();
                                // join makes the UI thread wait until the image has been saved, so
                                // DownloadFragment is shown only after the fetch and save are
                                // done.
                                thread.join();
                            } catch (Exception e) {
                                // Failures here, including an interrupted join, are only printed,
                                // and the flow still goes on to the asset download.
                                e.printStackTrace();
                            }

                            //Download assets step
                            DownloadFragment fragment = new DownloadFragment();
                            Bundle data = new Bundle();
                            data.putParcelable("conf", config);
                            fragment.setArguments(data);
                            UnificadaActivity activity = (UnificadaActivity) getActivity();
                            activity.showFragment(fragment, "descargarassets");
                        }
                        break;
                    // Codes 202 and 403 share one path. In passport mode the app clears its config
                    // and restarts; otherwise a blocking dialog offers "CERRAR APP" plus either a
                    // retry or a change of centre.
                    case 202:
                    case 403:
                        if (AppSession.passportMode) {

                            // The in-memory config is emptied before the restart, which then exits
                            // the process.
                            AppSession.config = new AppConfig();
                            //Restart the app
                            restartApp(getContext());
                        }

                        else {
                            AlertDialog.Builder unavailableDialog = new AlertDialog.Builder(getContext());
                            unavailableDialog.setTitle("IMPORTANTE");
                            unavailableDialog.setMessage("El acceso a este centro no está disponible actualmente, contácta con tu centro");
                            unavailableDialog.setPositiveButton("CERRAR APP", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            });
                            // Standalone or chain builds can't pick another centre, so
                            // "REINTENTAR" stores the chain code and installation id from the
                            // build's resources again and restarts. The next launch then asks with
                            // those fixed values.
                            if (Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0 || Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
                                unavailableDialog.setNegativeButton("REINTENTAR", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        //Borrar los datos de configuracion para obtener datos frescos
                                        AppSession.config = new AppConfig();

                                        if (Integer.parseInt(getString(R.string.EsAppIndependienteCadena)) > 0) {
                                            AppSession.saveChainCode(Integer.parseInt(getString(R.string.EsAppIndependienteCadena)));
                                        }
                                        if (Integer.parseInt(getString(R.string.EsAppIndependiente)) > 0) {
                                            AppSession.saveInstallationId(Integer.parseInt(getString(R.string.EsAppIndependiente)));
                                        }

                                        //Restart the app
                                        restartApp(getContext());
                                    }
                                });
                            }
                            else {
                                // Builds that are neither standalone nor chain go back to
                                // centre-code entry instead.
                                unavailableDialog.setNegativeButton("CAMBIAR CENTRO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        //Ir a inicio
                                        Fragment codigoFragment = new CenterCodeFragment();
                                        UnificadaActivity activity = (UnificadaActivity) getActivity();
                                        activity.showFragment(codigoFragment, "codigocentro");
                                    }
                                });
                            }
                            unavailableDialog.setCancelable(false);
                            unavailableDialog.show();
                        }
                        break;

                    // The package name sits two levels deep, at
                    // Configuracion.Configuracion.AppPropiaAndroid. If it differs from this app's
                    // package, the user is sent to the other app; otherwise this reply is handled
                    // like a config update.
                    case 308: //Si AppPropiaAndroid no es la actual, ir a la nueva aplicación en Google
                        JSONObject jsonObjectPrimero = (JSONObject) jsonObject.get("Configuracion");
                        JSONObject jsonObjectSegundo = (JSONObject) jsonObjectPrimero.get("Configuracion");
                        String packageName = jsonObjectSegundo.get("AppPropiaAndroid").toString();

                        // packageName is captured by the "Descargar" listener, which opens the
                        // store listing for that other package.
                        if (!packageName.equals(getContext().getPackageName())) {

                            AlertDialog.Builder newAppDialog = new AlertDialog.Builder(getContext());
                            newAppDialog.setTitle("Aplicación no disponible");
                            newAppDialog.setMessage("Para seguir utilizando el servicio descarga la nueva App");
                            newAppDialog.setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    dialog.dismiss();
                                }
                            });
                            newAppDialog.setNegativeButton("Volver a la selección de centro", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    //Ir a inicio
                                    Fragment codigoFragment = new CenterCodeFragment();
                                    UnificadaActivity activity = (UnificadaActivity) getActivity();
                                    activity.showFragment(codigoFragment, "codigocentro");
                                }
                            });
                            newAppDialog.setCancelable(false);
                            newAppDialog.show();
                        }
                        else {
                            // The reply's config gets the current installation id, so the image
                            // request and DownloadFragment use the installation this app is on.
                            AppConfig config2 = new AppConfig();
                            config2.loadFromJson(jsonObject.getJSONObject("Configuracion"));
                            config2.setInstallationId(AppSession.installationId);

                            // Si la versionConfiguracion del servidor es distinta, en modo passport o con RecordarLogin se descargan los assets
                            if ((!(config2.getVersionConfig().equals(AppSession.config.getVersionConfig()) && !AppSession.passportMode) || UnificadaActivity.rememberLogin)) {

                                // As with code 201, the new API url is stored first so that the
                                // repeated request goes to it.
                                AppSession.config.setApiUrl(config2.getApiUrl());

                                // Follows the same once-only pattern as code 201: the first reply
                                // asks again, and the second fetches image 9 and then shows
                                // DownloadFragment.
                                if (firstAttempt) {

                                    firstAttempt = !firstAttempt;
                                    FetchConfigTask task2 = new FetchConfigTask();
                                    task2.execute(new String[0]);

                                } else {

                                    AppSession.saveInstallationName(config2.getCenterName());

                                    try {
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Get value from API
                                                    String base64Image = HttpClient2.get(
                                                            "https://" +
                                                                    getContext().getString(R.string.url_api) +
                                                                    getString(R.string.ruta_generica) +
                                                                    "RecuperarImagenesPersonalizacion/GetImagenPersonalizada" +
                                                                    "?idInstalacion=" + config2.getInstallationId() +
                                                                    "&imagen=9" +
                                                                    "&secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext()).signWithFixedKey()
                                                    );
                                                    // The image is stored under the same index 9 that
                                                    // was requested.
                                                    AppUtils.saveBase64Image(base64Image, 9, getContext());
                                                    //Stop thread
                                                    interrupt();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        thread.start();
                                        // join blocks the UI thread until the image has been
                                        // saved, so the asset download starts after it.
                                        thread.join();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //Download assets step
                                    DownloadFragment fragment = new DownloadFragment();
                                    Bundle data = new Bundle();
                                    data.putParcelable("conf", config2);
                                    fragment.setArguments(data);
                                    UnificadaActivity activity = (UnificadaActivity) getActivity();
                                    activity.showFragment(fragment, "descargarassets");
                                }
                            }
                            else {
                                // The else branch runs only when rememberLogin is false, so the
                                // short-circuit skips AppSession.login here and
                                // ProvisportGenericaActivity opens.
                                if (UnificadaActivity.rememberLogin && AppSession.login(getContext(), rememberedPassword)) {
                                    Intent i = new Intent(getActivity(), FullLoginActivity.class);
                                    startActivity(i);
                                }
                                else {
                                    Intent i2 = new Intent(getActivity(), ProvisportGenericaActivity.class);
                                    startActivity(i2);
                                }
                            }


                        }
                        break;

                    default:
                        // Any code not listed above sends the user back to the centre-code
                        // selector.
                        Fragment codigoFragment2 = new CenterCodeFragment();
                        UnificadaActivity activity2 = (UnificadaActivity) getActivity();
                        activity2.showFragment(codigoFragment2, "selectorcodigocentro");
                        break;
                }

            } catch (JSONException e) {
                // Only a toast is shown and nothing else happens, so the loading screen stays on
                // with its progress bar.
                Toast.makeText(getContext(),
                        "No se ha podido cargar la aplicación, por favor, contacte con su centro",
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        /**
         * Runs on a worker thread. The args are the String[] given to execute, which makes the
         * cast hold.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return fetchConfig((String[]) args);
        }

        /**
         * Runs on the UI thread, so handleResponse can build dialogs and swap fragments. item is
         * null when fetchConfig made no request.
         */
        @Override
        protected void onPostExecute(Object item) {
            handleResponse((String) item);
        }
    }
}
