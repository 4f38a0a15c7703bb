/*
 * Shows the seat grid of one group class so the user can pick a free seat and hand it back to the
 * calling screen. onCreate reads the zone, class and optional installation ids from the launching
 * intent, builds a signed GET URL and starts LoadPlazasTask. That task fetches the JSON off the UI
 * thread, then lays the seats into a row-major list shown by a RecyclerView with one grid column
 * per seat column. A tap on a free seat ends the activity with result code 2, and a tap on a
 * reserved one only shows a snackbar.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.core.model.Plaza;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;
import com.alralia.adapters.PlazasAdapter;
import com.alralia.gestores.RequestSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasPlazasActivity extends BaseToolbarActivity {    

	/**
	 * Row-major list with one entry per grid cell, rebuilt on each response.
	 */
	List<Plaza> plazas;
	Context context;
	RecyclerView recyclerView;
	PlazasAdapter adapter;
	ProgressBar progressBar;
    
    public void showSnackbar(String texto){
		
		// The span covers the whole text so the full message is drawn white; the snackbar is
		// anchored to the snackbar view, which must exist in this layout.
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this,R.color.white));	
		SpannableStringBuilder snackbarText = new SpannableStringBuilder(texto);
		snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		View view = findViewById(R.id.snackbar);
		android.support.design.widget.Snackbar snack;
		snack = Snackbar.make(view, snackbarText,Snackbar.LENGTH_LONG);
		snack.show();
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_actividades_colectivas_plazas);
		setupToolbar();
		setTitle(AppSession.config.getAppName());
		
		context = this;
		progressBar = (ProgressBar)findViewById(R.id.pb1);
		recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
		    	
		findViewById(R.id.rel_plaz).setBackground(AppUtils.loadDrawable(7,getResources(),getApplicationContext()));
		findViewById(R.id.HsV).setBackground(AppUtils.loadDrawable(8,getResources(),getApplicationContext()));
		
		RequestSigner signer = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
		
		// getExtras() must be non-null here, so callers have to pass extras; a missing int key
		// reads as 0.
		int idZona = getIntent().getExtras().getInt("idZona");
		int idClaseColectiva = getIntent().getExtras().getInt("idClaseColectiva");
		int idInstalacion = AppSession.installationId;
		// Without an idInstalacion extra the session installation id is used, both through the
		// default argument and through the value set just above if the read throws.
		try{
			idInstalacion = getIntent().getExtras().getInt("idInstalacion", AppSession.installationId);
		}
		catch(Exception e){
			
		}
		
		String url = null;
		
		try {
			// The secretKey is derived from the installation id that is actually sent, and the
			// app's versionName is appended to the query.
			url="https://"+AppSession.config.getApiUrl()+getString(R.string.ruta_generica)+"ActividadesColectivas/GetPlazasClaseColectiva?idZona="+idZona+"&idClaseColectiva="+idClaseColectiva+"&idInstalacion="+idInstalacion+"&secretKey="+signer.hashIdWithSecret(idInstalacion)+"&version="+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		new LoadPlazasTask().execute(url);		
		
	}
	
	class LoadPlazasTask extends AsyncTask<String, Integer, String> {

		/**
		 * Runs on the thread that creates the task, before execute, so the spinner shows as soon
		 * as the load starts; showResult hides it on every outcome.
		 */
		public LoadPlazasTask(){
			progressBar.setVisibility(View.VISIBLE);
		}
		
	    protected String doInBackground(String... urls) {
	    	return fetch(urls);
	    }
	    
	    protected String fetch(String... urls) {
	    	return HttpClient2.get(urls[0]);
	    }
	     
	    protected void onPostExecute(String result) {
	        showResult(result);
	    }
	    
	    protected void showResult(String result){
	    	
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	// A null body means no connection, while the literal text null, in any case, is
	    	// treated as a server-side problem.
	    	if (result != null){
	    		if (result.equalsIgnoreCase("null")){
	    			
	    			Toast.makeText(ActividadesColectivasPlazasActivity.this, getString(R.string.problemaRespuestaServidor), Toast.LENGTH_LONG).show();
	    		}
	    		else{
	    			
	    			try {
	    				
	    				JSONObject json = new JSONObject(result);
	    				int filas = json.getInt("filas");
		    			int columnas = json.getInt("columnas");
		    			
		    			JSONArray plazasJson = json.getJSONArray("listaPlazas");	    			
		    			plazas = new ArrayList<>();
		    			
		    			// Every cell first gets an empty Plaza, so the list has exactly
		    			// filas*columnas entries and cells with no seat in listaPlazas stay as
		    			// blank placeholders.
		    			for(int i = 0; i < filas; i++){
		    				
		    				for(int j = 0; j < columnas; j++){
		    					
		    					Plaza plaza = new Plaza();
		    					plazas.add(plaza);
		    				}
		    			}
		            		    			
		    			for(int i = 0; i < plazasJson.length(); i++){
		    				
		    				JSONObject entry = plazasJson.getJSONObject(i);
		    				Plaza plaza= new Plaza(entry);
		    				
		    				// posición de la plaza dentro de la rejilla
		    				int pos = (plaza.getFila()*columnas)+plaza.getColumna();
		    				// With 3 rows and 4 columns, a seat at fila 1, columna 2 gives pos
		    				// 1*4+2 = 6 and replaces the seventh placeholder; a pos outside 0..11
		    				// throws, and the catch below turns that into the load-error toast.
		    				plazas.remove(pos);
		    				plazas.add(pos,plaza);
		    			}	    			
		    			
		    			// The span count equals columnas, so the row-major list wraps into rows
		    			// exactly as indexed above.
		    			GridLayoutManager layoutManager = new GridLayoutManager(ActividadesColectivasPlazasActivity.this, columnas);
		    			
		    			adapter = new PlazasAdapter(context, plazas);				
		    			adapter.setOnPlazaClickListener(new PlazasAdapter.OnPlazaClickListener() {
		    				
		    				@Override
		    				public void onPlazaClick(Plaza plaza) {
		    					
		    					// The caller receives result code 2 with idPlaza and nombrePlaza;
		    					// finish right after setResult delivers it.
		    					if(!plaza.isReservada()){
		    						
		    						Intent i = new Intent();
		    						i.putExtra("idPlaza", plaza.getId());
		    						i.putExtra("nombrePlaza",plaza.getNombre());
		    						setResult(2, i);
		    						finish();
		    					}
		    					else{
		    						
		    						showSnackbar(getString(R.string.PlazaYaReservada));
		    					}
		    				}
		    			});
		    			
		    			recyclerView.setLayoutManager(layoutManager);
		    			recyclerView.setHasFixedSize(false);
		    			recyclerView.setAdapter(adapter);
	    			
	    			} catch (Exception e) {
	    				
	    				// Any JSON or index error, including missing filas, columnas or
	    				// listaPlazas keys, ends here and no adapter is set.
	    				Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.ProblemaAlRecuperarPlazasClases, Toast.LENGTH_LONG).show();
					}	    			
	    		}
	    	}	    		
	    	else{
				
				Toast.makeText(ActividadesColectivasPlazasActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG).show();
			}
	    }
	}
}
