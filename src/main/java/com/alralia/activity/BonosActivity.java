/*
 * Lists the logged-in user's vouchers and lets them buy new ones from a panel. onCreate loads
 * owned vouchers, and the buy button (comprarBonos) loads the purchasable list, whose response
 * also sets the permitir flags, the credit balance and the server message that decide what the
 * panel and the payment dialog offer. Picking a voucher goes through onBonoSelected and
 * iniciarCompra to ComprarBonoTask, which POSTs the purchase and then either opens TPVActivity or
 * shows the server's verdict. The flags comprarSolicitado, comprarCargado and dialogVisible carry
 * state between these steps, onBackPressed and onActivityResult.
 */
package com.alralia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.core.model.tpv.RedsysOperation;
import com.network.http.HttpClient2;
import com.psapp_ifitness.R;
import com.alralia.adapters.BonosAdapter;
import com.alralia.adapters.BonosComprarAdapter;
import com.alralia.menu.BaseToolbarActivity;
import com.alralia.model.Bono;
import com.alralia.model.BonoImporte;
import com.alralia.model.GatewayResponse;
import com.alralia.model.ServiceUrls;
import com.alralia.session.AppSession;
import com.alralia.session.AppUtils;
import com.alralia.gestores.RequestSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonosActivity extends BaseToolbarActivity implements BonosComprarAdapter.OnBonoClickListener {
	
	/**
	 * Set only from the PermitirComprar key of the purchasable-list response; it is false until
	 * that response arrives, so the panel cannot open before the first load.
	 */
	public boolean permitirComprar;
	
	public boolean permitirPagarPaypal;
	public boolean permitirPagarTPV;
	public boolean permitirPagarCredito;
	public boolean permitirPagosPendientes;
	/**
	 * Server text shown when buying is allowed but the list is empty; it keeps its previous value
	 * if a later response omits Mensaje.
	 */
	public String mensaje;
		
	public int umbralBajo = 25;
	public int umbralMedio = 55;
	public int umbralAlto = 75;
	
	/**
	 * Cleared when any task starts fetching and set true only after owned vouchers parse without
	 * error.
	 */
	public boolean bonosCargados = false;
	/**
	 * comprarCargado turns true after the first purchasable list parses fully; comprarSolicitado
	 * marks a requested load and, once it ends, mirrors comprarCargado so a failed load can be
	 * retried.
	 */
	public boolean comprarCargado = false;	
	public boolean comprarSolicitado = false;
	public boolean volviendoTpv = false;
	public boolean dialogVisible = false;
	
	/**
	 * Payment code of the current purchase, following the table in iniciarCompra; -1 when the
	 * chosen label matches no check. ComprarBonoTask reads it after the POST to choose its next
	 * step.
	 */
	int formaPago;
	
	public Context context;
	RecyclerView bonosList;
	RecyclerView comprarList;
	RelativeLayout anadirDialog;
	ProgressBar progressBar;
	ProgressBar progressBarPago;
	TextView noBonosTV;
	Button comprarButton;
	
	List<Bono> bonosDisponibles;
	List<BonoImporte> bonosComprar;
	
	/**
	 * Balance from the Credito key; credit payment is offered only when it covers the voucher
	 * price.
	 */
	private double credito;
	private String textoPendiente = "";
	
	boolean tpvLanzado = false;
	
	/**
	 * Builds the purchase URL from the session installation and user, the voucher's activity and
	 * price, and formaPago, then starts ComprarBonoTask; formaPago must be set before this call.
	 */
	private void iniciarCompra(final BonoImporte bono){
		
		progressBarPago.setVisibility(View.VISIBLE);
		final RequestSigner signer = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
		String signature = signer.hashIdWithSecret(AppSession.installationId);
		
		// 0 == TPV
		// 1 == PayPal
		// 2 == Credito
		// 3 == Bonos
		// 4 == Complejo
		// 5 == Sin pagar *se lo manda al TPV	
		
		int idBono = bono.idBono;
		if(bono.idActividad == 220) // para la actividad 220 se usa el id del bono importe
			idBono = bono.idBonoImporte;
		
		ServiceUrls urls = new ServiceUrls(BonosActivity.this.getApplicationContext());
		// Code 5 is sent as tipoDePago 0, while formaPago itself stays 5 so ComprarBonoTask later
		// passes tipoDePago 5 to TPVActivity.
		String url = urls.getBuyBonoUrl() 
					+"?idInstalacion="+ AppSession.installationId	
					+"&idPersona="+AppSession.loggedUser.getId()+
					"&idTipoDeActividad="+bono.idActividad+
					"&idBono="+idBono+
					"&importe="+bono.importe+
					"&tipoDePago="+(this.formaPago==5?0:this.formaPago)+
					"&secretKey="+signature;
		
		new ComprarBonoTask().execute(url);
	}
	
	private void mostrarBonos(){
		bonosList.setVisibility(android.view.View.VISIBLE);
		noBonosTV.setVisibility(android.view.View.GONE);
	}
	
	/**
	 * dialogVisible lets onBackPressed close the panel instead of leaving the activity.
	 */
	private void mostrarDialogoAnadir(){
		dialogVisible = true;
		anadirDialog.setVisibility(android.view.View.VISIBLE);
		findViewById(R.id.anadirBonoDialog).setBackgroundResource(R.drawable.fondo_menu2);
	}
	
	private void mostrarSinBonos(){
		bonosList.setVisibility(android.view.View.GONE);
		noBonosTV.setVisibility(android.view.View.VISIBLE);
	}
	
	// Carga todos los bonos para poder añadirlos al usuario
	private void cargarBonosComprar(){

		RequestSigner signer = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
		String signature = signer.hashIdWithSecret(AppSession.installationId);
		
		String url = "https://"+AppSession.config.getApiUrl()+getString(R.string.ruta_generica)+"Bonos/GetBonosParaComprar"+
					"?idPersona="+AppSession.loggedUser.getId()+
					"&idInstalacion="+AppSession.installationId+
					"&idTipoCliente="+AppSession.loggedUser.getClientType().getId()+
					"&secretKey="+signature;
		
		new LoadBonosComprarTask().execute(url);
	}
	
	private void cargarBonosDisponibles(){

		RequestSigner signer = new RequestSigner(RequestSigner.SigningType.EspecificaCentro, this);
		String signature = signer.hashIdWithSecret(AppSession.installationId);
		
		String url = "https://"+AppSession.config.getApiUrl()+getString(R.string.ruta_generica)+"Bonos/GetBonosDisponiblesPersona"+
				"?idPersona="+AppSession.loggedUser.getId()+
				"&idInstalacion="+AppSession.installationId+
				"&secretKey="+signature;
		
		new LoadBonosDisponiblesTask().execute(url);
	}

	/**
	 * This activity is registered as listener on each new adapter, so a tap reaches
	 * onBonoSelected.
	 */
	private void mostrarBonosComprar(){
		BonosComprarAdapter adapter = new BonosComprarAdapter(this, bonosComprar);
		adapter.setOnBonoClickListener(this);
		comprarList.setAdapter(adapter);
	}
	
	private void mostrarListaBonos(){
	
		BonosAdapter adapter = new BonosAdapter(this, bonosDisponibles);
		bonosList.setAdapter(adapter);
	}
	
	class LoadBonosComprarTask extends AsyncTask<String, Integer, String> {

		public LoadBonosComprarTask(){
				
			progressBar.setVisibility(View.VISIBLE);
		}
		
	    protected String doInBackground(String... urls) {
	    	return fetch(urls);
	    }
	    
	    protected String fetch(String... urls) {
	    	
	    	bonosCargados = false;
	    	return HttpClient2.get(urls[0]);
	    }
	     
	    protected void onPostExecute(String result) {
	        showResult(result);
	    }
	    
	    protected void showResult(String result){
	    	
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	if (result != null){
				if (result.equalsIgnoreCase("null")){
					
					Toast toast1 = Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG);
					toast1.show();
				}
				else{
					
					// parseBonosComprar assigns a fresh list before parsing, so size() below is
					// safe even when the JSON fails.
					parseBonosComprar(result);
					// Buying needs both a non-empty list and PermitirComprar; otherwise the
					// server's Mensaje is shown when buying is allowed, or a fixed not-available
					// text when it is not.
					if(bonosComprar.size() >= 1 && permitirComprar){
						
						mostrarBonosComprar();
						mostrarDialogoAnadir();
						
					}
					else{
						
						if(permitirComprar){
							
							Toast toast1 = Toast.makeText(BonosActivity.this, mensaje, Toast.LENGTH_SHORT);
							toast1.show();
						}
						else{
							
							Toast toast1 = Toast.makeText(BonosActivity.this, R.string.bonos_no_diponibles_compra, Toast.LENGTH_SHORT);
							toast1.show();
						}
					}
				}
			}
			else{
			
				Toast toast1 = Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
				toast1.show();
			}
			// A list that did not load is asked for again on the next press.
			comprarSolicitado = comprarCargado;
	    }
	}
	
		
	class LoadBonosDisponiblesTask extends AsyncTask<String, Integer, String> {

		public LoadBonosDisponiblesTask(){
				
			progressBar.setVisibility(View.VISIBLE);
		}
		
	    protected String doInBackground(String... urls) {
	    	return fetch(urls);
	    }
	    
	    protected String fetch(String... urls) {
	    	
	    	bonosCargados = false;
	    	return HttpClient2.get(urls[0]);	    	
	    }
	     
	    protected void onPostExecute(String result) {
	        showResult(result);
	    }
	    
	    protected void showResult(String result){
	    	
	    	progressBar.setVisibility(View.INVISIBLE);
	    	
	    	if (result != null){
				if (result.equalsIgnoreCase("null")){
					
					Toast toast1 = Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG);
					toast1.show();
				}
				else{
					
					// An empty list, including one left empty by a parse error, shows the
					// no-vouchers text instead of the list.
					parseBonosDisponibles(result);
					if(bonosDisponibles.size() >= 1){
						mostrarListaBonos();
						mostrarBonos();
					}
					else{
						mostrarSinBonos();
					}
				}
			}
			else{
			
				Toast toast1 = Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
				toast1.show();
			}
	    }
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBonoSelected(final BonoImporte bono){
				
		// A free voucher skips the payment choice: after confirmation it is bought with code 5,
		// which still continues in TPVActivity.
		if(bono.importe==0){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Confirma la compra").setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					BonosActivity.this.formaPago=5;
					iniciarCompra(bono);
					
					dialog.dismiss();
				}
			}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
				}
			}).create().show();
			
		}
		else{
			// Only the methods the last purchasable-list response allows are offered; with credito
			// 10.0 and importe 12.5, credit is left out.
			List<String> entries = new ArrayList<String>();
		    if(permitirPagarTPV)
			{
			    entries.add(BonosActivity.this.getString(R.string.PagarTarjeta));
			}                  
			if(permitirPagarPaypal)
			{
				entries.add(BonosActivity.this.getString(R.string.PagarPaypal));
			}	
			if(permitirPagarCredito && credito >= bono.importe)
			{
				entries.add(BonosActivity.this.getString(R.string.PagarCredito));
			}
			
			final String[] items = entries.toArray(new String[entries.size()]);		    		    
		    
		    final ArrayAdapter<String> adapterFormasPago = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,items);
		    
		    AlertDialog dialogoFormaPago = new AlertDialog.Builder(this).setTitle(getString(R.string.elijaFormaPago)).setAdapter(adapterFormasPago, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int item) {
					
					progressBarPago.setVisibility(View.INVISIBLE);
					String itemText = items[item];
					
					// The label is mapped back to a code by case-sensitive substring checks on the
					// localized strings, and a later match overrides an earlier one; a label
					// matching none leaves -1, which iniciarCompra sends as it is.
					formaPago = -1;
					
					if(itemText.contains("Tarjeta"))
						formaPago = 0;
					
					if(itemText.contains("Paypal"))
						formaPago = 1;
					
					if(itemText.contains("bonos"))
						formaPago = 3;
					
					if(itemText.contains("credito"))
						formaPago = 2;
					
					if(itemText.contains("complejo"))
						formaPago = 4;
					
					
					iniciarCompra(bono);								
					
					dialog.dismiss();
				}
			}).create();
		    
		    dialogoFormaPago.show();
		    dialogoFormaPago.getListView().setSelection(0);
		}
				
	}
	
	/**
	 * bonosDisponibles is replaced before parsing, so a malformed response leaves an empty or
	 * partial list and a toast instead of an exception.
	 */
	public void parseBonosDisponibles(String result){
		
		bonosDisponibles = new ArrayList<Bono>();
		
		try {
			
			JSONArray json = new JSONArray(result);
			
			for(int i = 0; i < json.length(); i++){
				
				JSONObject entry = json.getJSONObject(i);
				Bono bono = new Bono();
				
				bono.fromJson(entry);
				
				if(bono.caducado)
					bonosDisponibles.add(bono);
			}
			
			bonosCargados = true;
			
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, R.string.problemasTecnicos, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Each key is read only when present and non-null, so a missing key keeps the field's previous
	 * value (initially false, 0 or null); comprarCargado is set only if the whole response parses.
	 */
	public void parseBonosComprar(String result){
		
		bonosComprar = new ArrayList<BonoImporte>();
		
		try {
			
			JSONObject jsonObject = new JSONObject(result);
			JSONArray json = null;
			
			if(!jsonObject.isNull("PermitirComprar"))
			{
				permitirComprar = jsonObject.getBoolean("PermitirComprar");
			}
			if(!jsonObject.isNull("PermitirPagarTPV"))
			{
				permitirPagarTPV = jsonObject.getBoolean("PermitirPagarTPV");
			}
			if(!jsonObject.isNull("PermitirPagarPaypal"))
			{
				permitirPagarPaypal = jsonObject.getBoolean("PermitirPagarPaypal");
			}
			if(!jsonObject.isNull("PermitirPagarCredito"))
			{
				permitirPagarCredito = jsonObject.getBoolean("PermitirPagarCredito");
			}
			if(!jsonObject.isNull("PermitirPagosPendientes"))
			{
				permitirPagosPendientes = jsonObject.getBoolean("PermitirPagosPendientes");
			}
			if(!jsonObject.isNull("Credito"))
			{
				credito = jsonObject.getDouble("Credito");
			}
			if(!jsonObject.isNull("Mensaje"))
			{
				mensaje = jsonObject.getString("Mensaje");
			}
			 
			if(!jsonObject.isNull("ListaBonos"))
			{
				json = jsonObject.getJSONArray("ListaBonos");
			}
			
			if(json!=null){
			
				for(int i = 0; i < json.length(); i++){
					
					JSONObject entry = json.getJSONObject(i);
					BonoImporte bono = new BonoImporte();
					
					bono.fromJson(entry);						
					bonosComprar.add(bono);
					
				}
			}
			
			comprarCargado = true;
			
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, R.string.problemasTecnicos, Toast.LENGTH_LONG);
			toast.show();
		}
	} 
	
	/**
	 * Click handler for the buy button. The first press starts the load, and so does the next press
	 * after a load that failed. While bonosComprar is still null or not yet marked loaded, a loading
	 * message is shown. Once it is loaded and empty, or buying is not allowed, the not-available
	 * message is shown.
	 */
	public void comprarBonos(View view){

		// comprarCargado is tested first, so bonosComprar.size() is reached only after a parse has
		// assigned the list.
		if(comprarCargado && comprarSolicitado && bonosComprar.size() > 0 && permitirComprar)
			mostrarDialogoAnadir();
		else{
			
			if(!comprarSolicitado){
			
				comprarSolicitado = true;
				cargarBonosComprar();
			}
			else{
				
				// bonosComprar stays null until the first response is parsed, so the null test
				// both avoids calling size() and marks the still-loading case.
				if(bonosComprar == null || (bonosComprar.size() >  0 && permitirComprar))
					Toast.makeText(BonosActivity.this, getString(R.string.cargando_datos), Toast.LENGTH_SHORT).show();
				else{
					
					Toast.makeText(BonosActivity.this, getString(R.string.bonos_no_diponibles_compra), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public void irTPV(View view){
		
	}
	
	/**
	 * Purchases go out as POST, unlike the list loads.
	 */
	class ComprarBonoTask extends AsyncTask<String, Integer, String> {

		public ComprarBonoTask(){
			
			progressBarPago.setVisibility(View.VISIBLE);
		}
		
	    protected String doInBackground(String... urls) {
	    	return fetch(urls);
	    }
	    
	    protected String fetch(String... urls) {
	    	
	    	bonosCargados = false;
	    	return HttpClient2.post(urls[0]);
	    }
	     
	    protected void onPostExecute(String result) {
	        showResult(result);
	    }
	    
	    protected void showResult(String result){
	    	
	    	progressBarPago.setVisibility(View.INVISIBLE);
	    	
	    	if (result != null){
				// KO is a failure reply handled like the literal null.
				if (result.equalsIgnoreCase("null") || result.equalsIgnoreCase("KO")){
					
					Toast toast1 = Toast.makeText(BonosActivity.this, R.string.problemaRespuestaServidor, Toast.LENGTH_LONG);
					toast1.show();
				}
				else{
					
					// Card (0) and unpaid (5) purchases both continue in TPVActivity with request
					// code 1001 and pagoViene 1; the body becomes a GatewayResponse when the TPV
					// mode is 0 or above or the demo string is non-empty, otherwise a
					// RedsysOperation.
					if(formaPago == 0){
						
						Log.e("RECILAR",result);
						Intent i = new Intent(BonosActivity.this, TPVActivity.class);
						i.putExtra("tipoDePago",0);
						i.putExtra("pagoViene",1);
						
						tpvLanzado	= true;					
						
						if(AppSession.config.getTpvMode() > -1 || BonosActivity.this.getString(R.string.demo).isEmpty() == false)
							i.putExtra("TPVOperacion", new GatewayResponse(result));
						else
							i.putExtra("TPVOperacion", new RedsysOperation(result));					
						
						startActivityForResult(i, 1001);
					}
					else{
						
						if(formaPago==5){
							
							Intent i = new Intent(BonosActivity.this, TPVActivity.class);
							i.putExtra("tipoDePago",5);
							i.putExtra("pagoViene",1);							
							tpvLanzado = true;
							
							if(AppSession.config.getTpvMode() > -1 || BonosActivity.this.getString(R.string.demo).isEmpty()==false)
								i.putExtra("TPVOperacion", new GatewayResponse(result));
							else
								i.putExtra("TPVOperacion", new RedsysOperation(result));								
							
							startActivityForResult(i, 1001);
						}
						else{
							
							try {
								
								// Other codes get a JSON reply whose compraBonoRealizada picks the
								// dialog title and whose mensaje is its body; a missing key lands
								// in the catch and no dialog appears.
								JSONObject json = new JSONObject(result);
								String titulo = "",mensaje;
								
								if(json.getBoolean("compraBonoRealizada"))
									titulo = "Bono comprado correctamente";
								else
									titulo = "No se ha podido comprar el bono";
								
								mensaje = json.getString("mensaje");
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    		builder.setTitle(titulo).setMessage(mensaje)
					    		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					    			
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										anadirDialog.setVisibility(View.INVISIBLE);
										// the next purchase asks again for the list and the credit left
										comprarSolicitado = false;
										// Reloading owned vouchers makes the bought one appear in
										// the list.
										cargarBonosDisponibles();
									}
								}).create().show();
								
							} catch (Exception e) {						
								
								e.printStackTrace();
							}														
						}						
					}					
				}				
			}			
			else{
			
				Toast toast1 = Toast.makeText(BonosActivity.this, R.string.SinConexionAlCentro, Toast.LENGTH_LONG);
				toast1.show();
			}
	    }
	}
	
	/**
	 * Any returning activity hides the panel and reloads owned vouchers; for request 1001 with
	 * RESULT_OK the block below also clears volviendoTpv and starts its own load before the common
	 * one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Check which request we're responding to
		    if (requestCode == 1001 && resultCode==RESULT_OK) {
		    	
		    	anadirDialog.setVisibility(View.INVISIBLE);
				volviendoTpv = false;
				cargarBonosDisponibles();
		    }
		    
		    cargarBonosDisponibles();
		    try{
		    	
		    	dialogVisible = false;
		    	anadirDialog.setVisibility(View.INVISIBLE);
		    }
		    catch(Exception e){}
	}
	/**
	 * Back closes the panel first when volviendoTpv or dialogVisible is set, and leaves the
	 * activity only otherwise.
	 */
	@Override
	public void onBackPressed() {
		
		if(volviendoTpv){
			
			anadirDialog.setVisibility(View.GONE);
			volviendoTpv = false;
		}
		else{
			
			if(dialogVisible){
				
				anadirDialog.setVisibility(View.INVISIBLE);
				dialogVisible = false;
			}
			else{
				
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_bonos);
		context = this;
		setupToolbar();
		setTitle(AppSession.config.getAppName());
		
		noBonosTV = (TextView)findViewById(R.id.noBonosDisponiblesTV);
		comprarButton = (Button)findViewById(R.id.comprarBonoBT);
		bonosList = (RecyclerView)findViewById(R.id.recycler_view);
		comprarList = (RecyclerView)findViewById(R.id.recycler_view_comprar);
		anadirDialog = (RelativeLayout)findViewById(R.id.anadirBonoDialog);
		progressBar = (ProgressBar)findViewById(R.id.pb1);
		progressBarPago = (ProgressBar)findViewById(R.id.pb2);
		
		bonosList.setLayoutManager(new LinearLayoutManager(this));
		comprarList.setLayoutManager(new LinearLayoutManager(this));
		
		findViewById(R.id.relay).setBackground(AppUtils.loadDrawable(17,getResources(),getApplicationContext()));
		findViewById(R.id.relay2).setBackground(AppUtils.loadDrawable(18,getResources(),getApplicationContext()));
		
		comprarButton.setTextColor(AppSession.config.getTextColor());
		comprarButton.setBackgroundColor(AppSession.config.getBackgroundColor());
		
		anadirDialog.setBackground(AppUtils.loadDrawable(15,getResources(),getApplicationContext()));
		
		((TextView)findViewById(R.id.titulo)).setTextColor(AppSession.config.getTextColor());
		findViewById(R.id.titulo).setBackgroundColor(AppSession.config.getBackgroundColor());
		comprarList.setBackgroundColor(AppSession.config.getSecondaryColor());
		
		// The views must be bound before this call, since the task constructor shows progressBar.
		cargarBonosDisponibles();
	}

	@Override
	public void onResume(){
		
		super.onResume();
		
		// Runs on every resume, including the return from TPVActivity.
		AppSession.initialize(this);
	}

}
