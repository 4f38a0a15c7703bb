/*
 * Runs a card payment inside a WebView and closes itself once the pages report the outcome.
 * onCreate reads two extras: tipoDePago picks the initial view state, and pagoViene picks where
 * the payment data comes from, either fetched from the backend by PaymentRequestTask or passed in
 * as a Parcelable. Depending on the TPV mode and the demo string, that data becomes a
 * RedsysOperation posted as a form, or a GatewayResponse whose result code is shown in a dialog or
 * posted on. PaymentWebViewClient then checks each finished page URL and ends the activity on the
 * OK, KO or landing pages.
 */
package com.alralia.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.model.tpv.RedsysOperation;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.model.GatewayResponse;
import com.alralia.model.ServiceUrls;
import com.alralia.session.AppSession;
import com.alralia.gestores.RequestSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TPVActivity extends BaseToolbarActivity {
    public static String sharedText = null;
    ProgressBar progressBar;
    WebView webView;
    TextView statusText;

    /**
     * Set from the tipoDePago extra: 0 shows the WebView, while 1 and 5 hide it behind a status
     * text. Only 0 is acted on when PaymentRequestTask's response arrives.
     */
    public int paymentType = 0;

    /**
     * Auxiliary function to post the Redsys payment parameters
     *
     * @param runningWebView Already visible WebView that will send the request and show the result
     * @param location       URL address that will process the request
     * @param transaction    Data used to set up a RedsysOperation request. The request will carry
     *                       the parameters managed by RedsysOperation
     */
    public void postPaymentForm(WebView runningWebView, String location, RedsysOperation transaction) {
        String post = null;
        try {
            // Builds an application/x-www-form-urlencoded body from the three signed values, each
            // URL-encoded as UTF-8 so that characters such as + and = in the Base64 merchant
            // parameters survive the post.
            post = "DS_SIGNATURE=" + URLEncoder.encode(transaction.getSignature(), "UTF-8") +
                    "&DS_MERCHANTPARAMETERS=" + URLEncoder.encode(transaction.getMerchantParameters(), "UTF-8") +
                    "&DS_SIGNATUREVERSION=" + URLEncoder.encode(transaction.getSignatureVersion(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // postUrl sends the bytes as a POST body and shows the answer in the same WebView.
        // getBytes uses the platform charset, but the body is plain ASCII because every value was
        // percent-encoded.
        runningWebView.postUrl(location, post.getBytes());
    }

    /**
     * Triggers a payment with Redsys technology
     *
     * @param transaction Data used to set up a RedsysOperation request. The request will carry
     *                    the parameters managed by RedsysOperation
     */
    public void submitRedsysRequest(RedsysOperation transaction) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DS_SIGNATURE", transaction.getSignature());
        params.put("DS_MERCHANTPARAMETERS", transaction.getMerchantParameters());
        params.put("DS_SIGNATUREVERSION", transaction.getSignatureVersion());

        // Posts to the fixed payment endpoint, and the page it returns is then followed by
        // PaymentWebViewClient.
        postPaymentForm(webView, "https://sis.redsys.es/sis/realizarPago", transaction);
    }

    /**
     * This function will show an alert explaining the result of the operation, or an unknown error
     * If the result code is 0, the returned data is posted to the returned URL in the WebView
     *
     * @param response
     */
    public void handlePaymentResult(GatewayResponse response) {
        // -1 stands for a null response, so a missing GatewayResponse gets the "payment failed"
        // dialog rather than being read.
        int reply = -1;
        if (response != null) {
            reply = response.getResultCode();
        }
        // Code 0 means the server returned a URL and a body to continue the payment in the
        // WebView; no dialog is shown and the activity stays open.
        if (reply == 0) {
            webView.postUrl(response.getUrl(), response.getPostData().getBytes());
        } else {
            String t = "Error";
            String m = "Algo ha fallado con la plataforma de pagos, contacta con tu centro";
            // Code 1 is a completed payment and -1 a failed one. Any other code, for example 2,
            // keeps the generic error text that asks the member to contact their centre.
            if (reply == 1) {
                t = "Pago realizado";
                m = "El pago se ha realizado correctamente";
            } else if (reply == -1) {
                t = "Pago err\u00f3neo";
                m = "No se ha podido realizar el pago";
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(t);
            alertDialogBuilder.setMessage(m);
            alertDialogBuilder.setNegativeButton(
                    "Aceptar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Whatever the outcome, closing the dialog ends the activity without
                            // setting a result.
                            finish();
                        }
                    }
            );

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpv);
        setupToolbar();


        webView = (WebView) findViewById(R.id.webView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.texto);

        // Scripts on the loaded pages may run, use DOM storage and open windows without a user
        // gesture; window requests reach onCreateWindow below.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // PaymentWebViewClient turns the OK and KO pages into the end of this activity.
        webView.setWebViewClient(new PaymentWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url,
                                            String message, JsResult result) {
                // No dialog is shown, so leaving the page is confirmed for the member.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url,
                                      String message, String defaultValue, JsPromptResult result) {
                // No prompt is shown, so it is answered as cancelled.
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning false leaves console messages to the WebView's default handling.
                return false;
            }
        });

        // The cache, including disk files, and the back history are cleared so each payment starts
        // without pages left from an earlier one.
        webView.clearCache(true);
        webView.clearHistory();


        // Personalización texto: se lee el parámetro tipoDePago que indica el tipo de acción a realizar
        Bundle b = getIntent().getExtras();
        // An absent key reads as 0, so a missing tipoDePago behaves as payment type 0 and a
        // missing pagoViene as a backend fetch.
        paymentType = b.getInt("tipoDePago");

        switch (paymentType) {
            case 0:
                statusText.setVisibility(View.INVISIBLE);
                break;
            // Types 1 and 5 hide the WebView and show a status text. Pages still load behind it,
            // and PaymentWebViewClient can still finish the activity.
            case 1:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText(getString(R.string.cargando));
                break;
            case 5:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText("Procesando...");
                break;
            default:
                break;
        }

        ServiceUrls urlProvider = new ServiceUrls(getApplicationContext());
        // A pagoViene of 0 fetches the payment data from the backend, and 1 takes it ready-made
        // from the TPVOperacion extra. Any other value leaves the screen idle.
        switch (b.getInt("pagoViene")) {
            case 0:
                String url = "";
                try {
                    // The query carries the logged-in person, the URL-encoded charge-note ids, the
                    // installation, a hash of the installation id from RequestSigner and the
                    // payment type.
                    url = urlProvider.getPaymentUrl() + "?idPersona=" + AppSession.loggedUser.getId() + "&notasDeCargo=" + URLEncoder.encode(getIntent().getExtras().getString("IdsNotasDeCargo"), "utf-8") + "&idInstalacion=" + AppSession.installationId + "&secretKey=" + (new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this)).hashIdWithSecret(AppSession.installationId) + "&tipoDePago=" + Integer.toString(paymentType);
                } catch (Exception e) {
                    // If building the URL throws, url stays empty and the task is still started
                    // with it.
                    e.printStackTrace();
                }
                new PaymentRequestTask().execute(new String[]{url});
                break;
            case 1:
                switch (paymentType) {
                    case 0:
                        // The form goes straight out only when the TPV mode is -1 or lower and the
                        // demo string is empty. Otherwise the extra is read as a GatewayResponse;
                        // for example, mode 0 leads to handlePaymentResult.
                        if ((AppSession.config.getTpvMode() <= -1) && (getString(R.string.demo).isEmpty())) {
                            RedsysOperation transaction = b.getParcelable("TPVOperacion");
                            submitRedsysRequest(transaction);
                        } else {
                            GatewayResponse response = b.getParcelable("TPVOperacion");
                            handlePaymentResult(response);
                        }
                        break;
                    case 5:
                        if ((AppSession.config.getTpvMode() <= -1) && (getString(R.string.demo).isEmpty())) {
                            RedsysOperation transaction = b.getParcelable("TPVOperacion");
                            String location = "";
                            try {
                                // The merchant parameters are Base64-encoded JSON, and their
                                // DS_MERCHANT_URLOK entry gives the address that type 5 posts to
                                // in place of the fixed endpoint. If decoding or parsing throws,
                                // location keeps its initial value.
                                byte[] data = Base64.decode(transaction.merchantParameters, Base64.DEFAULT);
                                String decoded;
                                decoded = new String(data, "UTF-8");
                                JSONObject jObject = new JSONObject(decoded);
                                location = jObject.getString("DS_MERCHANT_URLOK");
                            } catch (Exception ignored) {
                            }
                            postPaymentForm(webView, location, transaction);
                        } else {
                            GatewayResponse response = b.getParcelable("TPVOperacion");
                            handlePaymentResult(response);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Fetches the payment data on a background thread and hands the body back on the UI thread.
     * Because it is built in onCreate, its constructor shows the progress bar on the UI thread
     * before execute runs.
     */
    class PaymentRequestTask extends AsyncTask<Object, Integer, Object> {
        protected String requestPaymentData(String... url) {
            return HttpClient2.get(url[0]);
        }

        protected void handleResponse(String response) {
            // The progress bar is hidden before any outcome is handled, so every path ends the
            // loading indicator.
            progressBar.setVisibility(View.INVISIBLE);
            if (response != null) {
                // A body that is literally the text null, in any letter case, counts as a server
                // problem rather than as data.
                if (response.equalsIgnoreCase("null")) {
                    Toast.makeText(TPVActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG).show();
                } else {

                    try {
                        // Only type 0 parses the body. The same mode and demo test as in onCreate
                        // picks between a RedsysOperation and a GatewayResponse built from the
                        // text.
                        switch (paymentType) {
                            case 0:
                                if ((AppSession.config.getTpvMode() <= -1) && (getString(R.string.demo).isEmpty())) {
                                    RedsysOperation transaction = new RedsysOperation(response);
                                    submitRedsysRequest(transaction);
                                } else {
                                    GatewayResponse resultado = new GatewayResponse(response);
                                    handlePaymentResult(resultado);
                                }
                                break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        // Any exception while parsing or submitting is reported as a gateway
                        // problem, and the activity stays open.
                        Toast.makeText(TPVActivity.this, R.string.ProblemaPasarelaPago, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // A null body from HttpClient2.get is reported as no connection to the centre.
                Toast.makeText(TPVActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
            }


        }

        public PaymentRequestTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] url) {
            // execute was given a String[], so the varargs array that arrives here is that array
            // and the cast holds.
            return requestPaymentData((String[]) url);
        }

        @Override
        protected void onPostExecute(final Object result) {
            handleResponse((String) result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class PaymentWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.contains("Movil/URL_OK.aspx")) {
                if (url.contains("Movil/URL_KO.aspx")) {

                }
            } else {
            }

            // Returning false lets the WebView load every URL itself; outcomes are read in
            // onPageFinished instead.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start shows the bar, and onPageFinished hides it again.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Matching uses the lower-cased URL, so /URL_OK.aspx and /url_ok.aspx both count. Only
            // the OK page sets RESULT_OK; a KO page finishes without a result, which the caller
            // receives as RESULT_CANCELED.
            if (url.toLowerCase().contains("/url_ok.aspx")) {
                Toast.makeText(TPVActivity.this, R.string.PagoRealizadoExito, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK, null);
                finish();
            } else if (url.toLowerCase().contains("/url_ko.aspx") || url.toLowerCase().contains("/urlko.aspx")) {
                Toast.makeText(TPVActivity.this, R.string.PagoNoRealizado, Toast.LENGTH_LONG).show();
                finish();
            } else if (url.toLowerCase().endsWith(".vendor.example/") || url.toLowerCase().endsWith(".vendor.example/default.aspx") || url.toLowerCase().contains("/url_landing.aspx") || url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx")) {
                finish();
            }
            // A URL containing noCargarPb, matched case-sensitively, leaves the progress bar
            // showing.
            if (url.indexOf("noCargarPb") == -1) {
                progressBar.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any reported load error closes the payment screen after a toast, without setting a
            // result.
            Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG)
                    .show();
            finish();

        }
    }
}
