/*
 * Holds the app's process-wide session state in static fields and mirrors part of it to the
 * private "AppPrefs" SharedPreferences file. initialize must run first: it stores the context that
 * every save method and the toasts rely on, fills fields from preferences or resources and builds
 * the AppConfig. loadChains starts ChainListTask, which later writes chains, and login builds its
 * request from config and installationId and on success stores the user and password. ThemeColors
 * maps screen roles onto colours from the current config.
 */
package com.alralia.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.network.http.HttpClient2;
import com.common.model.Person;
import com.psapp_ifitness.R;
import com.alralia.gestores.RequestSigner;
import com.alralia.model.AppConfig;
import com.alralia.model.Account;
import com.alralia.model.LoginResponse;
import com.alralia.model.NamedValue;
import com.alralia.model.filter.FilterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSession {
	public static Person loggedUser = null;
	public static String configVersion = "0";
	public static NamedValue registrationUrls;
	public static String installationName = null;
	/**
	 * -1 means no installation is set; initialize reads the stored id only while the field still
	 * holds -1.
	 */
	public static int installationId = -1;
	public static String password = null;
	/**
	 * Snapshot of installationId taken by initialize, kept even when installationId changes later.
	 */
	public static int savedInstallationId = 0;
	private static Context appContext;
	public static String baseUrl = null;
	public static AppConfig config;
	public static List<FilterItem> chains;
	/**
	 * Set by loadChains; login adds the chain id to its request only while this is true.
	 */
	public static boolean passportMode = false;
	public static int pendingRequests = 0;
	public static List<Account> schedules;
	public static int chainCode = -1;
	
	/**
	 * Each save method updates the static field and writes it with commit, which writes
	 * synchronously; appContext must already be set by initialize.
	 */
	public static void saveChainCode(int chainCode) {
		AppSession.chainCode = chainCode;
		SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
		editor.putInt("CodigoCadena", AppSession.chainCode);
		editor.commit();
	}
	
	public static void saveInstallationName(String installationName) {
		AppSession.installationName = installationName;
		SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("NombreInstalacion", AppSession.installationName);
		editor.commit();
	}
	
	public static void saveInstallationId(int installationId) {
		AppSession.installationId = installationId;
		SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
		editor.putInt("IDInstalacion", AppSession.installationId);
		editor.commit();
	}
	
	public static List<String> getChainNames() {
		
		// Stays null when there are no chains, so callers receive null rather than an empty list.
		List<String> result = null;
		if (chains.size() > 0) {
			result = new ArrayList<String>();
			for (FilterItem f : chains) {
				String name = f.getName();
				// Keeps only the text before the first comma, so "Madrid, Centro" becomes
				// "Madrid", and adds each such name once.
				if (f.getName().contains(",")) {
					name = f.getName().substring(0, f.getName().indexOf(','));
				}
				if (!result.contains(name)) {
					result.add(name);
				}
			}
			
			// Sorts with accents removed and case ignored, so accented names sit next to their
			// plain forms.
			Collections.sort(result, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					return AppUtils.removeAccents(lhs).compareToIgnoreCase(AppUtils.removeAccents(rhs));
				}
			});
		}
		return result;
	}
	
	/**
	 * The version is stored beside the JSON so initialize can restore configVersion without
	 * parsing the config.
	 */
	public static void saveConfig(AppConfig config) {
		SharedPreferences.Editor editor = appContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit();
		editor.putString("DatosConfiguracion", config.toJson());
		editor.putString("VersionConfiguracion", config.getVersionConfig());
		editor.commit();
		
		AppSession.configVersion = config.getVersionConfig();
		AppSession.config = config;
	}
	
	public static void initialize(Context context) {

		SharedPreferences prefs =
				context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		
		// Only the first context passed in is kept; later calls reuse it for resources and toasts.
		if (AppSession.appContext == null) {
			AppSession.appContext = context;
		}
		
		if (AppSession.baseUrl == null) {
			AppSession.baseUrl = AppSession.appContext.getResources().getString(R.string.url_base);
		}
		
		// Stored values are read only while the static field still holds its default, so values
		// set earlier in the process are kept.
		if (prefs.contains("NombreInstalacion") && AppSession.installationName == null) {
			AppSession.installationName = prefs.getString("NombreInstalacion", "");
		}
		
		if (prefs.contains("IDInstalacion") && AppSession.installationId == -1) {
			AppSession.installationId = prefs.getInt("IDInstalacion", -1);
		}
		AppSession.savedInstallationId = AppSession.installationId;
		
		if (prefs.contains("VersionConfiguracion") && AppSession.configVersion == "0") {
			AppSession.configVersion = prefs.getString("VersionConfiguracion", "0");
		}
		
		AppConfig config = new AppConfig();
		
		// A stored config that fails to parse leaves config as it was and resets configVersion to
		// "0"; with nothing stored, the config is built from string resources.
		if (prefs.contains("DatosConfiguracion")) {
			try {
				config.loadFromJson(new JSONObject(prefs.getString("DatosConfiguracion", "")));
				AppSession.config = config;
			} catch (Exception e) {
				AppSession.configVersion = "0";
				e.printStackTrace();
			}
		} else {
			
			config.setApiUrl(AppSession.appContext.getString(R.string.url_api));
			config.setInstallationId(Integer.parseInt(AppSession.appContext.getString(R.string.EsAppIndependiente)));
			config.setChainId(Integer.parseInt(AppSession.appContext.getString(R.string.EsAppIndependienteCadena)));
			AppSession.config = config;
		}
		
		if (AppSession.appContext.getResources().getBoolean(R.bool.EsPasaporte)) {
			loadChains(true, AppSession.appContext);
		}
	}
	
	public static void loadRegistrationUrls(String resultData)
	{
		if (resultData != null) {
			NamedValue urls;
			try {
				JSONObject jObject = new JSONObject(resultData);
				urls = new NamedValue();
				
				// The sign-up URL goes into name and the password reminder URL into value; a parse
				// error leaves an empty NamedValue.
				urls.name = jObject.getString("URL_DarDeAlta");
				urls.value = jObject.getString("URL_RecordarCotnraseña");
				registrationUrls = urls;
			} catch (JSONException e) {
				registrationUrls = new NamedValue();
			}
		} else {
			Toast.makeText(AppSession.appContext, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void loadChains(boolean enablePassportMode, Context context) {
		AppSession.passportMode = enablePassportMode;
		
		// Returns at once, and chains keeps its old value until ChainListTask finishes; without
		// passport mode chains becomes empty, which getChainNames answers with null.
		if (enablePassportMode) {
			ChainListTask task;
			try {
				String url = "https://" + context.getString(R.string.url_apibase) + "/api/installations/bychain" 
						+ "?chainid=" + AppSession.config.getChainId();
				task = new ChainListTask();
				
				task.execute(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			AppSession.chains = new ArrayList<FilterItem>();
		}
	}
	
	public static boolean login(final Context context, String password) {
		return login(context, password, false);
	}
	
	public static boolean login(final Context context, String password, boolean silent)
	{
		final boolean[] result = new boolean[1];
		result[0] = false;
		
		final SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		
		class LoginTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				return fetch(params);
			}
			
			protected String fetch(String... params) {
				String url = null;
				
				if (AppSession.config == null) {
					// Without a config no URL can be built, so "no" is returned, which the caller
					// treats as a plain refusal.
					return "no";
				}
				
				url = "https://" + AppSession.config.getApiUrl() + context.getString(R.string.ruta_generica) 
						+ "login/GetPersonaXEmailPassword?idInstalacion=" + AppSession.installationId 
						+ "&email=" + Uri.encode(prefs.getString("UsuarioRecordado", "")) + "&password=" + Uri.encode(password)
						+ "&secretKey=" + new RequestSigner(RequestSigner.SigningType.EspecificaCentro, context).hashIdWithSecret(AppSession.installationId);
				
				// The chain id is added only when the session and the config both report passport
				// and chain mode and the id is positive.
				if (AppSession.passportMode && AppSession.config.isPassport() && AppSession.config.isChain() && AppSession.config.getChainId() > 0) {
					url = url + "&idCadena=" + AppSession.config.getChainId();
				}
				
				return HttpClient2.get(url);
			}
			
			protected void onResult(String resultData) {
				
			}
			
			@Override
			protected void onPostExecute(String resultData) {
				onResult(resultData);
			}
		};
		
		final LoginTask task = new LoginTask();
	    
		try {
	
		    AsyncTask<String, Void, String> resultFetchTask = task.execute();
		    
		    // Waits for the request to finish
		    String resultFetch = resultFetchTask.get();
		    
	    	// A null body means no connection, the text "null" a server problem, "no" or "ko" a
	    	// quiet refusal, and anything else is parsed as a LoginResponse; toasts are skipped
	    	// when silent is true.
	    	if (resultFetch != null) {
	    		if (resultFetch.equalsIgnoreCase("null")) {
	    			result[0] = false;
	    			if (!silent) {
	    				Toast.makeText(context, R.string.problemasTecnicos, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		else if (resultFetch.equalsIgnoreCase("no") || resultFetch.equalsIgnoreCase("ko")) {
	    			result[0] = false;
	    		} else {
	    			LoginResponse login = new LoginResponse(resultFetch);
	    			
	    			if (login.loginAllowed) {
	    				if (login.person != null) {
	    					
							saveInstallationId(AppSession.installationId);
							AppSession.loggedUser = login.person;
							AppSession.password = password;
							result[0] = true;
						}
	    			} else {
	    				// A refused login clears the remembered password before showing the
	    				// server's message.
	    				SharedPreferences.Editor editor = prefs.edit();
        				editor.putString("PassRecordado", "");
        				editor.apply();
        				
        				result[0] = false;
        				if (!silent) {
        					Toast.makeText(context, login.message, Toast.LENGTH_LONG).show();
        				}
	    			}
	    			
	    			return result[0];
	    		}
	    	} else {
	    		result[0] = false;
	    		if (!silent) {
					Toast.makeText(context, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
				}
	    	}
	    } catch (Exception ex) {
	    	// Any exception, including an interrupted wait or a parse error, yields false without
	    	// a toast.
	    	result[0] = false;
	    }
		return result[0];
	}
	
	/**
	 * Colours of the shared screens, taken from the centre's configuration.
	 */
	public static class ThemeColors {
		
		public static int getTitleColor() {
			return AppSession.config.getColorAccent();
		}
		
		public static int getTextColor() {
			return AppSession.config.getTextColor();
		}
		
		public static int getHighlightColor() {
			return AppSession.config.getColorAccent();
		}
		
		public static int getButtonBackgroundColor() {
			return AppSession.config.getColorNavigation();
		}
		
		public static int getButtonTextColor() {
			return AppSession.config.getColorNavigationText();
		}
	}
}
