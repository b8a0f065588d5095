package daniel.avila.localizator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import daniel.avila.localizator.adapters.ListInstructionsAdapter;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.preferences.PreferencesMap;
import daniel.avila.localizator.utils.RouteMap;
import daniel.avila.localizator.utils.Utils;

import java.util.ArrayList;

/**
 * Centro de localizacion.
 * Se consigue la ubicacion actual del usuario,
 * se traza la ruta del usuario a la ubicacion del amigo,
 * se muestran instrucciones de la ruta,
 * se cambia el tipo de mapa a visualizar,
 */
public class ViewUserMap extends SherlockFragmentActivity {
	private Double _latitudeDd = null; // latitud en coordenada DD
	private Double _longitudeDd = null; // longitud en coordenadas DD
	private String _latitudeDms = null; // latitud en coordenadas DMS
	private String _longitudeDms = null; // longitud en coordenadas DMS
	private LatLng _myLocation = null;// coordenadas
	private LatLng _friendLatLng = null; // coordeandas del amigo
	private GoogleMap _map = null; 	// mapa de google map
	private Float _accuracy = null; // radio de precision
	private String _accuracyS = null; // radio de precision
	private String _user = "---"; // usuario
	private String _address = null; // dirreccion
	private String _date = null; // fecha 
	private String _tel = "";// telefono del amigo
	private float _zoom = 17.5f; // zoom
	private Marker _markerU = null; // marcador del amigo
	private Marker _markerMe = null;// marcador del usuario actual
	private Circle _circleMe = null;// circulo de precision
	private RouteMap _route; // clase que obtiene la ruta
	private Polyline _polylineRoute = null; // linea de ruta
	private AlertDialog _helpDialog; // dialogo de alerta para confirmar la ruta
	private AlertDialog.Builder _alertDialogBuilder = null;// alerta
	private DbTools _dbTools = null; // clase que obtiene preferencias
	private ProgressDialog _progessDialog = null;// dialogo de progreso, muestra el progreso de la tarea para obtener la ruta
	private boolean _isRouteDraw = false; // esta dibujada una ruta
	// atributos para setear el zoom centrado en los dos puntos
	private LatLng _centerRoute = null; // latlng del centro del mapa
	private float _zoomRoute = 18.5f; 
	private Location _meLocation = null; // objeto location del usuario actual
	// atributos para el marcador
	private LatLng  _meLatLng; // latlng del usuario actual
	private float _meZoom = 17.5f; // zoom del usuerio actual
	private boolean _locationDrag = false;  // se movio el marcador
	private DrawRoute _drawRouteAsynTask = null; // obtiene la ruta de forma asincrona
	private boolean _onLongClick = false; // ubicacion del usuario elegida con clic largo en el mapa
	private boolean _onDrag = false; // se arrastro el marcado al usuario actual
	private LocationManager _locationManager = null;// opciones del sistema operativo para los proveedores de ubicación
	// google play service apk
	private boolean _googlePlay = true;  // obtencion de recursos
	private AdView _adView = null; // anuncio
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Se verifica Google Play Services y cambios en ajustes
	 */
	@Override
	public void onResume() {
		super.onResume();
		// google play apk
		int checkGooglePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // play service apk no disponible
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)!=ConnectionResult.SUCCESS){
        	// The error dialog is shown, and the route menu entry is hidden through _googlePlay.
        	GooglePlayServicesUtil.getErrorDialog(checkGooglePlay, this, 1).show();
        	_googlePlay=false;
		}
        else {
        	_googlePlay = true; // play service apk ok
        	// cambios en propiedades de como ir al amigo, redibujar
			if(_isChange() && _isRouteDraw){
				_drawRouteAsynTask = new DrawRoute();
				_drawRouteAsynTask.execute();
			}
			else{
				if(_drawRouteAsynTask!=null) // si ya se obtiene la ruta en segundo plano, cancelar
					_drawRouteAsynTask.cancel(true);
			}
        }
	}

	/**
	 * Crear un mapa
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity feature: action bar superpuesta
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		setContentView(R.layout.activity_user_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// acceso a la base de datos
		_dbTools = new DbTools(LocalizatorDb.getDb(this));
		
		// obtener el mapa y mostrarlo
		_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa)).getMap();
		
		if (_map != null) {
            // evento de arrastre del marcador
            _map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
				public void onMarkerDragStart(Marker marker) {
					
				}

                @Override
				public void onMarkerDrag(Marker marker) {
					
				}

                @Override
				public void onMarkerDragEnd(Marker marker) {
					// Only the user's marker is created draggable, so _markerMe is the marker
					// dragged here.
					_markerMe.setTitle(getString(R.string.VUM_25));
					_markerMe.showInfoWindow();
					_meLatLng = marker.getPosition();
					// Sets _locationDrag so DrawRoute takes its drag branch and fetches again from
					// the new point.
					_locationDrag=true;
					_onDrag=true;
					// The accuracy circle belongs to the measured fix, not to a point placed by
					// hand.
					if(_circleMe!=null)
						_circleMe.remove();
					_drawRouteAsynTask = new DrawRoute();
					_drawRouteAsynTask.execute();
				}
			});
            
            // evento de clic largo sobre el mapa
            _map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng point) {
					// Ignored while a long-click pick is waiting for confirmation or once a route
					// is loaded.
					if(!_onLongClick)
					{
						if(isRouteLoad()==false)
						{
							_onLongClick=true;
							_meLatLng = point;
							setMe();
		                	showAlertConfirmRoute();
						}
					}
					
				}
			});
            
			/* obtener datos de la activity anterior: 
			 *  latitud y longitud DD, latitud DMS y longitud DMS,
			 *  accuracy, usuario y fecha
			 *  pero en diferentes formatos */
			obtainExtras();
			setZoom(); // crear el zoom
			drawMap(); // dibujar el mapa de usuario inicial
		}
	}

	/**
	 * Menu de opciones
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.user_map, menu);
		if(_isRouteDraw) {
			MenuItem itemWhat = menu.findItem(R.id.menu_how_go);
			itemWhat.setIcon(R.drawable.remove);
			itemWhat.setTitle(R.string.menu_remove_route);
			menu.findItem(R.id.menu_instructions).setVisible(true);
        }
        else {
        	MenuItem itemWhat = menu.findItem(R.id.menu_how_go);
			itemWhat.setIcon(R.drawable.navigation);
			itemWhat.setTitle(R.string.menu_how_go);
			menu.findItem(R.id.menu_instructions).setVisible(false);
		}
		// Without Google Play Services the route entry is always hidden.
		if(!_googlePlay){ 
        	menu.findItem(R.id.menu_how_go).setVisible(false);
        }
        else{
        	// The route entry is hidden when the phone shown matches the stored own number, since
        	// the user would be routed to themself.
        	if(_tel.equals(_dbTools.getPreference("telephone", "TEL"))){
        		menu.findItem(R.id.menu_how_go).setVisible(false);
        	}
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Obtener datos enviados desde diferentes ubicaciones
	 */
	public void obtainExtras() {
		Bundle bundle=this.getIntent().getExtras();
		_latitudeDd = bundle.getDouble("LATITUDE_DD");
		_longitudeDd = bundle.getDouble("LONGITUDE_DD");
		_latitudeDms = bundle.getString("LATITUDE_DMS");
		_longitudeDms = bundle.getString("LONGITUDE_DMS");
		// _myLocation and _friendLatLng are both built from the same received coordinates. The red
		// marker and the camera use this point.
		_myLocation = new LatLng(_latitudeDd,_longitudeDd); 
		_accuracy = bundle.getFloat("ACCURACY"); 
		_accuracyS = bundle.getString("ACCURACY_S");
		_user = bundle.getString("USER");
		_address = bundle.getString("ADDRESS");
		_date = bundle.getString("DATE");
		_tel = bundle.getString("TEL");
		_friendLatLng = new LatLng(_latitudeDd,_longitudeDd);
		String type_map = _dbTools.getPreference("type_map","N");		
		// A stored map type other than N, S, H or T leaves the map type unchanged.
		if(type_map.equals("N"))
			_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else if(type_map.equals("S"))
			_map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else if(type_map.equals("H"))
			_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if(type_map.equals("T"))
			_map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
	}
	

	
	/**
	 * Dibujar el marcador y el circulo de precision del amigo
	 */
	private void drawMap() {
		_markerU = _map.addMarker(new MarkerOptions()
		.position(_myLocation)
		.title(new StringBuilder(String.valueOf(_user)).append(", ").append(_date).toString())
		.snippet(_address)
		.icon(BitmapDescriptorFactory
		      .defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		_markerU.showInfoWindow();
		
		// Colours are ARGB: a leading byte of 0x22 makes the fill faint and 0x88 makes the border
		// stronger.
		int colorFill = 0x2204B404;
		int colorBorder = 0x8804B404;
		// When the phone shown is the user's own, the circle uses the same blue as the user's own
		// accuracy circle.
		if(_tel.equals(_dbTools.getPreference("telephone", "tel"))){
			colorFill = 0x222E64FE;
			colorBorder = 0x882E64FE;
		}
		
		_map.addCircle(new CircleOptions()
		.center(_myLocation)
		.radius(_accuracy)
		.strokeColor(colorBorder)
		.strokeWidth(2)
		.fillColor(colorFill));
	}

	/**
	 * Cancelar la obtencion de la ruta en curso
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// A running route fetch does not survive a configuration change. It is cancelled and
		// onCancelled closes its dialog.
		if(_drawRouteAsynTask!=null)
			_drawRouteAsynTask.cancel(true);
	}

	/**
	 * Dar un zoom a una punto
	 */
	private void setZoom() {
		if(_accuracy>100)
			_zoom = _zoom - (float)(Math.log(1.0f / (1.0f / (_accuracy / 100.0f))) / Math.log(2));
		_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_friendLatLng, _zoom ));
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Opciones de menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_instructions:
				showAlertInstructions();
				return true;
			case R.id.menu_setting_map:
				showPreferenceSettings();
				return true;
			case R.id.menu_alerts:
				showAlertDialogPro();
				return true;
			case R.id.menu_how_go:
        		if(Utils.isNetworkAvailable(ViewUserMap.this)){
        			// Acts as a toggle: with a route shown it removes the route, otherwise it
        			// starts a new one.
        			if(_isRouteDraw){
        				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // desbloquear orientacion
        				_isRouteDraw = false;
        				clean();
        				supportInvalidateOptionsMenu();
        			}
        			else{
    					_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    					// comprobar si el proveedor de ubicacion por red esta activo
    					if(!_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    						showAlerDialogLocationSystemSettings(-1); // -1 no se enviara ninguna notificacion
    					}
    					else {
    						showAlertConfirmRoute();
    					}
        			}
        		}
        		else{
        			Toast.makeText(ViewUserMap.this, getString(R.string.MA_48) ,Toast.LENGTH_LONG).show();
        		}
				return true;
			case R.id.menu_center:
				// With a route shown, the camera returns to the framing computed in focus().
				if(_isRouteDraw)
					_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_centerRoute, _zoomRoute ));
				else {
					_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_myLocation, _zoom ));
				}
				return true;
			case R.id.menu_item_group_map_normal:
				_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				item.setChecked(true);
				return true;
			case R.id.menu_item_group_map_satellite:
				_map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				item.setChecked(true);
				return true;
			case R.id.menu_item_group_map_hybrid:
				_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				item.setChecked(true);
				return true;
			case R.id.menu_item_group_map_terrain:
				_map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				item.setChecked(true);
				return true;
			case R.id.menu_places_management:
				placeManagement();
				return true;
			case R.id.menu_more_info:
				if(_isRouteDraw)
					showResumeRoute();
				else {
					String typeCoordinates = _dbTools.getPreference("type_coordinates", "DMS");
					if(typeCoordinates.equals("DMS"))
					{
						Toast.makeText(getBaseContext(), 
							new StringBuilder()
							.append(getString(R.string.VUM_3))
							.append(_latitudeDms)
							.append("\n")
							.append(getString(R.string.VUM_4))
							.append(_longitudeDms)
							.append("\n")
							.append(getString(R.string.VUM_5))
							.append(_accuracyS).toString(), 
							Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getBaseContext(), 
								new StringBuilder()
								.append(getString(R.string.VUM_3))
								.append(Math.rint(_latitudeDd*10000.0) / 10000.0)
								.append("\n")
								.append(getString(R.string.VUM_4))
								.append(Math.rint(_longitudeDd*10000.0) / 10000.0)
								.append("\n")
								.append(getString(R.string.VUM_5))
								.append(_accuracyS).toString(), 
								Toast.LENGTH_LONG).show();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Dirigirse a la pantalla de administracion de lugares
	 */
	private void placeManagement() {
		Intent intentPlaceMap = new Intent(ViewUserMap.this,ViewPlaceMap.class);
		intentPlaceMap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// enviar datos a visualizar por el mapa
		Bundle b = new Bundle();
		b.putDouble("LATITUDE", _latitudeDd); 
		b.putDouble("LONGITUDE", _longitudeDd);
		b.putFloat("ACCURACY", _accuracy);
		b.putString("TEL", _tel);
		b.putString("USER", _user);
        intentPlaceMap.putExtras(b);
        startActivity(intentPlaceMap);
	}



	/**
	 * Muestra un alert dialog para ver la instrucciones de ruta
	 */
	private void showAlertInstructions()
	{
		instanceAlertDialogBuilder();
		ListView listViewInstructions = (ListView)getLayoutInflater().inflate(R.layout.instructions_listview, null);
	   	ListInstructionsAdapter listInstructionAdapter = new ListInstructionsAdapter(ViewUserMap.this, android.R.layout.simple_list_item_1, _route.getInstructions() );
	   	listViewInstructions.setAdapter(listInstructionAdapter);
		_alertDialogBuilder.setView(listViewInstructions);
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(true);
		// Needs a loaded route, since the instruction list comes from _route.
		helpDialog.show();
	}
	
	/**
	 * Mostrar en marcador del usuario
	 */
	private void setMeFirst() {
		String title = "";
		if(!_onLongClick && !_onDrag) { // sin clic largo ni drag del marcador del usuario
			title = getString(R.string.VUM_24);
			_meLatLng =  new LatLng(_meLocation.getLatitude(),_meLocation.getLongitude());
			drawCircleMe();
		}
		else {
			title = getString(R.string.VUM_25);
		}
		_markerMe = _map.addMarker(new MarkerOptions()
			.position(_meLatLng)
			.title(title)
			.snippet(getString(R.string.VUM_26))
			.draggable(true));
		_markerMe.showInfoWindow();
		_meZoom = 17.5f;
		if (!_onLongClick)
			_meZoom = _meZoom - (float) (Math.log(1.0f/(1.0f/(_meLocation.getAccuracy()/100.0f)))/Math.log(2));
		else
			_meZoom = _meZoom - (float) (Math.log(0.5)/Math.log(2));
		_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_meLatLng,_meZoom));
	}
	
	private void setMe() {
		String title = "";
		if(!_onLongClick && !_onDrag) { // sin clic largo ni drag del marcador del usuario
			title = getString(R.string.VUM_24);
			drawCircleMe();
		}
		else {
			title = getString(R.string.VUM_25);
		}
		_markerMe = _map.addMarker(new MarkerOptions()
			.position(_meLatLng)
			.title(title)
			.snippet(getString(R.string.VUM_26))
			.draggable(true));
		_markerMe.showInfoWindow();
	}
	
	private void drawCircleMe() {
		_circleMe = _map.addCircle(new CircleOptions()
		.center(_meLatLng)
		.radius(_meLocation.getAccuracy())
		.strokeColor(0x882E64FE)
		.strokeWidth(2)
		.fillColor(0x222E64FE));
	}
	
	/**
	 * Muestra detalles de la ruta encontrada
	 */
	private void showResumeRoute() {
		
		String modeName = "";
		String avoidName = "";
		String mode = _dbTools.getPreference("type_mode","driving");
		
		// cambiar nombre 
		if(mode.equals("driving"))
			modeName = getString(R.string.VUM_8);
		else if(mode.equals("walking"))
			modeName = getString(R.string.VUM_9);
		
		String avoid = _dbTools.getPreference("type_avoid","N");
		
		// cambiar nombre
		if(avoid.equals("N"))
			avoidName = getString(R.string.VUM_10);
		else if(avoid.equals("tolls"))
			avoidName = getString(R.string.VUM_11);
		else if(avoid.equals("highways"))
			avoidName = getString(R.string.VUM_12);
		
		// The avoid setting is shown only for driving with an avoid value other than "N". A mode
		// other than driving or walking leaves the mode text empty.
		if(mode.equals("driving")){
			if(avoid.equals("N"))
			{
				Toast.makeText(getBaseContext(), 
						new StringBuilder(getString(R.string.VUM_13))
						.append(": ")
						.append(_route.getDistance())
						.append("\n")
						.append(getString(R.string.VUM_14))
						.append(": ")
						.append(_route.getDuration())
						.append("\n")
						.append(getString(R.string.VUM_15))
						.append(": ")
						.append(modeName).toString(), 
						Toast.LENGTH_LONG).show();

				
			}
			else {
				Toast.makeText(getBaseContext(), 
						new StringBuilder(getString(R.string.VUM_13))
						.append(": ")
						.append(_route.getDistance())
						.append("\n")
						.append(getString(R.string.VUM_14))
						.append(": ")
						.append(_route.getDuration())
						.append("\n")
						.append(getString(R.string.VUM_15))
						.append(": ")
						.append(modeName)
						.append("\n")
						.append(getString(R.string.VUM_16))
						.append(": ")
						.append(avoidName).toString(), 
						Toast.LENGTH_LONG).show();
			}
					
		}
		else {
			Toast.makeText(getBaseContext(), 
					new StringBuilder(getString(R.string.VUM_13))
					.append(": ")
					.append(_route.getDistance())
					.append("\n")
					.append(getString(R.string.VUM_14))
					.append(": ")
					.append(_route.getDuration())
					.append("\n")
					.append(getString(R.string.VUM_15))
					.append(": ")
					.append(modeName).toString(), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Alert Dialog para confirmar si se obtendra la ruta del usuario al amigo
	 */
	private void showAlertConfirmRoute(){
		instanceAlertDialogBuilder();
		_alertDialogBuilder.setMessage(new StringBuilder().append(getString(R.string.VUM_27))
																	.append(" \"").append(_user)
																	.append("\"?").toString() );
		_alertDialogBuilder.setCancelable(false);
		// In-app route. The current orientation is locked first and is unlocked only when the
		// route is removed from the menu.
		_alertDialogBuilder.setNegativeButton("Localizator",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				// desabilitar auto rotar orientacion y orientar
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// si la ruta esta cargada
				if(isRouteLoad())
				{
					setMe();
				}
				
				_drawRouteAsynTask = new DrawRoute();
				_drawRouteAsynTask.execute();
				

				}
		});
		_alertDialogBuilder.setPositiveButton("Google Maps",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands the friend's coordinates to an external navigation app instead of drawing
				// the route here.
				Intent intentNavigator=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+_friendLatLng.latitude+","+_friendLatLng.longitude));
				intentNavigator.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ViewUserMap.this.startActivity(intentNavigator);
			}
		});
		_alertDialogBuilder.setNeutralButton(getString(R.string.MA_3), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling a long-click pick removes its temporary marker and clears the flag,
				// so another long click is accepted.
				if(_onLongClick){
					_markerMe.remove();
				}
				_onLongClick = false;
			}
		});
		_helpDialog = _alertDialogBuilder.create();
		_helpDialog.setCanceledOnTouchOutside(false);  
		_helpDialog.show();
	}
	
	/**
	 * Alertar que no se pudo localizar
	 */
	private void showAlertNoLocation(){
		instanceAlertDialogBuilder();
		_alertDialogBuilder.setMessage( getString(R.string.VUM_28) );
		_alertDialogBuilder.setCancelable(false);
		_alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				

				}
		});
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);  
		helpDialog.show();
	}
	
	/**
	 * Alert dialog para ir al sistemas de configuracion para activar la ubicacion
	 * @param action accion a realizar
	 * -1: no hacer nada
	 * 0: quitar esta view
	 */
	private void showAlerDialogLocationSystemSettings(final int action){
		instanceAlertDialogBuilder();
		_alertDialogBuilder.setMessage(getString(R.string.MA_17));
		_alertDialogBuilder.setCancelable(false);
		_alertDialogBuilder.setNegativeButton(getString(R.string.MA_18),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which)
				{
					Intent callLocationSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callLocationSettingIntent);
				}
			});
		_alertDialogBuilder.setPositiveButton(getString(R.string.MA_3),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
					switch(action){
					// Action 0 closes this screen. Any other value only dismisses the dialog.
					case 0: finish(); break;
					default: break;
					}
				}
			});
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);  
		helpDialog.show();
	}
	
	/**
	 * Instanciar AlertDialog
	 */
	private void instanceAlertDialogBuilder()
	{
		_alertDialogBuilder = null;
		// A fresh builder for each dialog, so buttons and messages from the previous dialog do not
		// carry over.
		_alertDialogBuilder = new AlertDialog.Builder(ViewUserMap.this);
	}
	

	
	/**
	 * Quitar las variables globales del mapa
	 */
	private void clean(){
		if(_markerMe != null){
			_markerMe.remove();
		}
		if(_polylineRoute != null){
			_polylineRoute.remove();
		}
		if(_circleMe != null){
			_circleMe.remove();
		}
	}
	
	private void cleanDrap(){
		if(_polylineRoute != null){
			_polylineRoute.remove();
		}
	}
	
	/**
	 * Instaciar nuevo ProgressDialog
	 */
	private void instanceProgressDialog(){
		_progessDialog = null;
		_progessDialog = new ProgressDialog(ViewUserMap.this);
		_progessDialog.setCancelable(false);
	}

	/**
	 *  Mostrar las opciones de mapa
	 */
	private void showPreferenceSettings() {
		startActivity(new Intent(ViewUserMap.this, PreferencesMap.class));
	}

	/**
	 * Comprobar si ya los puntos de la ruta estan cargados
	 */
	private boolean isRouteLoad() {
		// Loaded means the route points are present, not just that a RouteMap exists.
		return _route!=null && _route.getRoute()!=null;
	}
	
	/**
	 * Comprobar si es necesario redibujar
	 */
	private boolean _isChange(){
		return _dbTools.getPreference("change_map", "YES").equals("YES");
	}
	
	/**
	 * Alerta Dialog de version pro
	 */
	private void showAlertDialogPro()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(ViewUserMap.this);
		dialog.setTitle("Localizator Pro");
		dialog.setMessage(R.string.VUM_29);
		dialog.setPositiveButton(getString(R.string.VUM_30), new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.example.localizatorpro"));
					startActivity(i);
				}
			});
	    dialog.show();
	}
	
	/**
	 * Tarea asincrona para obtener las coordenadas
	 */
	private class DrawRoute extends AsyncTask<Void, String, String> 
						   implements LocationListener,
						   GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		private int _attemps;
		private GoogleApiClient mGoogleApiClient;
		private LocationRequest _mLocationRequest = null;
		
		/**
		 * Publicar progreso de tarea para ser actualizado en el main thread
		 */
		@Override
		protected void onProgressUpdate(String... params) {
			if(params[0].equals("ME_LOCATED")){ // mostrar el marcador del usuario
				setMeFirst(); 
			}
			else{ // actualizar el  mensaje del progresdailog
				_progessDialog.setMessage(params[0]);
			}
		}
		
		/**
		 * Se crea una instancia de la clase que obtiene la ruta
		 */
		@Override
		protected void onPreExecute() {
			// With no loaded route, old overlays are removed and a fresh RouteMap is made, so
			// doInBackground takes the first-fetch branch. A loaded route is reused, and
			// doInBackground takes the redraw branch instead.
			if(isRouteLoad()==false){ // si la ruta no está cargada
				clean();
				_route = new RouteMap(); // nueva instancia
				// The progress dialog cannot be cancelled by the user. It closes only in
				// onPostExecute or onCancelled.
				instanceProgressDialog();
				_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_progessDialog.setMessage(getString(R.string.VUM_17));
				_progessDialog.show();
			}
			else{ // ya esta dibujada
				instanceProgressDialog();
				_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_progessDialog.show();
			}
		}
	
		/**
		 * Obtener la ruta
		 */
		@Override
		protected String doInBackground(Void... params) {	
			if(isRouteLoad()==false){ // si la ruta no fue cargada
				if(_onLongClick==false){ // obtener la ubicacion real del usuario
					_attemps = 0;
					_meLocation = null; // a fix from an earlier fetch is not reused
					boolean _continue = true;
					enabledLocationListener();
					// Polls once a second for at most 15 tries, about 15 s, and stops early as
					// soon as the best fix is better than 100 m. The fix itself arrives through
					// onLocationChanged.
					do{
						Utils.sleep(1000);
						
						// esperar una ubicacion con precision menor a 100
						if(_meLocation !=null){
							if(_meLocation.getAccuracy()<100){
								_continue = false; // precision menor a 100
							}
						}
						_attemps++;
					}while(_continue && _attemps<15);
					disabledLocationListener();
					// locationlatlng no se otuvo
					if(_meLocation ==null){
						return "NO_UBICATION";
					}
					else{
						// precision mayor a 100
						if(_meLocation.getAccuracy()>100){
							return "NO_UBICATION";
						}
					}
				}		
				// Publishes the "ME_LOCATED" sentinel before the route request so the user's
				// marker appears before the slower fetch starts. onProgressUpdate treats any other
				// string as dialog text.
				publishProgress(new String[]{"ME_LOCATED"});
				// ok, se ha obtenida ubicacion
				publishProgress(new String[]{getString(R.string.VUM_18)});
				_route.obtainRoute(_meLatLng, _friendLatLng,_dbTools.getPreference("type_mode","driving"), _dbTools.getPreference("type_avoid","N"));
			}
			else{ // la ruta fue cargada. Redibujar en cualquiera de las siguientes condiciones:
				if(_isChange()){ // se define parametros para volver a dibujar la ruta
					// Reset to "NO" so the next onResume does not fetch again until the map
					// preferences set it back to "YES".
					_dbTools.setPreference("change_map", "NO");
					if(_isRouteDraw){
						publishProgress(new String[]{getString(R.string.VUM_19)});
					}
					else{
						publishProgress(new String[]{getString(R.string.VUM_18)});
					}
					Utils.sleep(1000); 
					_route.obtainRoute(_meLatLng, 
							_friendLatLng,
							_dbTools.getPreference("type_mode","driving"),
							_dbTools.getPreference("type_avoid","N"));
				}
				else if(_locationDrag){
					_locationDrag = false;
					publishProgress(new String[]{getString(R.string.VUM_19)}); // redibujando
					Utils.sleep(1000); // mostrar por un segundo lo anterior
					_route.obtainRoute(_meLatLng, // encontrar la ruta
							_friendLatLng,
							_dbTools.getPreference("type_mode","driving"),
							_dbTools.getPreference("type_avoid","N"));
				}
				
			}
			// With neither a preference change nor a drag, no new request is made and the result
			// of the previous fetch decides the outcome.
			if(_route.isRoute()==false){
				return getString(R.string.VUM_20);
			}
			else{
				publishProgress(new String[]{getString(R.string.VUM_21)});// procesando
				Utils.sleep(1000);
				// A null result means success to onPostExecute. Any other value is either the
				// "NO_UBICATION" sentinel or an error text shown as is.
				return null;
			}
		}
	
		/**
		 * Se dibuja el mapa con la ruta obtenida
		 */
		@Override
		protected void onPostExecute(String result) {
			_progessDialog.dismiss();
			if(result==null){ // ok
				Utils.sleep(500);
				// Removes the previous polyline before drawing, so repeated redraws do not stack
				// lines.
				cleanDrap();
				drawRoute();
				focus();
				Toast.makeText(getBaseContext(), getString(R.string.VUM_22), Toast.LENGTH_LONG).show();
				_isRouteDraw = true;
				// Rebuilds the menu so "how to go" turns into "remove route" and the instructions
				// entry becomes visible.
				supportInvalidateOptionsMenu();

				showResumeRoute();
			}
			else{ // error
				// On failure the user's marker and circle are removed, so the friend's view is
				// left as it was, and a point picked by long click can be picked again.
				clean(); // quitar marcador del usuario
				_onLongClick = false;
				if(result.equals("NO_UBICATION")){
					showAlertNoLocation();
				}
				else
					Toast.makeText(getBaseContext(), result, Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 *  Volver al mapa del amigo
		 */
		@Override
		protected void onCancelled() {
			if(_progessDialog!=null)
				_progessDialog.dismiss();
			Toast.makeText(getBaseContext(), getString(R.string.VUM_23), Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Dibujar la ruta obtenida
		 */
		private void drawRoute() {
			ArrayList<LatLng> points = _route.getRoute(); //points
			PolylineOptions rectLine = new PolylineOptions().width(9).color(0x772E2EFE);
			for (int i = 0; i < points.size(); i++) {
				rectLine.add(points.get(i)); // add line draw
			}
			_polylineRoute = _map.addPolyline(rectLine); // draw
		}

		private void focus(){
			_zoomRoute  = 18.5f;
			// Centre is the plain average of latitudes and of longitudes, so both endpoints fit
			// around it.
			_centerRoute = new LatLng(((_meLatLng.latitude + _friendLatLng .latitude ) / 2.0 ),((_meLatLng.longitude + _friendLatLng.longitude) / 2.0 ));
			// Zoom falls one level per doubling of the straight-line distance beyond 100 m: 1600 m
			// gives 18.5 - log2(16) = 14.5. Under 100 m it zooms in past 18.5.
			_zoomRoute = _zoomRoute  - (float)(Math.log(1.0f/(1.0f/(distanceBetween(_meLatLng, _friendLatLng)/100.0f)))/Math.log(2));
			_map.animateCamera(CameraUpdateFactory.newLatLngZoom( _centerRoute, _zoomRoute  ));
		}
		
		/**
		 * Obtenga distancia entre dos puntos
		 * @param start punto de inicio
		 * @param end punto final
		 * @return float distancia
		 */
		private float distanceBetween(LatLng start, LatLng end) {
			float[] results = new float[2];
			Location.distanceBetween(start.latitude,
					start.longitude,
					end.latitude, 
					end.longitude,
					results);
			// results[0] is the distance in metres.
			return results[0];
		}
		
		/** LOCATION MANAGER com.google.android.gms.location.LocationListener **/
		
		// api client
		public void enabledLocationListener(){
			mGoogleApiClient = new GoogleApiClient.Builder(ViewUserMap.this)
		    .addApi(LocationServices.API)
		    .addConnectionCallbacks(this)
		    .addOnConnectionFailedListener(this)
		    .build();
			mGoogleApiClient.connect();
		}
		public void disabledLocationListener(){
			// A client still connecting is disconnected too, so it never requests updates later.
			if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.disconnect();
		    }
		}
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
		}
		@Override
		public void onConnected(Bundle arg0) {
			_mLocationRequest = LocationRequest.create();
			// Interval and fastest interval are both 5 s. Inside the roughly 15 s polling window
			// this leaves room for only about three fixes.
			_mLocationRequest.setFastestInterval(5000);
			_mLocationRequest.setInterval(5000);
			_mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			LocationServices.FusedLocationApi.requestLocationUpdates(
		    		mGoogleApiClient, 
		    		_mLocationRequest, 
		    		this
	    		);
		}
		@Override
		public void onConnectionSuspended(int arg0) {
		}
		/**
		 * Se actualiza la ubicacion si es la primera o mas precisa
		 * @param location ubicacion 
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Keeps only the first fix or a more accurate one. A later but coarser fix never
			// replaces a better one, so _meLatLng and _meLocation always describe the same fix.
			if(_meLocation==null || location.getAccuracy()<_meLocation.getAccuracy()){
				// setear valores
				_meLatLng = new LatLng(location.getLatitude(),location.getLongitude());
				_meLocation = location; // guardar objeto completo
			}
		}
	}
}
