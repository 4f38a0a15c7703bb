/*
 * Hosts the member portal in a WebView. The start address is built from intent extras and the
 * shared AppSession, then loaded directly or, for integration addresses, only after JwtLoginTask
 * has fetched a bearer token. PageWebViewClient takes over every navigation: exit addresses close
 * the activity, file links go to DownloadFileTask, and portal addresses are reloaded with the
 * token header or after a fresh login. The token field is shared by all of these.
 * FullscreenChromeClient handles fullscreen video and the file chooser, whose callback waits in a
 * field until onActivityResult answers it. JsBridge lets page script show toasts, store a logo and
 * reveal the WebView.
 */
package com.alralia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.psapp_ifitness.R;
import com.alralia.activity.InicialActivity.ProvisportGenericaActivity;
import com.alralia.gestores.RequestSigner;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 *
 * Clase correspondiente a la actividad con un Webview
 *
 */
public class WebViewActivity extends BaseToolbarActivity
{
    private WebView webView;
    public ProgressBar progressBar;
    private FullscreenChromeClient chromeClient;
    /**
     * Single-Uri chooser callback for platforms before Lollipop; onActivityResult answers it once
     * and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending Lollipop-and-later chooser callback; it must be answered exactly once and then set
     * to null, either in onActivityResult or when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * file: Uri of the photo target created for the camera, returned to the page when the camera
     * result carries no data Uri.
     */
    private String cameraImagePath;
    /**
     * JWT from JwtLoginTask. It is written on the task's background thread and read by the page
     * client, the download listener and the download task.
     */
    private String token;

    /**
     * Creates an empty file named img_<yyyyMMdd_HHmmss>_<random>.jpg in the shared Pictures folder
     * as the camera output target; createTempFile adds the random part, so two shots in the same
     * second do not collide.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,".jpg",storageDir);
    }

    /**
     * Answers the chooser started by onShowFileChooser with request code 1. On Lollipop and later
     * the pending filePathCallback is always answered once, with null on cancel or for another
     * request code, and then cleared so the next chooser starts clean.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Uri[] results = null;
            if(resultCode == Activity.RESULT_OK && requestCode == 1)
            {
                if(filePathCallback == null)
                {
                    return;
                }
                else
                {
                    // A camera capture writes to EXTRA_OUTPUT and often returns no data Uri, so
                    // the path saved when the chooser opened is used instead; a gallery or file
                    // pick returns its Uri in the data.
                    if (data == null || data.getData() == null)
                    {
                        if (cameraImagePath != null)
                        {
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    }
                    else
                    {
                        String dataString = data.getDataString();
                        if (dataString != null)
                        {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            if(filePathCallback != null)
            {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }
        else
        {
            // Older platforms use the single-Uri uploadMessage; a cancel or missing data answers
            // it with null.
            if(requestCode == 1)
            {
                if(null == uploadMessage)
                {
                    return;
                }
                else
                {
                    Uri result = data == null || resultCode != Activity.RESULT_OK? null : data.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first leaves fullscreen video, then walks the page history, and closes the activity
        // only when there is nothing to go back to; with no WebView the press does nothing.
        if(null != webView)
        {
            if(chromeClient.isInCustomView())
            {
                chromeClient.onHideCustomView();
            }
            else if(webView.canGoBack())
            {
                webView.goBack();
            }
            else
            {
                finish();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webkit);
        progressBar = (ProgressBar) findViewById(R.id.pb1);

        // tipoRedireccion picks the start address: 1 adds the notification from ir to the portal
        // login address, 2, 4 and 5 load ir unchanged, and -1 (no extra) or any other value loads
        // the plain portal login address.
        int tipoRedireccion = getIntent().getIntExtra("tipoRedireccion", -1);
        String ir = getIntent().getStringExtra("ir");

        boolean quitarMenu = getIntent().getBooleanExtra("quitarMenu", false);
        setMenuHidden(quitarMenu);

        String url;
        switch (tipoRedireccion)
        {
            case -1:
                // The installation id, email and password travel as query parameters; Uri.encode
                // keeps characters such as & or = inside them from splitting the query.
                url = "https://" + getString(R.string.url_base) + "?idInstalacion=" + AppSession.installationId + "&email=" + Uri.encode(AppSession.loggedUser.getEmail()) + "&contrasenia=" + Uri.encode(AppSession.password);
                break;
            case 1:
                url = "https://" + getString(R.string.url_base) + "?idInstalacion=" + AppSession.installationId + "&email=" + Uri.encode(AppSession.loggedUser.getEmail()) + "&contrasenia=" + Uri.encode(AppSession.password);
                url += "&notificacion=" + ir;
                break;
            case 2:
            case 4:
            case 5:
                url = ir;
                break;
            default:
                url = "https://" + getString(R.string.url_base) + "?idInstalacion=" + AppSession.installationId + "&email=" + Uri.encode(AppSession.loggedUser.getEmail()) + "&contrasenia=" + Uri.encode(AppSession.password);
                break;
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay on for the style script injected in onPageFinished and for JsBridge
        // calls to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setDomStorageEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        webView.setWebViewClient(new PageWebViewClient());

        // Downloads started by the page: portal file links are fetched in-app with the current
        // token and the WebView's cookies for that address, anything else is handed to whatever
        // app can view the address.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,long contentLength)
            {
                try {
                    if(url.toLowerCase().contains("portal.example/micuenta/getarchivo"))
                    {
                        String cookies = CookieManager.getInstance().getCookie(url);
                        new DownloadFileTask(getApplicationContext(), token, cookies).execute(new String[]{url});
                    }
                    else
                    {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browser);
                    }
                }
                catch(Exception ex)
                {
                    Toast.makeText(getApplicationContext(), "Ha ocurrido un error", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Kept in a field so onBackPressed can ask whether a fullscreen view is showing.
        chromeClient = new FullscreenChromeClient();

        webView.setWebChromeClient(chromeClient);
        // Addresses with integration=true need a bearer token before the first load, so
        // JwtLoginTask's onPostExecute loads the page while the progress bar shows; onPageFinished
        // hides it again.
        if(url.toLowerCase().contains("integration=true")){
            progressBar.setVisibility(View.VISIBLE);
            new JwtLoginTask().execute(url);
        }
        else
            webView.loadUrl(url);

    }

    /**
     * Home closes this screen; desconectar opens the start activity and closes this one; other
     * items go to the toolbar base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bRes = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.desconectar:
                Intent i = new Intent(this, ProvisportGenericaActivity.class);
                startActivity(i);
                finish();
                break;

            default:
                bRes = super.onOptionsItemSelected(item);
                break;
        }

        return bRes;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the WebView history and state that onSaveInstanceState stored in the bundle.
        webView.restoreState(savedInstanceState);
    }

    /**
     * Whether the address is on the portal's own host (the host of url_base).
     */
    private boolean isPortalHost(String url)
    {
        // An address without a host, such as a relative one, counts as foreign; the comparison
        // ignores case and looks only at the host, never the path.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse("https://" + getString(R.string.url_base)).getHost());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // AppSession is initialised again on every resume, not only when the activity is created.
        AppSession.initialize(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Clase para nuestro WebViewClient
     */
    private class PageWebViewClient extends WebViewClient
    {
        /**
         * Pages of the virtual office, public pages and the password-reminder page get the style
         * sheet appended after loading; the progress bar is hidden after every page.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            if(url.toLowerCase().contains(".portal.example/oficinavirtual/") || url.toLowerCase().contains(".portal.example/public/") || url.toLowerCase().contains("?recordarcontrasenia=1"))
            {
                try {
                    // injected CSS hides the page header and footer
                    InputStream inputStream;
                    // StandardCharsets exists only from KitKat, so older devices fall back to the
                    // platform default charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        inputStream = new ByteArrayInputStream(" #footer {display: none;}  body.sticky-menu-active #header {position: relative !important; display: none !important;}  #header {display: none;} #idiomas { display: none; }  .sticky-menu-active { padding-top: 0px !important; } ".getBytes(StandardCharsets.UTF_8.name()));
                    } else {
                        inputStream = new ByteArrayInputStream(" #footer {display: none;}  body.sticky-menu-active #header {position: relative !important; display: none !important;}  #header {display: none;} #idiomas { display: none; }  .sticky-menu-active { padding-top: 0px !important; } ".getBytes());
                    }

                    // available() on a ByteArrayInputStream is the whole remaining length, so the
                    // single read copies all the CSS bytes.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    // The CSS travels as Base64 and is decoded with atob in the page, so quotes or
                    // other characters in it cannot break the single-quoted script literal; the
                    // function appends a new style element to head.
                    String js = "javascript:" + "(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var style = document.createElement('style');" + "style.type = 'text/css';" + "style.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" + "parent.appendChild(style)" + "})()";
                    if (token != null && !token.isEmpty()) {
                        HashMap<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Authorization", "Bearer " + token);
                        view.loadUrl(js, extraHeaders);
                    } else {
                        view.loadUrl(js);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Any load error shows a toast and closes the activity.
         */
        public void onReceivedError(WebView webView, int codigo, String descripcion, String urlError)
        {
            Toast.makeText(getApplicationContext(), R.string.ErrorAlCargarPagina, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Always returns true, so the WebView never follows a link by itself; every address that
         * should be shown is loaded here explicitly, with a token header when it belongs to the
         * portal.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Portal root, default, landing, start, login and home addresses close the activity
            // instead of being shown.
            if(url.toLowerCase().endsWith(".portal.example") || url.toLowerCase().contains(".portal.example/default.aspx") || url.toLowerCase().contains("/url_landing.aspx") || url.toLowerCase().contains("oficinavirtual/public/inicio.aspx") || url.toLowerCase().contains("portal.example/public/inicio.aspx") || url.toLowerCase().contains("portal.example/login") || url.toLowerCase().contains("portal.example/home/index"))
            {
                finish();
            }
            else if(url.toLowerCase().contains("portal.example/micuenta/getarchivo"))
            {
                // Permissions are only requested here; the download below starts at once without
                // waiting for the answer, and its file goes to the app's private storage.
                String[] permisos = new String[2];
                permisos[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                permisos[1] = Manifest.permission.READ_EXTERNAL_STORAGE;

                // When neither storage write nor camera is granted, storage read and write are
                // requested; when the camera is granted but write is not, the same pair is
                // requested.
                if ((ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
                {
                    ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
                }
                else if(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    permisos = new String[2];
                    permisos[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    permisos[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                    ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
                }

                String cookies = CookieManager.getInstance().getCookie(url);
                new DownloadFileTask(getApplicationContext(), token, cookies).execute(new String[]{url});
            }else{
                // The bridge is registered as window.Android on each such navigation; page script
                // can reach it from the next page that loads.
                JsBridge jsBridge = new JsBridge(WebViewActivity.this);
                webView.addJavascriptInterface(jsBridge, "Android");
                // For portal addresses with a logged-in user, a known token is sent as a Bearer
                // header; without one, JwtLoginTask logs in first and then loads the address
                // itself.
                if(url.contains("portal.example") && isPortalHost(url) && AppSession.loggedUser != null) {
                    if (token != null && !token.isEmpty() && url.contains("portal.example")) {
                        HashMap<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Authorization", "Bearer " + token);
                        view.loadUrl(url, extraHeaders);
                    } else {
                        new JwtLoginTask().execute(url);
                    }
                } else {
                    view.loadUrl(url);
                }
            }

            return true;
        }
    }

    /**
     * Methods exposed to page script as window.Android; the WebView calls them on a background
     * thread, not the UI thread.
     */
    public class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Stores the Base64 logo sent by the page under LOGO64, writing only when it differs from
         * the stored value; commit writes synchronously on the bridge thread.
         */
        @JavascriptInterface
        public void recuperaLogo(String logo64) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
            if (!pref.getString("LOGO64", "").equals(logo64)){
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("LOGO64", logo64);
                edit.commit();
            }
        }

        @JavascriptInterface
        public void setVisible() {
            // Views may only be changed on the UI thread, so the visibility change is posted
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Handles fullscreen video by laying the player view over the whole window, and the page's
     * file inputs by opening a chooser whose answer arrives in onActivityResult.
     */
    private class FullscreenChromeClient extends WebChromeClient
    {

        private View customView;
        private int originalOrientation;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private int originalUiVisibility;
        /**
         * True between onShowCustomView and onHideCustomView; onBackPressed reads it to decide
         * whether back should leave fullscreen.
         */
        private boolean inCustomView = false;

        public boolean isInCustomView()
        {
            return inCustomView;
        }

        FullscreenChromeClient()
        {

        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // With no fullscreen view this returns null, leaving the WebView's default poster;
            // during fullscreen it returns a bundled drawable.
            if(customView == null)
            {
                return null;
            }
            else
            {
                return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.abc_tab_indicator_mtrl_alpha);
            }
        }

        /**
         * Undoes onShowCustomView: removes the player view, restores the saved system UI flags and
         * orientation, then tells the WebView through the saved callback that fullscreen has
         * ended. It relies on the callback stored by onShowCustomView.
         */
        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(originalUiVisibility);
            setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            inCustomView = false;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second show request while a view is already up only closes the current one; the
            // new view is not shown.
            if(customView != null)
            {
                onHideCustomView();
            }
            else
            {
                customView = view;
                // The current system UI flags and orientation are saved so onHideCustomView can
                // put them back.
                originalUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                originalOrientation = getRequestedOrientation();
                customViewCallback = callback;

                ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // Immersive flags hide the status and navigation bars and lay the content under
                // them, so the video fills the screen.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                inCustomView = true;
            }

        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // The permissions asked depend on what is missing: all three when neither write nor
            // camera is granted, read and write when only write is missing, camera alone when only
            // the camera is missing. The request is asynchronous and the chooser opens regardless.
            String[] permisos = new String[3];

            permisos[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permisos[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
            permisos[2] = Manifest.permission.CAMERA;

            if ((ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
            {
                ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
            }
            else if(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permisos = new String[2];
                permisos[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                permisos[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
            }
            else if(ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                permisos = new String[1];
                permisos[0] = Manifest.permission.CAMERA;
                ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
            }

            // Every callback the WebView hands over must be answered, so an earlier pending one is
            // closed with null before the new one is kept for onActivityResult.
            if (WebViewActivity.this.filePathCallback != null)
            {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
            }
            WebViewActivity.this.filePathCallback = filePathCallback;

            // The camera is offered only when some app can take pictures and its output file could
            // be created; cameraImagePath then holds the file: Uri that onActivityResult returns
            // when the camera gives no data.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Log.e("WEBVIEW", "Image file creation failed", ex);
                }
                if (photoFile != null) {
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra("PhotoPath", cameraImagePath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            // The main choice opens any openable content of any type; the camera intent, when
            // present, is added as an extra option in the same chooser.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // Request code 1 is what onActivityResult checks before answering filePathCallback.
            WebViewActivity.this.startActivityForResult(chooserIntent, 1);

            return true;
        }
    }

    /**
     * Fetches one file in the background and afterwards, on the UI thread, opens it through a
     * chooser of viewer apps.
     */
    private class DownloadFileTask extends AsyncTask {

        private Context context;
        private String token;
        private String cookie;

        DownloadFileTask(Context context, String token, String cookie){
            this.context = context;
            this.token = token;
            this.cookie = cookie;
        }

        /**
         * Returns the stored file's absolute path, an empty string when a 200 response has no
         * body, or null for any other status or an error.
         */
        protected String downloadFile(String... url) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url[0]);
            // the member's token and the portal's session go only to the portal's own host
            if (isPortalHost(url[0])) {
                httpGet.addHeader("Authorization", "Bearer " + token);
                httpGet.addHeader("cookie", cookie);
            }
            // The name is everything after filename= in the lower-cased address, so it is always
            // lower case; for getarchivo?filename=Report.PDF it is report.pdf. Without filename=,
            // indexOf gives -1 and the name starts at index 8 of the address.
            String fileName = url[0].toLowerCase().substring(url[0].toLowerCase().indexOf("filename=") + 9);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // The path is built only to be returned; openFileOutput with the same name
                    // writes to that same files-directory location.
                    File fileOutPut = new File(WebViewActivity.this.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + fileName);
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        return "";
                    }

                    // The whole body is buffered in memory before writing; MODE_PRIVATE replaces
                    // any earlier file of the same name.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    entity.writeTo(outputStream);
                    FileOutputStream fileOutputStream = WebViewActivity.this.getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);
                    outputStream.writeTo(fileOutputStream);

                    outputStream.close();
                    fileOutputStream.close();

                    return fileOutPut.getAbsolutePath();
                }

            } catch (Exception ex) {
                // the task's own thread has no looper to show a toast on
                WebViewActivity.this.runOnUiThread(() -> Toast.makeText(this.context, "Ha ocurrido un error, intentalo más tarde", Toast.LENGTH_SHORT).show());
            }
            return null;
        }

        /**
         * A null or empty result only shows a toast; otherwise the file is exposed through the
         * app's FileProvider and the user picks a viewer.
         */
        protected void openFile(String fileName){
            try {
                if (fileName == null || fileName.isEmpty()) {
                    Toast.makeText(this.context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(fileName);

                // The authority is the package name plus .provider; if no matching provider path
                // covers the file, getUriForFile throws and the outer catch shows the error toast.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, AppUtils.getMimeType(uri, WebViewActivity.this.getApplicationContext()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // NEW_TASK is required because context is the application context, not an
                // activity; the read grant lets the chosen app open the content Uri.
                Intent chooser = Intent.createChooser(intent, "Abrir con ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer este tipo de archivo", Toast.LENGTH_SHORT).show();
                }
            }
            catch(Exception ex){
                Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives the String[] itself as its varargs array, so the cast back to
            // String[] holds.
            return downloadFile((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openFile((String) result);
        }
    }

    /**
     * Logs the member in to the API to get a JWT, then loads the given address with it as a Bearer
     * header; the token is also kept in the activity's token field for later portal navigations.
     */
    public class JwtLoginTask extends AsyncTask<String,String,String[]> {

        final RequestSigner tokenManager = new RequestSigner(RequestSigner.SigningType.JWT, getApplicationContext());

        /**
         * Returns {address, token}. The token slot stays null when the request fails or throws; an
         * empty body reuses the earlier token, or gives NO TOKEN when there is none.
         */
        protected String[] requestToken(String...args) {
            String[] resultado = new String[2];
            resultado[0] = args[0];
            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://" + getString(R.string.url_apibase) + "/api/login/");

                // The timestamp is UTC with second precision and no zone suffix; the same instant
                // is formatted again for the Timestamp header, so it matches the signed string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date currentTime = new Date();
                String timestamp = sdf.format(currentTime);

                // The signed string is POST, the timestamp and the path joined without separators,
                // passed to hmacSha256 with the API secret; the header joins installation id, app
                // key and that result with colons.
                String authentication = AppSession.installationId + ":" + getString(R.string.APP_KEY_PROVIS) + ":" + tokenManager.hmacSha256(AppSession.config.getApiSecret(), "POST" + timestamp + "/api/login/");

                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpPost.addHeader("Timestamp", sdf.format(currentTime));
                httpPost.addHeader("Authentication", authentication);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>(3);
                // The account sent is the NIF when non-empty, else the nick when non-empty, else
                // the login; an empty NIF and the nick abc send abc.
                String cuenta = "";
                if(AppSession.loggedUser.getNif() != null && AppSession.loggedUser.getNif().length() > 0)
                    cuenta = AppSession.loggedUser.getNif();
                else if(AppSession.loggedUser.getNick() != null && AppSession.loggedUser.getNick().length() > 0)
                    cuenta = AppSession.loggedUser.getNick();
                else
                    cuenta = AppSession.loggedUser.getLogin();

                // The installation id comes from the config when positive, else from AppSession,
                // else from the user; if none is positive an empty string is sent.
                String instalacion = "";
                if(AppSession.config.getInstallationId() > 0)
                {
                    instalacion = String.valueOf(AppSession.config.getInstallationId());
                }
                else
                {
                    if(AppSession.installationId > 0)
                        instalacion = String.valueOf(AppSession.installationId);
                    else if(AppSession.loggedUser.installationId > 0)
                        instalacion = String.valueOf(AppSession.loggedUser.installationId);
                }

                nvps.add(new BasicNameValuePair("idInstallation", instalacion));
                nvps.add(new BasicNameValuePair("NifNickEmail", cuenta));
                nvps.add(new BasicNameValuePair("password", AppSession.password));
                httpPost.setEntity(new UrlEncodedFormEntity(nvps));

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();

                if(entity != null && response.getStatusLine().getStatusCode() == 200)
                {
                    // Quotes are stripped from the body, so a JSON string response becomes the
                    // bare token.
                    resultado[1] = EntityUtils.toString(entity).replace("\"", "");
                    if(!TextUtils.isEmpty(resultado[1]))
                    {
                        // Written on the background thread; the page client and downloads read it
                        // later on the UI thread.
                        token = resultado[1];
                    }
                    else{
                        if(!TextUtils.isEmpty(token))
                            resultado[1] = token;
                        else
                            resultado[1] = "NO TOKEN";
                    }
                }
                else
                {
                    Log.w("NO JWT", response.getStatusLine().toString());
                }
            }
            catch(Exception ex)
            {
                Log.w("JWT", ex.toString() + ex.getMessage());
            }
            return resultado;
        }

        /**
         * Runs on the UI thread through onPostExecute, so it may touch webView and finish the
         * activity directly.
         */
        protected void loadWithToken(String[] args)
        {
            // no token at all when the login request failed
            if(args[1] == null || args[1].equals("NO TOKEN"))
            {
                Toast toast = Toast.makeText(WebViewActivity.this, "No ha sido posible conectar con el centro, inténtalo de nuevo en unos segundos", Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }
            try {
                HashMap<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Authorization", "Bearer " + args[1]);
                webView.loadUrl(args[0], extraHeaders);
            }
            catch (Exception ex)
            {
                Log.w("JWT", ex.toString() + ex.getMessage());
            }
        }

        @Override
        protected String[] doInBackground(String... params) {
            // The network call stays off the UI thread; onPostExecute then passes the pair to
            // loadWithToken.
            return requestToken(params);
        }

        @Override
        protected void onPostExecute(String[] result) {
            loadWithToken(result);
        }
    }

}
