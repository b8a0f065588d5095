/*
 * Shows a map centred on a position passed in the launching intent, with a marker and a circle
 * whose radius starts at the passed accuracy plus 20. The action bar grows or shrinks the circle,
 * saves the current centre and radius as a named place, or lists the places stored for the passed
 * phone number. Picking one of those places enters a modify mode, where that place can be renamed,
 * re-flagged or removed. Every handler shares the position, radius and mode fields, and each
 * redraw removes the old marker and circle before drawMap adds new ones. After any database change
 * the "place_change" preference is set to "YES" and the menu is rebuilt.
 */
package daniel.avila.localizator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import daniel.avila.localizator.objects.Place;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

import java.util.ArrayList;

public class ViewPlaceMap extends SherlockFragmentActivity {
	private GoogleMap _map = null;
	/**
	 * Replaced on every redraw, so whoever calls drawMap must remove the previous marker first.
	 */
	private Marker _markerU = null;
	private Circle _area = null;
	private DbTools _dbTools = null;
	/**
	 * Switches the menu, the title, the marker snippet and the circle colours between browsing and
	 * editing a stored place.
	 */
	private boolean _enableModifyMode = false;
	private Context _context;
	/**
	 * Id of the place being edited, taken from the submenu item id that selected it.
	 */
	private int _idPlaceModify = -1;
	private String _placeName = "";
	private boolean _allFriends = false;
	private double _latitude, _longitude;
	private float _radius;
	private String _tel;
	private String _user;
	/**
	 * Values from the intent, kept so setInitialView can return here after modify mode has
	 * overwritten the working fields.
	 */
	private double _latitudeOriginal, _longitudeOriginal;
	private float _radiusOriginal;
	/**
	 * Reloaded each time the menu is built; getPlace and isItemMenuPlace search this list.
	 */
	private ArrayList<Place> _places = null;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this._dbTools = new DbTools(LocalizatorDb.getDb(this));
		this._context = this;

		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_bg_black));
		this.getSupportActionBar().setSplitBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_bg_black));
		this.setContentView(R.layout.activity_view_place_map);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// When the map is null, no listener is set, the extras are never read and nothing is
		// drawn.
		this._map = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapa3)).getMap();
		// Check if we were successful in obtaining the map.
		if (this._map != null) {
			this._map.getUiSettings().setZoomControlsEnabled(false);
			this._map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// Every camera move recentres the marker and circle on the camera target, then
					// animates to that centre at the current zoom.
					_latitude = position.target.latitude;
					_longitude = position.target.longitude;
					_markerU.remove();
					_area.remove();
					drawMap();
					setZoom(position.zoom);
				}

			});

			// Must run before drawMap, because drawMap and drawCircle read the position, radius
			// and _tel that it fills in.
			this.obtainExtras();
			this.drawMap();
			this.setZoom(-1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// If Play services does not report SUCCESS, the library's error dialog is shown with
		// request code 1; it may return null, in which case nothing is shown.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
			if (errorDialog != null) {
				errorDialog.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		if (!this._enableModifyMode) {
			inflater.inflate(R.menu.view_place_map, menu);
			// Reading the places again on each build is what lets invalidateOptionsMenu show
			// added, renamed or removed places.
			this._places = this._dbTools.getAllPlaceFriend(this._tel);
			if ((this._places != null) && (this._places.size() > 0)) {
				SubMenu subMenu1 = menu.addSubMenu(this.getString(R.string.VPM_5));
				for (int i = 0; i < this._places.size(); i++) {
					// Each item's id is the place id, which is how the default branch of
					// onOptionsItemSelected recognises a place.
					subMenu1.add(0, this._places.get(i).getId(), 0, this._places.get(i).getPlaceName());
				}
				MenuItem subMenu1Item = subMenu1.getItem();
				subMenu1Item.setIcon(R.drawable.ic_menu_myplaces);
				subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			this.getSupportActionBar().setTitle(this.getString(R.string.title_activity_view_place_map));
		}
		else {
			inflater.inflate(R.menu.view_place_map_modify, menu);
			this.getSupportActionBar().setTitle(this.getString(R.string.VPM_10) + " " + this._placeName);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// In modify mode, Up returns to the starting view instead of closing the activity.
			if (this._enableModifyMode == true) {
				// Set initial view again
				this.setInitialView();
				this.invalidateOptionsMenu();
				result = false;
			}
			else {
				this.finish();
			}
			break;
		// The zoom items change the circle radius, and setZoom(-1) then derives the camera zoom
		// from that new radius.
		case R.id.menu_plus_zoom:
			this.plusZoom();
			this.setZoom(-1);
			break;
		case R.id.menu_add_place:
			this.confirmAddPlace();
			break;
		case R.id.menu_minus_zoom:
			this.minusZoom();
			this.setZoom(-1);
			break;
		case R.id.menu_modify_place:
			this.confirmModifyPlace();
			break;
		case R.id.menu_remove_place:
			this.confirmRemovePlace();
			break;
		default:
			// Unmatched ids are checked against the loaded places; a match copies that place into
			// the working fields, while the original fields stay untouched for setInitialView.
			if (this.isItemMenuPlace(item.getItemId())) {
				this._enableModifyMode = true;
				this._idPlaceModify = item.getItemId();
				Place p = this.getPlace(this._idPlaceModify);
				this._latitude = p.getLatitude();
				this._longitude = p.getLongitude();
				this._radius = p.getRadius();
				this._placeName = p.getPlaceName();
				this._allFriends = p.isAllFriends();
				this._markerU.remove();
				this._area.remove();
				this.drawMap();
				this.setZoom(-1);
				this.invalidateOptionsMenu();
			}
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back behaves like Up: in modify mode it leaves the mode rather than the activity.
			if (this._enableModifyMode == true) {
				// Set initial view again
				this.setInitialView();
				this.invalidateOptionsMenu();
				result = false;
			}
			else {
				result = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	/**
	 * The negative button saves. A blank or whitespace-only name shows a toast and reopens the
	 * dialog; otherwise the current centre and radius are inserted together with the checkbox
	 * state. The positive button only closes the dialog.
	 */
	private void confirmAddPlace() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = this.getLayoutInflater();

		alertDialogBuilder.setCancelable(false);
		final View layout = inflater.inflate(R.layout.name_place_layout, null);
		alertDialogBuilder.setView(layout);

		alertDialogBuilder.setNegativeButton(this.getString(R.string.VPM_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String namePlace = ((EditText) layout.findViewById(R.id.textViewPlaceName)).getText().toString();
				if (namePlace.trim().length() == 0) {
					Toast.makeText(_context, ViewPlaceMap.this.getString(R.string.VPM_3), Toast.LENGTH_LONG).show();
					ViewPlaceMap.this.confirmAddPlace();
				}
				else {
					_dbTools.insertNewPlace(new Place(_tel, _latitude, _longitude, _radius, namePlace), ((CheckBox) layout
							.findViewById(R.id.checkBoxAddAllFriends)).isChecked());
					_dbTools.setPreference("place_change", "YES");
					Toast.makeText(_context, ViewPlaceMap.this.getString(R.string.VPM_4), Toast.LENGTH_LONG).show();
					ViewPlaceMap.this.invalidateOptionsMenu();
				}
			}
		});

		alertDialogBuilder.setPositiveButton(this.getString(R.string.VPM_2), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog helpDialog = alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}

	/**
	 * Uses the same layout as adding a place, prefilled with the edited place's name and flag. A
	 * save updates the place with id _idPlaceModify, then returns to the starting view.
	 */
	private void confirmModifyPlace() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final LayoutInflater inflater = this.getLayoutInflater();

		alertDialogBuilder.setCancelable(false);
		final View layout = inflater.inflate(R.layout.name_place_layout, null);
		alertDialogBuilder.setView(layout);
		((CheckBox) layout.findViewById(R.id.checkBoxAddAllFriends)).setChecked(this._allFriends);
		((EditText) layout.findViewById(R.id.textViewPlaceName)).setText(this._placeName);

		alertDialogBuilder.setNegativeButton(this.getString(R.string.VPM_11), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String namePlace = ((EditText) layout.findViewById(R.id.textViewPlaceName)).getText().toString();
				if (namePlace.trim().length() == 0) {
					Toast.makeText(_context, ViewPlaceMap.this.getString(R.string.VPM_3), Toast.LENGTH_LONG).show();
					ViewPlaceMap.this.confirmModifyPlace();
				}
				else {
					_dbTools.updatePlace(new Place(_idPlaceModify, _latitude, _longitude, _radius, namePlace, ((CheckBox) layout
							.findViewById(R.id.checkBoxAddAllFriends)).isChecked()));
					_dbTools.setPreference("place_change", "YES");
					// Set initial view again
					ViewPlaceMap.this.setInitialView();
					Toast.makeText(_context, ViewPlaceMap.this.getString(R.string.VPM_13), Toast.LENGTH_LONG).show();
					ViewPlaceMap.this.invalidateOptionsMenu();
				}
			}
		});

		alertDialogBuilder.setPositiveButton(this.getString(R.string.VPM_12), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog helpDialog = alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}

	/**
	 * Confirming deletes the place with id _idPlaceModify and restores the view from the intent.
	 */
	private void confirmRemovePlace() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(this.getString(R.string.VPM_8) + " \"" + this._placeName + "\"?");
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setNegativeButton(this.getString(R.string.VPM_6), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Remove selected place
				_dbTools.removePlace(_idPlaceModify);
				_dbTools.setPreference("place_change", "YES");
				// Set initial view.
				ViewPlaceMap.this.setInitialView();
				Toast.makeText(_context, ViewPlaceMap.this.getString(R.string.VPM_9), Toast.LENGTH_LONG).show();
				ViewPlaceMap.this.invalidateOptionsMenu();
			}
		});
		alertDialogBuilder.setPositiveButton(this.getString(R.string.VPM_7), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog helpDialog = alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}

	/**
	 * Reads the intent extras; the radius is ACCURACY plus 20, so an accuracy of 30 gives a radius
	 * of 50.
	 */
	private void obtainExtras() {
		Bundle bundle = this.getIntent().getExtras();
		this._latitude = bundle.getDouble("LATITUDE");
		this._longitude = bundle.getDouble("LONGITUDE");
		this._radius = bundle.getFloat("ACCURACY");
		this._tel = bundle.getString("TEL");
		this._user = bundle.getString("USER");
		this._radius = this._radius + 20; // Extra power to circle
		this._latitudeOriginal = this._latitude;
		this._longitudeOriginal = this._longitude;
		this._radiusOriginal = this._radius;
	}

	/**
	 * Adds the marker at the current centre, titled with the passed user name; in modify mode the
	 * place name becomes its snippet. It then draws the circle.
	 */
	private void drawMap() {
		// Marker
		this._markerU = this._map.addMarker(new MarkerOptions().position(new LatLng(this._latitude, this._longitude))
				.title(this._user).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		if (this._enableModifyMode == true) {
			this._markerU.setSnippet(this._placeName);
		}
		this._markerU.showInfoWindow();
		// Draw circle
		this.drawCircle();
	}

	/**
	 * Starts from zoom 17.5 and, when the radius is above 100, subtracts log2(radius/100); the
	 * nested reciprocals reduce to radius/100. A radius of 400 gives 17.5 − 2 = 15.5, and 800
	 * gives 14.5. An inzoom of −1 requests this computed zoom; any other value is used as given.
	 */
	private void setZoom(float inzoom) {
		float zoom = 17.5f;
		// Set zoom according to the circle radius.
		if (this._radius > 100) {
			zoom = zoom - (float) (Math.log(1f / (1f / (this._radius / 100f))) / Math.log(2));
		}
		if (inzoom == -1) {
			this._map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this._latitude, this._longitude), zoom));
		}
		else {
			this._map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(this._latitude, this._longitude), inzoom));
		}
	}

	/**
	 * Picks one of three colour pairs: one for modify mode, one when _tel equals the stored
	 * "telephone" preference, and the default otherwise.
	 */
	private void drawCircle() {
		int colorFill = 0x2204B404;
		int colorBorder = 0x8804B404;
		if (this._enableModifyMode == true) {
			colorFill = 0x22FE2E2E;
			colorBorder = 0x88FE2E2E;
		}
		else {
			if (this._tel.equals(this._dbTools.getPreference("telephone", "tel"))) {
				// Area circle of user
				colorFill = 0x222E64FE;
				colorBorder = 0x882E64FE;
			}
		}

		// Area
		this._area = this._map.addCircle(new CircleOptions().center(new LatLng(this._latitude, this._longitude)).radius(this._radius)
				.strokeColor(colorBorder).strokeWidth(2).fillColor(colorFill));
	}

	/**
	 * Leaves modify mode and redraws at the intent's position and radius. Callers rebuild the menu
	 * afterwards to swap the menu items.
	 */
	private void setInitialView() {
		this._enableModifyMode = false;
		this._latitude = this._latitudeOriginal;
		this._longitude = this._longitudeOriginal;
		this._radius = this._radiusOriginal;
		this._markerU.remove();
		this._area.remove();
		this.drawMap();
		this.setZoom(-1);
	}

	private void plusZoom() {
		// The step grows with the radius: +50 above 500, +10 above 250, +5 otherwise. For example,
		// 260 becomes 270 and 510 becomes 560. A step that would reach 300000 is skipped. Only the
		// circle is redrawn; the marker stays.
		float LIMIT = 300000;
		if (this._radius > 500) {
			this._radius = (this._radius + 50 < LIMIT) ? this._radius + 50 : this._radius;
		}
		else {
			if (this._radius > 250) {
				this._radius = (this._radius + 10 < LIMIT) ? this._radius + 10 : this._radius;
			}
			else {
				this._radius = (this._radius + 5 < LIMIT) ? this._radius + 5 : this._radius;
			}
		}
		if (this._area != null) {
			this._area.remove();
		}
		this.drawCircle();
	}

	/**
	 * Uses the same steps as plusZoom, but subtracting. A step that would bring the radius to zero
	 * or below is skipped, so 3 stays 3 while 505 becomes 455.
	 */
	private void minusZoom() {
		if (this._radius > 500) {
			this._radius = (this._radius - 50 > 0) ? this._radius - 50 : this._radius;
		}
		else {
			if (this._radius > 250) {
				this._radius = (this._radius - 10 > 0) ? this._radius - 10 : this._radius;
			}
			else {
				this._radius = (this._radius - 5 > 0) ? this._radius - 5 : this._radius;
			}
		}
		if (this._area != null) {
			this._area.remove();
		}
		this.drawCircle();
	}

	/**
	 * Linear search by id. It returns null when the list is null or the id is absent; the only
	 * caller checks isItemMenuPlace first.
	 */
	private Place getPlace(int idPlace) {
		if (this._places != null) {
			for (int i = 0; i < this._places.size(); i++) {
				if (this._places.get(i).getId() == idPlace) {
					return this._places.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getPlace, reporting only whether the id belongs to a loaded place.
	 */
	private boolean isItemMenuPlace(int idPlace) {
		if (this._places != null) {
			for (int i = 0; i < this._places.size(); i++) {
				if (this._places.get(i).getId() == idPlace) {
					return true;
				}
			}
		}
		return false;
	}

}
