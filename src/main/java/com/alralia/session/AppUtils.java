/*
 * Static helpers for an Android app. Images named by ResourceNames are loaded from, and saved to,
 * the app's private files, with drawables bundled in the app as the fallback. Translation JSON
 * files are stored and read the same way, and checkCachedFiles resets the cached-file states in
 * AppSession.config when any expected file is missing. One id scheme is shared by loadDrawable,
 * loadDrawableByName and saveBase64Image: ids below 90 index imageFiles, 90 to 99 index
 * partnerIds, and 100 to 149 index menuKeys. createFingerprintKey and initCipher share keyAlias,
 * so the key must be created before initCipher can succeed; the remaining helpers cover
 * permissions, units, months, MIME types and string cleanup.
 */
package com.alralia.session;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.psapp_ifitness.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Utilidades de proposito general
 */

public class AppUtils {

    /**
     * Alias under which createFingerprintKey stores the AES key and initCipher looks it up again.
     * Changing it between those two calls makes initCipher return false.
     */
    static String keyAlias = "ProvisKey_FingerPrint";
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission_group.STORAGE,
    };
    /**
     * Requested together by checkLocationPermission, although only fine location is checked there.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Scales density-independent pixels by the display density. For example, 16 dp at density 2.0
     * gives 32.0 px. The float result is not rounded.
     */
    public static float dpToPx(Context ctx, float dp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * The request is asynchronous and uses request code 2, so the outcome arrives in the
     * activity's permission-result callback. The value returned is the status from before any
     * request, so DENIED here only means a request was started.
     */
    public static int checkLocationPermission(Activity ctx) {
        int permission = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    ctx,
                    locationPermissions,
                    2
            );
        }
        return permission;
    }

    public static Drawable loadDrawable(int id, Resources resources, Context context) {
        BitmapDrawable result = null;
        // Turns the id into a private file name. For example, 95 reads partnerIds[5], 103 reads
        // menuKeys[3], and 150 or more gives "", which fails to open and so falls back. This
        // lookup runs before the try, so an id below 90 must lie within imageFiles or the
        // exception reaches the caller.
        String drawableFile = (id<90 ? ResourceNames.imageFiles[id] : ((90<=id && id<=99) ? ResourceNames.partnerIds[id-90]:((100<=id && id <= 149) ? ResourceNames.menuKeys[id-100]: "")));
        try {
            InputStream is = context.openFileInput(drawableFile);
            Bitmap image = BitmapFactory.decodeStream(is);
            // decodeStream returns null for bytes that are not an image. Throwing here sends a
            // corrupt cached file down the same fallback path as a missing one.
            if (image == null) {
                is.close();
                throw new NullPointerException();
            }
            result = new BitmapDrawable(resources, image);
            is.close();
        } catch (Exception error) {
            // Fallback to a bundled drawable. Any id without a case keeps the logo, for example 21
            // to 99, 123 to 125 and anything above 128.
            Log.println(Log.INFO, "T", "Loading: "+id);
            int source = R.drawable.logo;
            switch (id) {
                case 0:
                    source = R.drawable.logo;
                    break;
                case 1:
                    source = R.drawable.fondo_menu4;
                    break;
                case 2:
                    source = R.drawable.fondo_menu_src;
                    break;
                case 3:
                    source = R.drawable.empty_drawable;
                    break;
                case 4:
                    source = R.drawable.fondo_menu_center;
                    break;
                case 5:
                    source = R.drawable.fondo_menu_micuenta_fondo;
                    break;
                case 6:
                    source = R.drawable.fondo_menu_micuenta_src;
                    break;
                case 7:
                    source = R.drawable.fondo_menu2;
                    break;
                case 8:
                    source = R.drawable.fondo_menu2;
                    break;
                case 9:
                    source = R.drawable.fondo_menu2;
                    break;
                case 10:
                    source = R.drawable.empty_drawable;
                    break;
                case 11:
                    source = R.drawable.fondo_reservas;
                    break;
                case 12:
                    source = R.drawable.fondo_reservas;
                    break;
                case 13:
                    source = R.drawable.fondo_credito;
                    break;
                case 14:
                    source = R.drawable.fondo_credito;
                    break;
                case 15:
                    source = R.drawable.fondo_credito;
                    break;
                case 16:
                    source = R.drawable.fondo_credito;
                    break;
                case 17:
                    source = R.drawable.fondo_credito;
                    break;
                case 18:
                    source = R.drawable.fondo_credito;
                    break;
                case 19:
                    source = R.drawable.fondo_reservas;
                    break;
                case 20:
                    source = R.drawable.fondo_reservas;
                    break;

                case 100:
                    source = R.drawable.icon_entrar_2;
                    break;
                case 101:
                    source = R.drawable.icon_actividades_colectivas;
                    break;
                case 102:
                    source = R.drawable.icon_cambiarcentro_2;
                    break;

                case 103:
                    source = R.drawable.acessos;
                    break;
                case 104:
                    source = R.drawable.bonos;
                    break;
                case 105:
                    source = R.drawable.clases_colectivas;
                    break;
                case 106:
                    source = R.drawable.compra_credito;
                    break;
                case 107:
                    source = R.drawable.mi_cuenta;
                    break;
                case 108:
                    source = R.drawable.noticias;
                    break;
                case 109:
                    source = R.drawable.pagos;
                    break;
                case 110:
                    source = R.drawable.partidos;
                    break;
                case 111:
                    source = R.drawable.reservas;
                    break;
                case 112:
                    source = R.drawable.servicios;
                    break;

                case 113:
                    source = R.drawable.arrow_left_white;
                    break;
                case 114:
                    source = R.drawable.arrow_right_white;
                    break;
                case 115:
                    source = R.drawable.chekbox;
                    break;
                case 116:
                    source = R.drawable.chekbox_checked;
                    break;
                case 117:
                    source = R.drawable.filter;
                    break;
                case 118:
                    source = R.drawable.felcha_derecha;
                    break;
                case 119:
                    source = R.drawable.marcador;
                    break;
                case 120:
                    source = R.drawable.rutinas;
                    break;
                case 121:
                    source = R.drawable.partidos;
                    break;
                case 122:
                    source = R.drawable.qr_code;
                    break;
                case 126:
                    source = R.drawable.articulos;
                    break;
                case 127:
                    source = R.drawable.documentos;
                    break;
                case 128:
                    source = R.drawable.ocupacion;
                    break;
            }
            // Even the fallback always returns a new BitmapDrawable, so callers never get null
            // from this method.
            result = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, source));
        }
        return result;
    }

    /**
     * Maps a menu name to its id in the 100 range and delegates to loadDrawable. An unknown name
     * leaves res at 0, giving imageFiles[0] or the bundled logo. "perfilpartidos" maps to 121,
     * whose fallback is the partidos image. A null name throws from the switch.
     */
    public static Drawable loadDrawableByName(String fileName, Resources resources, Context context) {
        Drawable result;
        int res = 0;

        switch (fileName) {
            case "acessos":
                res = 103;
                break;
            case "bonos":
                res = 104;
                break;
            case "clases_colectivas":
                res = 105;
                break;
            case "compra_credito":
                res = 106;
                break;
            case "mi_cuenta":
                res = 107;
                break;
            case "noticias":
                res = 108;
                break;
            case "pagos":
                res = 109;
                break;
            case "partidos":
                res = 110;
                break;
            case "reservas":
                res = 111;
                break;
            case "servicios":
                res = 112;
                break;
            case "rutinas":
                res = 120;
                break;
            case "perfilpartidos":
                res = 121;
                break;
            case "qr_code":
                res = 122;
                break;
            case "articulos":
                res = 126;
                break;
            case "documentos":
                res = 127;
                break;
            case "ocupacion":
                res = 128;
                break;
            default:
                break;
        }
        result = loadDrawable(res, resources, context);

        return result;
    }

    /**
     * Expects a zero-padded two-digit month. For example, "03" gives the localized March string,
     * while "3" or "13" give "".
     */
    public static String getMonthName(Context context, String month) {
        String result = "";
        switch (month) {
            case "01":
                result = context.getString(R.string.Enero);
                break;
            case "02":
                result = context.getString(R.string.Febrero);
                break;
            case "03":
                result = context.getString(R.string.Marzo);
                break;
            case "04":
                result = context.getString(R.string.Abril);
                break;
            case "05":
                result = context.getString(R.string.Mayo);
                break;
            case "06":
                result = context.getString(R.string.Junio);
                break;
            case "07":
                result = context.getString(R.string.Julio);
                break;
            case "08":
                result = context.getString(R.string.Agosto);
                break;
            case "09":
                result = context.getString(R.string.Septiembre);
                break;
            case "10":
                result = context.getString(R.string.Octubre);
                break;
            case "11":
                result = context.getString(R.string.Noviembre);
                break;
            case "12":
                result = context.getString(R.string.Diciembre);
                break;
            default:
                break;
        }
        return result;
    }

    public static String getMimeType(Uri uri, Context context) {
        String result;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            result = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        return result;
    }

    /**
     * Only acute-accented vowels are replaced; characters such as ñ or ü are left unchanged. For
     * example, "Canción" becomes "Cancion", while "Añadir" stays as it is.
     */
    public static String removeAccents(String str) {

        // restituisce la stringa desiderata
        return str.replace("á", "a")
                .replace("Á", "A")
                .replace("é", "e")
                .replace("É", "E")
                .replace("í", "i")
                .replace("Í", "I")
                .replace("ó", "o")
                .replace("Ó", "O")
                .replace("ú", "u")
                .replace("Ú", "U");
    }

    /**
     * A value found in the map is re-decoded before it is returned. Its characters are encoded as
     * ISO-8859-1 bytes, and those bytes are read back with the platform default charset. For
     * example, the two characters "Ã©" become the bytes C3 A9, which UTF-8 reads as "é". Any
     * exception falls through to the built-in Spanish table, and a label missing from both returns
     * null.
     */
    public static String translate(String label, HashMap<String, String> languageMap) {
        String newLabel = null;
        try {
            if (languageMap != null && languageMap.get(label) != null) {
                newLabel = languageMap.get(label);
                newLabel = new String(newLabel.getBytes("ISO-8859-1"));
                return newLabel;
            }
        } catch (Exception e) {
            // nothing to do here
        }
        // A null label reaches this switch whenever the map has no entry for it, and the switch
        // then throws a NullPointerException.
        switch (label) {
            case "02000000":
                newLabel = "Entrar";
                break;
            case "02000001":
                newLabel = "Actividades\nColectivas";
                break;
            case "02000002":
                newLabel = "Centros\n";
                break;
            case "02001000":
                newLabel = "DNI/NIF o Email";
                break;
            case "02001001":
                newLabel = "Contraseña";
                break;
            case "02001002":
                newLabel = "Recordar";
                break;
            case "02001003":
                newLabel = "He olvidado mi contraseña";
                break;
            case "02001004":
                newLabel = "Entrar";
                break;
            case "02001005":
                newLabel = "Darme de alta en el centro";
                break;
            case "02001008":
                newLabel = "Login erróneo";
                break;
            case "02001009":
                newLabel = "No se ha encontrado ningún usuario con los datos introducidos";
                break;
            case "02002000":
                newLabel = "Mi Cuenta";
                break;
            case "02002001":
                newLabel = "Noticias";
                break;
            case "02002002":
                newLabel = "Accesos";
                break;
            case "02002003":
                newLabel = "Clases Colectivas";
                break;
            case "02002004":
                newLabel = "Reservas";
                break;
            case "02002005":
                newLabel = "Pagos";
                break;
            case "02002006":
                newLabel = "Servicios";
                break;
            case "02002007":
                newLabel = "Crédito";
                break;
            case "02002008":
                newLabel = "Bonos";
                break;
            case "02002009":
                newLabel = "Partidos";
                break;
            case "02002010":
                newLabel = "Aviso Importante";
                break;
            case "02002011":
                newLabel = "Rutinas";
                break;
            case "02002012":
                newLabel = "Perfil Partidos";
                break;
            default:
                newLabel = null;
                break;
        }
        return newLabel;
    }

    /**
     * Returns null when the file cannot be read or parsed. Otherwise it returns the string entries
     * of one language block, stored raw, because translate re-decodes them. fileId must index
     * jsonFiles, since that lookup is outside the try.
     */
    public static HashMap<String, String> loadTranslations(int fileId, Context context) {
        String fileName = ResourceNames.jsonFiles[fileId];
        HashMap<String, String> languageMap = null;
        String textData;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            // For a local file, available() is taken as the whole length, and a single read fills
            // the buffer.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            textData = new String(buffer, "UTF-8");
        } catch (IOException e) {
            return languageMap;
        }

        try {
            languageMap = new HashMap<>();
            // Only the text from the first "{" to the last "}" is parsed, so surrounding bytes are
            // ignored. Text with no "{" makes substring throw, which yields null.
            JSONObject textBlock = new JSONObject(textData.substring(textData.indexOf("{"), textData.lastIndexOf("}") + 1));
            // Uses the two-letter language code of the default locale. For example, a device set
            // to "ca" with no "ca" block in the file falls back to "es". If the file has no "es"
            // block either, getJSONObject throws and the result is null.
            String currentLang = Locale.getDefault().getLanguage().substring(0, 2);
            if (!textBlock.has(currentLang)) {
                currentLang = "es";
            }
            JSONObject currentBlock = textBlock.getJSONObject(currentLang);
            Iterator<String> iter = currentBlock.keys();
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                languageMap.put(key, currentBlock.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resets the half-filled map so that callers get either every entry or null, never a
            // partial map.
            languageMap = null;
        }

        return languageMap;
    }

    /**
     * Deletes each direct entry of the private files directory and ignores every failure. A
     * non-empty subdirectory survives because File.delete does not remove it. After this,
     * loadDrawable falls back to bundled images, and checkCachedFiles marks the states "0".
     */
    public static void clearFiles(Context context) {
        try {
            String path = context.getFilesDir().getAbsolutePath();

            File dir = new File(path);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is closed here; that is left to
     * the caller. An exception stops the copy silently, so the caller cannot tell a partial copy
     * from a complete one.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            byte buffer[] = new byte[1024];
            while (true) {
                int length = in.read(buffer, 0, buffer.length);
                if (length == -1) break;
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Before Android M, or with a null context or array, this returns true without checking
     * anything. An empty array also gives true. Otherwise it returns false at the first permission
     * that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Overwrites the private file named jsonFiles[fileId] with text in the writer's default
     * charset, which is the file loadTranslations reads back as UTF-8. A bad index or an I/O error
     * returns false.
     */
    public static boolean saveText(String text, int fileId, Context context) {
        boolean result;
        try {
            String fileName = ResourceNames.jsonFiles[fileId];
            FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(text);
            osw.close();
            fOut.close();
            result = true;
        } catch (Exception error) {
            result = false;
        }
        return result;
    }

    /**
     * The generator is bound to the "AndroidKeyStore" provider, so the key lands there whichever
     * KeyStore object is passed. Calling it again with the same alias replaces the existing key.
     * The key is AES in CBC mode with PKCS7 padding, and it is usable only after the user
     * authenticates.
     */
    public static boolean createFingerprintKey(KeyStore keyStore) {
        boolean result = true;
        try {
            // From API 23 on; below it returns false without creating a key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyStore.load(null);
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The cipher must already use a transformation that matches the key, for example
     * AES/CBC/PKCS7Padding. Any exception gives false, including a missing key, where getKey
     * returns null and init rejects it. Only encrypt mode is prepared here.
     */
    public static boolean initCipher(Cipher cipher, KeyStore keyStore) {
        boolean result = false;
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the ResourceNames array itself, not a copy, so writes into the result change it for
     * every caller.
     */
    public static String[] getFileNames() {
        return ResourceNames.imageFiles;
    }

    public static void checkCachedFiles(Context context) {
        try {
            // Each state list is indexed in step with its ResourceNames array, for example
            // translationStates[i] with jsonFiles[i]. A list shorter than its array throws on set,
            // the exception is swallowed, and nothing is saved.
            ArrayList<String> imageStates = AppSession.config.getImageFileStates();
            // The partner states are read through the drawable-state getter and written back
            // through its matching setter.
            ArrayList<String> partnerStates = AppSession.config.getDrawableFileStates();
            ArrayList<String> translationStates = AppSession.config.getTranslationFileStates();
            ArrayList<String> menuStates = AppSession.config.getMenuFileStates();
            String path = context.getFilesDir().getAbsolutePath();

            boolean changed = false;
            String fileName;
            // Each missing file sets its state to "0", for example a missing imageFiles[3] sets
            // imageStates[3] to "0". States of files that exist are never touched here.
            for (int id = 0; id < ResourceNames.imageFiles.length; id++) {
                fileName = path + "/" + ResourceNames.imageFiles[id];
                File file = new File(fileName);
                if (!file.exists()) {
                    imageStates.set(id, "0");
                    changed = true;
                }
            }
            for (int id = 0; id < ResourceNames.partnerIds.length; id++) {
                fileName = path + "/" + ResourceNames.partnerIds[id];
                File file = new File(fileName);
                if (!file.exists()) {
                    partnerStates.set(id, "0");
                    changed = true;
                }
            }
            for (int id = 0; id < ResourceNames.jsonFiles.length; id++) {
                fileName = path + "/" + ResourceNames.jsonFiles[id];
                File file = new File(fileName);
                if (!file.exists()) {
                    translationStates.set(id, "0");
                    changed = true;
                }
            }
            for (int id = 0; id < ResourceNames.menuKeys.length; id++) {
                fileName = path + "/" + ResourceNames.menuKeys[id];
                File file = new File(fileName);
                if (!file.exists()) {
                    menuStates.set(id, "0");
                    changed = true;
                }
            }
            // The lists are saved only when something changed, and then all four are saved
            // together. The resource version is also set to "0".
            if (changed) {
                AppSession.config.setImageFileStates(imageStates);
                AppSession.config.setDrawableFileStates(partnerStates);
                AppSession.config.setTranslationFileStates(translationStates);
                AppSession.config.setMenuFileStates(menuStates);
                AppSession.config.setResourceVersion("0");
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Accepts only digits and dots, in any number and order. For example, "" and "1.2.3" return
     * true, while "-5" and "1,5" return false. Character.isDigit also accepts non-ASCII digits,
     * and a null string throws.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                if (c == '.') //Decimal separators are allowed
                    continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty string, for "KO", for bad Base64, where decode throws and is
     * caught, or for bytes that do not decode to a bitmap. The file name uses the same id ranges
     * as loadDrawable, so a saved image is what loadDrawable reads for that id. A null string
     * throws before the try.
     */
    public static boolean saveBase64Image(String base64String, int imageId, Context context) {
        boolean success = true;
        if (base64String.length() == 0 || "KO".equals(base64String)) {
            success = false;
        } else {
            try {
                byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
                InputStream inputStream = new ByteArrayInputStream(decodedString);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) {
                    return false;
                }
                FileOutputStream fOut;
                String file = "PLACEHOLDER";
                if (imageId < 90) {
                    file = ResourceNames.imageFiles[imageId];
                } else if (90 <= imageId && imageId <= 99) {
                    file = ResourceNames.partnerIds[imageId - 90];
                } else if (100 <= imageId && imageId <= 149) {
                    file = ResourceNames.menuKeys[imageId - 100];
                }

                Log.println(Log.INFO, "T", "Saving: " + file);
                fOut = context.openFileOutput(file, Context.MODE_PRIVATE);
                // The image is re-encoded as PNG. PNG is lossless, so the quality value 100 does
                // not reduce the image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                inputStream.close();
                bitmap.recycle();
                fOut.flush();
                fOut.close();
            } catch (IOException e) {
                success = false;
                // Only I/O errors are shown to the user as a toast; any other exception just
                // returns false.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Returns the ResourceNames array itself for ids 90 to 99, with no copy.
     */
    public static String[] getDrawableFileNames() {
        return ResourceNames.partnerIds;
    }

    public static String encodeForUrl(String url) {
        // Removes every space and newline. For example "a b+c" becomes "ab+c". The login
        // requests encode the value where they put it in an address.
        url = url.replace(" ", "");
        url = url.replace("\n", "");
        return url;
    }

    /**
     * Returns null when the decoded bytes are not an image. Invalid Base64 throws an
     * IllegalArgumentException to the caller, unlike saveBase64Image, which catches it.
     */
    public static Bitmap decodeBase64Bitmap(String base64String) {
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * True only on Android M or later, with fingerprint hardware, at least one enrolled
     * fingerprint, and the USE_FINGERPRINT permission granted. The checks run in that order.
     */
    public static boolean canUseFingerprint(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            //Fingerprint API only available on from Android 6.0 (M)
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            if (!fingerprintManager.isHardwareDetected()) {
                // Device doesn't support fingerprint authentication
                result = false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // User hasn't enrolled en fingerprint
                result = false;
            } else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // App doesn't have fingerprint permission.-> Grant permisisons in Manifest
                result = false;
            } else {
                result = true; //True is all previous checks were OK.
            }
        }
        return result;
    }

    /**
     * Returns the ResourceNames array itself for ids 100 to 149, with no copy.
     */
    public static String[] getMenuFileNames() {
        return ResourceNames.menuKeys;
    }
}
