/*
 * Shows every stored friend location as a marker on a Google map, using the contact photo as the
 * icon when one exists, and moves the camera to fit them. onCreate gets the map, loads the
 * locations into _users and adds one marker per entry to _usersMarkers in the same order, so the
 * marker click handler can look up a friend's accuracy and position by list index. A click draws
 * an accuracy circle, replacing the previous one, and SetIndividualZoomAsynTask zooms to that
 * friend half a second later. The "center all" menu item reads the database again and refits the
 * view.
 */
package daniel.avila.localizator;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.utils.Utils;

import java.util.ArrayList;

public class ViewAllUserMap extends SherlockFragmentActivity{

	private GoogleMap _map = null; 
	private DbTools _dbTools = null;
	private ArrayList<UserLocation> _users = null;
	/**
	 * Parallel to _users: the marker at index i belongs to the user at index i.
	 */
	private ArrayList<Marker> _usersMarkers = new ArrayList<Marker>();
	/**
	 * Written by the marker click handler just before SetIndividualZoomAsynTask starts, so the
	 * delayed zoom uses the clicked friend's accuracy and position.
	 */
	private float _accuracy = 17.5f;
	private LatLng _latLng = null;
	/**
	 * Side length in pixels of photo markers, taken from the launcher icon height in onCreate.
	 */
	private int _sizePhoto = 0;
	
	/**
	 * Only one accuracy circle is kept on the map at a time.
	 */
	private Circle _circle;
	
	private AdView _adView = null;
	
	@Override
	public void onResume() {
		super.onResume();
	    // If Google Play services is unavailable, the error dialog for that status code is shown
	    // on every resume.
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
	        GooglePlayServicesUtil.getErrorDialog(status, this, 1).show();
	    }

	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ActionBar
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		setContentView(R.layout.activity_all_user_map);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		_dbTools = new DbTools(LocalizatorDb.getDb(this));

		// getMap can return null, in which case no markers are added and no click listener is set.
		_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapa2)).getMap();
		
		_sizePhoto = getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight();
		
		// Check if we were successful in obtaining the map.
		if (_map != null) {
			setAllFriendOnMap();
			
			_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker) {

					//Find the index of the clicked marker
					int i;
					for(i=0; i<_usersMarkers.size(); i++) {
						if(marker.equals(_usersMarkers.get(i)))
							break;
					}
				
					// Removes the previous friend's circle before the new one is drawn.
					if(_circle!=null){
						_circle.remove();
					}
					_accuracy = _users.get(i).acc;
					_latLng = new LatLng(_users.get(i).lat, _users.get(i).lon);
					// The zoom runs 500 ms later on the UI thread, while the circle below is drawn
					// at once.
					new SetIndividualZoomAsynTask().execute();
										setPrecisionCircle(_users.get(i).acc, new LatLng(_users.get(i).lat, _users.get(i).lon));
					// Returning false keeps the map's default click behaviour, which opens the
					// marker's info window and moves the camera to the marker.
					return false;
				}
			});

		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.all_user_map, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = true;
		switch(item.getItemId()){
		
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_center_all:
			setZoom();
			break;
			
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}
		return retorno;
	}

	/*
	 * Set a Marker for each friend locations
	 * */
	private void setAllFriendOnMap() {
		
		// Markers are added in list order so their indices match _users; an empty or null result
		// only shows a toast.
		_users = _dbTools.getAllLocationsUsers();

		if (_users == null || _users.size() == 0){
			Toast.makeText(this, string(R.string.VAUM_1), Toast.LENGTH_LONG).show();

		}else{
			
			for(int i=0;i<_users.size();i++){
				_usersMarkers.add(setFriendOnMap(_users.get(i)));
			}
			//Set zoom to links the users
			setZoom();
		}
	}
	
	/**
	 * Set the position of friend on map using the photo from agenda by his phone number
	 */
	private Marker setFriendOnMap(UserLocation user) {
		Marker markerUser;
		Bitmap b = _dbTools.getPhotoContact(this, user.getTelephone());
		BitmapDescriptor d;

		if(b != null) {
			// Photos are scaled to a square of _sizePhoto pixels, rounded and anchored at their
			// centre so they sit on the location; friends without a photo get the default red pin.
			b = Bitmap.createScaledBitmap(b, _sizePhoto, 
					_sizePhoto, true);
			d = BitmapDescriptorFactory.fromBitmap(Utils.roundCornerImage(b, 70f));

	
			markerUser = _map
					.addMarker(new MarkerOptions()
					.position(new LatLng(user.lat, user.lon))
					.title(_dbTools.getContactName(user.tel) + ", "+user.getDateExplicit())
					.snippet(user.toStringAddressUserMap())
					.icon(d)
					.anchor(0.5f, 0.5f));
		} else {
			d = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
			markerUser = _map
					.addMarker(new MarkerOptions()
					.position(new LatLng(user.lat, user.lon))
					.title(_dbTools.getContactName(user.tel) + ", "+user.getDateExplicit())
					.snippet(user.toStringAddressUserMap())
					.icon(d));
		}
	
		return markerUser;
	}
	
	/**
	 * Method to set a map area
	 * */
	private void setZoom(){
		// Location.distanceBetween writes the distance in metres into res[0].
		float[] res = new float[3];
		float dist=0;
		LatLng ponto1 = null;
		LatLng ponto2 = null;
		float zoom = 17.5f;

		ArrayList<UserLocation> lstUser = _dbTools.getAllLocationsUsers();
		
		if(lstUser != null){
			// An empty list also takes this branch, but then the loops do not run, the points stay
			// null and the camera does not move.
			if(lstUser.size() != 1){
				//Calculate the bigger distance between 2 users
				for(int i=0; i< lstUser.size(); i++){
					for(int j=0; j< lstUser.size(); j++){
						if(i!=j){
							Location.distanceBetween(lstUser.get(i).lat, lstUser.get(i).lon, lstUser.get(j).lat, lstUser.get(j).lon, res);
							
							if(res[0]>dist){
								ponto1 = new LatLng(lstUser.get(i).lat, lstUser.get(i).lon);
								ponto2 = new LatLng(lstUser.get(j).lat, lstUser.get(j).lon);
								dist = res[0];
							}
						}
					}
				}
				
				if(ponto1!=null && ponto2!=null){
					//Define zoom proportion to biggest distance between users
					zoom -= Math.log(1f/(1f/(dist/2/100))) / Math.log(2);
					if(zoom>17.5f)
						zoom = 17.5f;
					
					_map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((ponto1.latitude+ponto2.latitude)/2, (ponto1.longitude+ponto2.longitude)/2), zoom));
				}
			}else{
				// If have only one friend set the zoom of this
				if(lstUser.get(0).acc > 100) {
					// Zooms out one level each time the accuracy doubles above 100 m, so 400 m
					// gives 17.5 - 2 = 15.5.
					zoom -= Math.log(1f/(1f/(lstUser.get(0).acc/100))) / Math.log(2);
				}
				_map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lstUser.get(0).lat, lstUser.get(0).lon), zoom));
			}
		}
	}
	
	/**
	 * To set individual zoom when clicked on friend marker
	 */
	private void setIndividualZoom() {
		float zoom = 17.5f;
		// Same rule as the single-friend case in setZoom: accuracy of 100 m or less keeps zoom
		// 17.5.
		if(_accuracy > 100)
			zoom -= Math.log(1f/(1f/(_accuracy/100))) / Math.log(2);

		_map.animateCamera(CameraUpdateFactory.newLatLngZoom(_latLng, zoom));
	}
	
	/**
	 * Set the accuracy circle around the friend
	 */
	private void setPrecisionCircle(float accuracy, LatLng latLng){

		// The circle radius is the accuracy value, read by the map as metres.
		_circle = _map.addCircle(new CircleOptions()
        .center(latLng)
        .radius(accuracy)
        .strokeColor(0x8804B404)
        .strokeWidth(2f)
        .fillColor(0x2204B404));
	}
	
	/**
	 * Get string from resource
	 */
	private String string(int id) {
		return getResources().getString(id);
	}
	
	  /**
	   * Delays the individual zoom by 500 ms without blocking the UI thread.
	   */
	  private class SetIndividualZoomAsynTask extends AsyncTask <Void, Void, Void> {

		  @Override
		  protected void onProgressUpdate(Void... params) {
			  // onProgressUpdate runs on the UI thread, so the camera can be moved here after the
			  // background sleep.
			  setIndividualZoom();
		 }  
		
			@Override
			protected Void doInBackground(Void... params) {
				Utils.sleep(500L);
					
				publishProgress();
				return null;
			}
	    }
}
