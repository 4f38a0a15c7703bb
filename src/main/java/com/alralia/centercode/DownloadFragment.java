package com.alralia.centercode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.RequestSigner;
import com.alralia.model.AppConfig;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.util.ArrayList;

public class DownloadFragment extends Fragment {

    ProgressBar progressBar;
    AppConfig cachedConfig;
    AppConfig remoteConfig;

    final int[] partnerImageIds = new int[]{90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    final int[] iconImageIds = new int[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128};

    final int baseOffset = 0;

    ArrayList<Integer> orderedIds = new ArrayList<>();


    AssetDownloadTask downloadTask = null;

    /**
     * Devuelve el siguiente Intent para arrancar una clase. Devuelve MenuCenterActivity si hay que pedir la
     * personalización definitiva, ProvisportGenericaActivity si hay que mostrar al usuario la opción de seleccionar centro
     * o FullLoginActivity si hay que mostrar la pantalla de login
     * @param context Contexto de la aplicación
     * @return Devuelve la siguiente actividad a cargar
     */
    public static Intent nextScreenIntent(Context context) {
        // A failed login with the remembered password clears it, so the next start does not retry
        // it.
        boolean isLogged = false;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String passwordGuardada = prefs.getString("PassRecordado", "");
        if (!TextUtils.isEmpty(passwordGuardada)) {
            isLogged = AppSession.login(context, passwordGuardada, true);
            if (!isLogged) {
                //Si no se ha podido iniciar sesión borramos la password guardada.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PassRecordado", "");
                editor.apply();
            }
        }

        //Pedir la personalización definitiva
        if(UnificadaActivity.recargaPersona != null)
            return new Intent(context, MenuCenterActivity.class);

        //login
        else if (UnificadaActivity.rememberLogin && isLogged)
            return new Intent(context, FullLoginActivity.class);

        else if(AppSession.passportMode)
            return new Intent(context, FullLoginActivity.class);

        else
            return new Intent(context, ProvisportGenericaActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getResources().getBoolean(R.bool.EsPasaporte)) AppSession.passportMode = true;
        //Cargamos la configuración guardada localmente.
        int installationId;
        try{
            installationId = AppSession.config.getInstallationId();
        }catch(Exception ex){
            // 9999 stands in when there is no saved config or reading it throws, and is then
            // compared with the remote installation id.
            installationId = 9999;
        }
        //Cargamos el JSON de configuración recuperado del servidor.
        remoteConfig = getArguments().getParcelable("conf");

        //Si la configuración guardada localmente tiene la misma instalación que el JSON recibido es una actualización. Guardamos el AppConfig para comprobar si hemos cambiado alguna imagen.
        if (AppSession.config != null && installationId == remoteConfig.getInstallationId()) {
            cachedConfig = AppSession.config;
        }

        //Id de imagen correspondiente a cada posición de la lista de imágenes de la configuración
        orderedIds.add(9);
        orderedIds.add(10);
        orderedIds.add(17);
        orderedIds.add(18);
        orderedIds.add(7);
        orderedIds.add(8);
        orderedIds.add(15);
        orderedIds.add(16);
        orderedIds.add(1);
        orderedIds.add(2);
        orderedIds.add(0);
        orderedIds.add(3);
        orderedIds.add(4);
        orderedIds.add(5);
        orderedIds.add(6);
        orderedIds.add(13);
        orderedIds.add(14);
        orderedIds.add(19);
        orderedIds.add(20);
        orderedIds.add(11);
        orderedIds.add(12);

    }



    /**
     * Lanza la carga de imágenes de personalización en un hilo aparte.
     *
     * @param inflater           inflater para crear la vista
     * @param container          vista de la actividad principal que contiene al fragment
     * @param savedInstanceState información de estado
     * @return Devuelve la vista con la información sobre el proceso de descarga
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Quitamos el foco de cualquier campo de texto que pudiera tener foco para que no se abra el teclado en ninguna pantalla.
        View rootView = inflater.inflate(R.layout.fragment_descarga_assets, container, false);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        progressBar = (ProgressBar)rootView.findViewById(R.id.descargabar);
        TextView text = (TextView)rootView.findViewById(R.id.textdescarga);
        // Id 9 is the image at position 0 of the config list.
        getActivity().findViewById(R.id.main_splash).setBackground(AppUtils.loadDrawable(9, getResources(), getContext()));
        if (AppSession.passportMode) {
            text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.descargando) + "\n");
        }
        else {
            SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE );
            // The flag is kept per chain id. Until it is set, the chain name is shown instead of
            // the center name.
            boolean guardada = prefs.getBoolean("PRIMERAVEZCADENA"+Integer.toString(AppSession.config.getChainId()), false);
            if(!guardada)
                text.setText(remoteConfig.getChainName() + "\n\n" + getString(R.string.descargando) + "\n");
            else
                text.setText(remoteConfig.getCenterName() + "\n\n" + getString(R.string.descargando) + "\n");
        }

        ArrayList<Integer> imageIds = new ArrayList<>();

        // The string resource must hold an integer, or parseInt throws NumberFormatException.
        int EsAppIndependienteCadena = Integer.parseInt(getString(R.string.EsAppIndependienteCadena));
        // Only passport mode, with no pending reload and an independent-chain value other than 0
        // or 9999, takes the restricted branch.
        if (UnificadaActivity.recargaPersona != null || EsAppIndependienteCadena == 0 || EsAppIndependienteCadena == 9999 || !AppSession.passportMode) {
            int imageIndex = 0;
            for (String remoteImage : remoteConfig.getImages()) {
                //Se descargan las imágenes nuevas o con una versión mayor que la guardada
                if (cachedConfig == null || cachedConfig.getImages().size() <= imageIndex || Long.parseLong(remoteImage) > Long.parseLong(cachedConfig.getImages().get(imageIndex))) {
                    imageIds.add(orderedIds.get(imageIndex));
                }
                imageIndex++;
            }
            //Los textos de idiomas se marcan con un id mayor que 1000000
            int indexLanguage = 0;
            for (String remoteLanguage : remoteConfig.getLanguages()) {
                // Every remote language entry is compared with the cached entry at its position,
                // and each newer one adds another 2000000 marker, so the texts file is fetched once
                // per marker.
                if (cachedConfig == null || cachedConfig.getLanguages().size() <= indexLanguage || Long.parseLong(remoteLanguage) > Long.parseLong(cachedConfig.getLanguages().get(indexLanguage))) {
                    imageIds.add(2000000);
                }
                indexLanguage++;
            }
            int partnerIndex = 0;
            for (String remotePartner : remoteConfig.getPartners()) {
                if (cachedConfig == null || cachedConfig.getPartners().size() <= partnerIndex || Long.parseLong(remotePartner) > Long.parseLong(cachedConfig.getPartners().get(partnerIndex))) {
                    // partnerImageIds holds 10 ids, so an eleventh partner would throw
                    // ArrayIndexOutOfBoundsException.
                    imageIds.add(partnerImageIds[partnerIndex]);
                }
                partnerIndex++;
            }
            int iconIndex = 0;
            for (String remoteIcon : remoteConfig.getIcons()) {
                if (cachedConfig == null || cachedConfig.getIcons().size() <= iconIndex || Long.parseLong(remoteIcon) > Long.parseLong(cachedConfig.getIcons().get(iconIndex))) {
                    // iconImageIds holds 29 ids, giving the same limit for icons.
                    imageIds.add(iconImageIds[iconIndex]);
                }
                iconIndex++;
            }
        }
        else {

            // These values are image ids, tested against the id each list position maps to.
            int[] idsPasa = {0, 1, 4, 5,8, 9, 10, 100, 101, 102, 113, 114, 115, 116, 117};

            int imageIndex = 0;
            for (String remoteImage : remoteConfig.getImages()) {
                //Se descargan las imágenes nuevas o con una versión mayor que la guardada
                if ((cachedConfig == null || cachedConfig.getImages().size() <= imageIndex || Long.parseLong(remoteImage) > Long.parseLong(cachedConfig.getImages().get(imageIndex))) && com.google.android.gms.common.util.ArrayUtils.contains(idsPasa,orderedIds.get(imageIndex))) {
                    imageIds.add(orderedIds.get(imageIndex));
                }
                imageIndex++;
            }
            int iconIndex = 0;
            for (String remoteIcon : remoteConfig.getIcons()) {
                if ((cachedConfig == null || cachedConfig.getIcons().size() <= iconIndex || Long.parseLong(remoteIcon) > Long.parseLong(cachedConfig.getIcons().get(iconIndex)))  && com.google.android.gms.common.util.ArrayUtils.contains(idsPasa,iconImageIds[iconIndex])) {
                    imageIds.add(iconImageIds[iconIndex]);
                }
                iconIndex++;
            }
            int partnerIndex = 0;
            for (String remotePartner : remoteConfig.getPartners()) {
                if (cachedConfig == null || cachedConfig.getPartners().size() <= partnerIndex || Long.parseLong(remotePartner) > Long.parseLong(cachedConfig.getPartners().get(partnerIndex))) {
                    imageIds.add(partnerImageIds[partnerIndex]);
                }
                partnerIndex++;
            }
        }
        // The extra step leaves room above the last update: with 3 ids the max is 4 and the last
        // update shows 3. With no ids the bar stays at 0 out of 1.
        progressBar.setMax(imageIds.size() + 1);
        progressBar.setProgress(0);
        downloadTask = new AssetDownloadTask(imageIds);
        downloadTask.execute(new String[0]);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background download, and then onPostExecute is not
        // called.
        downloadTask.cancel(true);
    }

    class AssetDownloadTask extends AsyncTask {

        ArrayList<Integer> imageIds;

        AssetDownloadTask(ArrayList<Integer> imageIds) {
            this.imageIds = imageIds;
        }

        //Descarga los textos de idiomas y las imágenes y devuelve las imágenes que no se han podido guardar
        protected ArrayList<Integer> downloadImages(String... params) {
            ArrayList<Integer> failedDownload = new ArrayList<>();

            int counter = 0;
            for (Integer imageId : imageIds) {
                // Language markers are 2000000, above every image id, so this test is what
                // separates the texts fetch from image fetches.
                if(imageId > 1000000){
                    String contenidoIdiomas = HttpClient2.get("https://" + remoteConfig.getApiUrl() + "/Personalizaciones/" + AppSession.installationId + "/Idiomas/strings.json");
                    if (contenidoIdiomas != null && !contenidoIdiomas.isEmpty()) {
                        // Texts are stored only when the response is non-empty, but progress
                        // advances either way.
                        AppUtils.saveText(contenidoIdiomas, 0, getContext());
                    }
                    publishProgress(new Integer[]{counter++});
                }
                else {

                    //Descargamos y guardamos la imagen
                    String image = "https://" + remoteConfig.getApiUrl() + getString(R.string.ruta_generica) + "RecuperarImagenesPersonalizacion/GetImagenPersonalizada?idInstalacion=" + AppSession.installationId + "&imagen=" + imageId + "&secretKey=" + (new RequestSigner(RequestSigner.SigningType.EspecificaCentro, getContext())).signWithFixedKey();
                    String imagenBase64 = HttpClient2.get(image);
                    boolean saved = false;
                    // An exception while saving counts the same as a failed save.
                    try {
                        saved = AppUtils.saveBase64Image(imagenBase64, imageId, getContext());
                    } catch (Exception ex) {
                    }
                    // Only ids below the size of orderedIds (21) are recorded, so failed partner
                    // and icon images never mark a position for retry.
                    if (!saved && imageId < orderedIds.size()) {
                        failedDownload.add(orderedIds.indexOf(imageId));
                    }
                    publishProgress(new Integer[]{counter++});
                }
            }
            return failedDownload;
        }

        //una vez recuperadas todas las imagenes puede continuar la ejecución
        protected void finishDownload(ArrayList<Integer> failedDownload) {
            // The session installation id overwrites the remote one before the config is saved.
            remoteConfig.setInstallationId(AppSession.installationId);
            if(failedDownload.size() > 0) {
                ArrayList<String> listImages = remoteConfig.getImages();
                for (Integer integer : failedDownload) {
                    // A stored "0" makes any positive remote version compare greater on the next
                    // run, so that position is fetched again.
                    listImages.set(integer, "0");
                }
                remoteConfig.setImages(listImages);
                remoteConfig.setVersionConfig("0");
            }
            // The config must be saved before the next screen starts, because nextScreenIntent
            // logs in again using the session.
            AppSession.saveConfig(remoteConfig);
            startActivity(nextScreenIntent(getActivity().getApplicationContext()));
        }

        protected void updateProgress(Integer... progress){
            super.onProgressUpdate(progress);
            progressBar.setProgress(progress[0] + 1);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a String[], so this cast holds. Passing any other array type would
            // throw ClassCastException.
            return downloadImages((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishDownload((ArrayList<Integer>)result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgress((Integer[])progress);
        }
    }
}
