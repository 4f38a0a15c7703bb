/*
 * Runs the fingerprint step of login. On a first visit, flagged by the primeravez argument, it
 * asks whether to allow fingerprint login. It stores the answer in the AppPrefs file and moves to
 * either the full login screen or the center menu. Otherwise it prepares a keystore-backed AES/CBC
 * cipher and starts a fingerprint scan, whose outcome goes to FingerprintAuthCallback along with
 * the inflated view and the cancellation signal. onPause and onDestroy cancel that scan.
 */
package com.alralia.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.security.keystore.KeyProperties;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.psapp_ifitness.R;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.activity.MenuCenterActivity;
import com.alralia.gestores.FingerprintAuthCallback;
import com.alralia.session.AppUtils;

import java.security.KeyStore;

import javax.crypto.Cipher;

public class FingerprintFragment extends Fragment {

    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Handed to FingerprintAuthCallback and cancelled in onPause and onDestroy. It stays null when
     * the first-time dialog is shown instead of a scan.
     */
    private CancellationSignal cancellationSignal;
    String user, password;
    /**
     * Set only from the arguments in onCreate. onCreateView unboxes it, so the fragment has to be
     * created with an arguments bundle.
     */
    Boolean firstTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Initialize the layout of the Fragment
        View view = inflater.inflate(R.layout.fragment_huella, container, false);

        TextView txt = view.findViewById(R.id.volver_credenciales);
        txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        View errorText = view.findViewById(R.id.mensaje_error);
        errorText.setVisibility(View.INVISIBLE);

        if (firstTime) {
            AlertDialog.Builder clase_dialogo = new AlertDialog.Builder(getContext());
            clase_dialogo.setTitle("Autenticación");
            clase_dialogo.setMessage("¿Deseas activar la posibilidad de loguear en el centro con huella?");
            clase_dialogo.setIcon(R.drawable.ic_fingerprint_40px);
            // Yes stores consent, clears the first-time flag and then replaces this activity with
            // the full login screen. commit writes synchronously, so both flags are saved before
            // the next screen starts.
            clase_dialogo.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("consentimientoUsarHuella", true);
                    edit.putBoolean("primeraVezHuella", false);
                    edit.commit();
                    dialog.dismiss();
                    getActivity().finish();
                    Intent i = new Intent(getActivity(), FullLoginActivity.class);
                    startActivity(i);
                }
            });
            // No stores a refusal and also clears the first-time flag. It then starts the center
            // menu in a new task that clears the existing back stack.
            clase_dialogo.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = getContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("consentimientoUsarHuella", false);
                    edit.putBoolean("primeraVezHuella", false);
                    edit.commit();
                    getActivity().finish();
                    Intent i = new Intent(getContext(), MenuCenterActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
            // The dialog cannot be dismissed without a choice, so one of the two preference writes
            // always happens.
            clase_dialogo.setCancelable(false);
            clase_dialogo.show();
        } else {
            try {
                // Key creation and cipher init go through AppUtils. Any exception from them or
                // from the scan setup finishes this activity and opens the generic activity
                // instead.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                AppUtils.createFingerprintKey(keyStore);
                //Creating a cipher for the key stored in the android Keystore
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                AppUtils.initCipher(cipher, keyStore);

                cancellationSignal = new CancellationSignal();
                // Without USE_FINGERPRINT granted, no scan starts. The null handler passed below
                // makes FingerprintManager deliver callbacks on the main looper.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
                        == PackageManager.PERMISSION_GRANTED) {
                    FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
                    FingerprintAuthCallback authCallback = new FingerprintAuthCallback(getContext(), cancellationSignal, view);
                    fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, authCallback, null);
                }
            } catch (Exception e) {
                getActivity().finish();
                Intent i = new Intent(getActivity(), ProvisportGenericaActivity.class);
                startActivity(i);
            }

        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to empty strings and false.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            user = bundle.getString("user", "");
            password = bundle.getString("password", "");
            firstTime = bundle.getBoolean("primeravez", false);
        }
    }

    @Override
    public void onDestroy() {
        // The isCanceled check avoids a second cancel when onPause already ran. The scan itself is
        // started only in onCreateView.
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        super.onPause();
    }
}
