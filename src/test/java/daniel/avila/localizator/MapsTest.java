/*
 * Tests the map screens on Robolectric: the map of all friends, one friend's map with its menus
 * and route, the map settings screen, and the places editor. Helpers chain the screens. friendMap
 * stores Ana's location and a device fix, then opens her map by tapping her row on the main
 * screen. placeMap continues from there into the places editor. The tests check the markers,
 * circles, polylines, camera and listeners that the map object records, together with toasts and
 * database preferences.
 */
package daniel.avila.localizator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackEndServer;
import daniel.avila.localizator.objects.Place;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.preferences.PreferencesMap;

import java.util.ArrayList;
import java.util.List;

public class MapsTest extends AppTestBase {
	static final String ANA = "+34600000002";
	/**
	 * Ana's stored position. Its DMS and rounded decimal forms are checked in oneFriendMap.
	 */
	static final LatLng AT_ANA = new LatLng(40.41694, -3.70351);

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static GoogleMap map(FragmentActivity a, int id) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/**
	 * Takes the next activity that a has started and checks its class. Every call consumes one
	 * started intent.
	 */
	static Intent started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void locate(String tel, double lat, double lon, float acc) {
		// The address is one underscore-separated string; the marker snippet "Sol, Puerta del Sol,
		// 7" is built from some of its fields.
		db.updateUsersPositions(new ArrayList<>(List.of(new UserLocation(tel, lat, lon, acc, "GPS", "17-12-2020 10:00:00", false,
				"7_Puerta del Sol_Sol_Centro_Madrid_null_Madrid_Comunidad_Spain"))));
	}

	/**
	 * Adds Ana as a device contact, copies contacts into the database and opens the main screen.
	 */
	MainActivity main() {
		addContact("Ana", "600000002");
		db.updateContact(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Ana's map, opened by a click on her row, with a device fix about 400 m from her. */
	ActivityController<ViewUserMap> friendMap() {
		db.setPreference("telephone", ME);
		locate(ANA, AT_ANA.latitude, AT_ANA.longitude, 30);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.42);
		fix.setLongitude(-3.70);
		fix.setAccuracy(20);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity m = main();
		((ListView) m.findViewById(R.id.listViewFriends)).performItemClick(null, 0, 0);
		return Robolectric.buildActivity(ViewUserMap.class, started(m, ViewUserMap.class)).setup();
	}

	static void howGo(Activity a) {
		select(a, R.id.menu_how_go);
		// In this dialog the negative button confirms the route request.
		press(AlertDialog.BUTTON_NEGATIVE);
	}

	ViewPlaceMap placeMap() {
		ViewUserMap u = friendMap().get();
		select(u, R.id.menu_places_management);
		return Robolectric.buildActivity(ViewPlaceMap.class, started(u, ViewPlaceMap.class)).setup().get();
	}

	@Test
	public void allFriendsMap() {
		// With no friend locations stored, the map shows the empty-state toast and no markers.
		GoogleMap empty = map(Robolectric.buildActivity(ViewAllUserMap.class).setup().get(), R.id.mapa2);
		assertEquals(s(R.string.VAUM_1), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.markers.isEmpty());
		locate(ANA, 40.0, -3.0, 30);
		locate("+34600000003", 40.1, -3.0, 50);
		locate("+34600000004", 41.0, -4.0, 70);
		MainActivity m = main();
		select(m, R.id.menu_all_friends);
		GoogleMap map = map(Robolectric.buildActivity(ViewAllUserMap.class, started(m, ViewAllUserMap.class)).setup().get(), R.id.mapa2);
		assertEquals(3, map.markers.size());
		assertTrue(map.markers.get(0).getTitle().matches("Ana, .*10:00"));
		assertEquals("Sol, Puerta del Sol, 7", map.markers.get(0).getSnippet());
		// The camera targets the middle of the markers' bounds: latitudes 40.0 to 41.0 and
		// longitudes -4.0 to -3.0 give (40.5, -3.5).
		assertEquals(new LatLng(40.5, -3.5), map.camera.target);
		map.markerClickListener.onMarkerClick(map.markers.get(0));
		// Each marker click replaces the accuracy circle, so after two clicks one circle remains.
		// It sits on the third marker with that fix's 70 m accuracy.
		map.markerClickListener.onMarkerClick(map.markers.get(2));
		assertEquals(1, map.circles.size());
		assertEquals(map.markers.get(2).getPosition(), map.circles.get(0).getCenter());
		assertEquals(70, map.circles.get(0).getRadius(), 0);
	}

	@Test
	public void oneFriendMap() {
		// The stored map type "S" makes the map open as satellite.
		db.setPreference("type_map", "S");
		ViewUserMap a = friendMap().get();
		Bundle x = a.getIntent().getExtras();
		assertEquals("Ana", x.getString("USER"));
		GoogleMap map = map(a, R.id.mapa);
		assertEquals(AT_ANA, map.markers.get(0).getPosition());
		assertTrue(map.markers.get(0).getTitle().matches("Ana, .*10:00"));
		assertEquals(30, map.circles.get(0).getRadius(), 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType);
		select(a, R.id.menu_item_group_map_terrain);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mapType);
		select(a, R.id.menu_more_info);
		// DMS form: 0.41694° × 60 = 25.0164'. The remaining 0.0164 × 60 = 1.0''. The longitude is
		// shown without its sign and with the "O" letter: 0.70351 × 60 = 42.21', and 0.2106 × 60 =
		// 12.6''.
		assertEquals("Latitude: 40º 25' 1.0'' N\nLongitude: 3º 42' 12.6'' O\nAccuracy: 30 m", ShadowToast.getTextOfLatestToast());
		db.setPreference("type_coordinates", "DDD");
		select(a, R.id.menu_more_info);
		assertEquals("Latitude: 40.4169\nLongitude: -3.7035\nAccuracy: 30 m", ShadowToast.getTextOfLatestToast());
		// The camera is moved away first, so "center" must move it back to Ana.
		map.camera = new CameraPosition(new LatLng(0, 0), 3);
		select(a, R.id.menu_center);
		assertEquals(AT_ANA, map.camera.target);
		select(a, R.id.menu_alerts);
		assertEquals(s(R.string.VUM_29), dialogMessage());
		select(a, R.id.menu_places_management);
		Intent p = started(a, ViewPlaceMap.class);
		assertEquals(AT_ANA.latitude, p.getDoubleExtra("LATITUDE", 0), 0);
		assertEquals(AT_ANA.longitude, p.getDoubleExtra("LONGITUDE", 0), 0);
		assertEquals(30, p.getFloatExtra("ACCURACY", 0), 0);
		assertEquals(ANA, p.getStringExtra("TEL"));
		assertEquals("Ana", p.getStringExtra("USER"));
		assertTrue(optionsMenu(a).findItem(R.id.menu_how_go).isVisible());
		// The route option is hidden on the user's own map, where TEL equals ME.
		ViewUserMap own = Robolectric.buildActivity(ViewUserMap.class, new Intent(a.getIntent()).putExtra("TEL", ME)).setup().get();
		assertFalse(optionsMenu(own).findItem(R.id.menu_how_go).isVisible());
	}

	@Test // A failed long-click pick can be picked again, and a new fetch takes the current fix; the no-fix branch (15 tries of 1 s) is left out for time
	public void route() throws Exception {
		ViewUserMap a = friendMap().get();
		GoogleMap map = map(a, R.id.mapa);
		server.stop();
		select(a, R.id.menu_how_go);
		// The back end is down, so the route request fails with VUM_20 and draws no polyline.
		assertEquals(s(R.string.VUM_27) + " \"Ana\"?", dialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> s(R.string.VUM_20).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(map.polylines.isEmpty());
		LatLng picked = new LatLng(40.41, -3.69);
		// A long click picks a destination and opens a confirm dialog. The toast is reset so that
		// a second failure with the same text can be seen.
		map.mapLongClickListener.onMapLongClick(picked);
		ShadowToast.reset();
		press(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> s(R.string.VUM_20).equals(ShadowToast.getTextOfLatestToast()));
		map.mapLongClickListener.onMapLongClick(picked);
		// After the failed pick, a new long click opens the dialog again. The neutral button
		// closes it without asking for a route.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		press(AlertDialog.BUTTON_NEUTRAL);
		Location coarser = new Location(LocationManager.GPS_PROVIDER);
		coarser.setLatitude(40.43);
		coarser.setLongitude(-3.71);
		coarser.setAccuracy(50);
		// A new last known fix is set before the back end comes back. The route must start from it
		// (40.43, -3.71) and not from the first fix at (40.42, -3.70).
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, coarser);
		server = BackEndServer.start(8088);
		howGo(a);
		waitFor(() -> !map.polylines.isEmpty());
		assertEquals(List.of(new LatLng(40.43, -3.71), AT_ANA), map.polylines.get(0).getPoints());
		String toast = ShadowToast.getTextOfLatestToast();
		MenuBuilder menu = optionsMenu(a);
		assertEquals(s(R.string.menu_remove_route), menu.findItem(R.id.menu_how_go).getTitle().toString());
		assertTrue(menu.findItem(R.id.menu_instructions).isVisible());
		select(a, R.id.menu_instructions);
		ListView steps = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		View step = steps.getAdapter().getView(0, null, steps);
		assertEquals("Head south to destination", ((TextView) step.findViewById(R.id.textViewInstruction)).getText().toString());
		String distance = ((TextView) step.findViewById(R.id.textViewDistance)).getText().toString();
		// The route toast starts with the distance that the first instruction shows.
		assertTrue(toast, toast.startsWith(s(R.string.VUM_13) + ": " + distance + "\n"));
		select(a, R.id.menu_how_go);
		// Choosing the same menu item again, now titled "remove route", clears the polyline.
		assertTrue(map.polylines.isEmpty());
	}

	@Test
	public void mapSettings() throws Exception {
		ActivityController<ViewUserMap> c = friendMap();
		GoogleMap map = map(c.get(), R.id.mapa);
		howGo(c.get());
		waitFor(() -> !map.polylines.isEmpty());
		Polyline first = map.polylines.get(0);
		select(c.get(), R.id.menu_setting_map);
		Intent i = started(c.get(), PreferencesMap.class);
		// The map is paused while the settings screen is in front, as it would be when the user
		// switches screens.
		c.pause();
		ActivityController<PreferencesMap> p = Robolectric.buildActivity(PreferencesMap.class, i).setup();
		SharedPreferences sp = p.get().getPreferenceScreen().getSharedPreferences();
		sp.edit().putBoolean("type_coordinates", true).commit();
		assertEquals("DDD", db.getPreference("type_coordinates", ""));
		assertEquals(s(R.string.PA_3), ShadowToast.getTextOfLatestToast());
		sp.edit().putBoolean("type_coordinates", false).commit();
		assertEquals("DMS", db.getPreference("type_coordinates", ""));
		assertEquals(s(R.string.PA_4), ShadowToast.getTextOfLatestToast());
		sp.edit().putString("type_mode", "walking").commit();
		assertEquals("walking", db.getPreference("type_mode", ""));
		// Changing a setting does not set change_map yet. It is set to "YES" when the settings
		// screen pauses, and it stays "YES" over further pauses.
		assertEquals("NO", db.getPreference("change_map", ""));
		p.pause();
		assertEquals("YES", db.getPreference("change_map", ""));
		p.stop().restart().resume().pause();
		assertEquals("YES", db.getPreference("change_map", ""));
		c.resume();
		// When the map resumes with change_map set, the route is fetched again: exactly one
		// polyline remains, it is a new object, and the flag goes back to "NO".
		waitFor(() -> map.polylines.size() == 1 && map.polylines.get(0) != first);
		assertEquals("NO", db.getPreference("change_map", ""));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(s(R.string.VUM_9)));
	}

	@Test // 5 m steps up to 250, 10 up to 500, 50 above; never down to 0
	public void placeRadiusSteps() {
		ViewPlaceMap a = placeMap();
		GoogleMap map = map(a, R.id.mapa3);
		// The editor starts with a 50 m circle.
		assertEquals(50, map.circles.get(0).getRadius(), 0);
		int plus = R.id.menu_plus_zoom, minus = R.id.menu_minus_zoom;
		// Each row is {button, presses, expected radius}. The minus button takes 50 down to 5 in
		// nine steps, and the other eleven presses leave it at 5. Then 49 × 5 gives 250, one more
		// gives 255, 25 × 10 gives 505, and one step of 50 gives 555. Going down, 555 and then 505
		// each drop by 50, to 455.
		int[][] steps = {{minus, 20, 5}, {plus, 49, 250}, {plus, 1, 255}, {plus, 25, 505}, {plus, 1, 555}, {minus, 1, 505}, {minus, 1, 455}};
		for (int[] step : steps) {
			for (int i = 0; i < step[1]; i++)
				select(a, step[0]);
			assertEquals(step[2], map.circles.get(0).getRadius(), 0);
		}
		assertEquals(1, map.circles.size());
	}

	@Test // A pan moves the area; add (a name is needed), choose, modify, remove
	public void places() {
		ViewPlaceMap a = placeMap();
		GoogleMap map = map(a, R.id.mapa3);
		LatLng centre = new LatLng(41.0, 2.0);
		// A pan calls the camera listener, which moves the one marker and circle to the new
		// centre.
		map.cameraChangeListener.onCameraChange(new CameraPosition(centre, 12));
		assertEquals(centre, map.markers.get(0).getPosition());
		assertEquals(centre, map.circles.get(0).getCenter());
		assertEquals(1, map.markers.size());
		assertEquals(1, map.circles.size());
		select(a, R.id.menu_add_place);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty name shows the VPM_3 toast and opens a new dialog.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(s(R.string.VPM_3), ShadowToast.getTextOfLatestToast());
		AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(named != empty && named.isShowing());
		// getAllPlaceFriend returns null, not an empty list, when there are no places.
		assertNull(db.getAllPlaceFriend(ANA));
		((EditText) named.findViewById(R.id.textViewPlaceName)).setText("Home");
		((CheckBox) named.findViewById(R.id.checkBoxAddAllFriends)).setChecked(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		// With "add to all friends" checked, the place is also read back under this number, with
		// the panned centre as its position.
		Place p = db.getAllPlaceFriend("+34699999999").get(0);
		assertEquals("Home", p.getPlaceName());
		assertEquals(centre, new LatLng(p.getLatitude(), p.getLongitude()));
		assertEquals("YES", db.getPreference("place_change", ""));
		// Each place has a menu item whose id is the place id, so selecting that id chooses the
		// place.
		assertEquals("Home", optionsMenu(a).findItem(p.getId()).getTitle().toString());
		select(a, p.getId());
		assertNotNull(optionsMenu(a).findItem(R.id.menu_modify_place));
		assertEquals(s(R.string.VPM_10) + " Home", a.getSupportActionBar().getTitle());
		select(a, R.id.menu_plus_zoom);
		select(a, R.id.menu_modify_place);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewPlaceName)).setText("Work");
		press(AlertDialog.BUTTON_NEGATIVE);
		p = db.getAllPlaceFriend(ANA).get(0);
		assertEquals("Work", p.getPlaceName());
		// The one plus press after choosing the place raised its radius from 50 to 55, and modify
		// saved it along with the new name.
		assertEquals(55, p.getRadius(), 0);
		select(a, p.getId());
		select(a, R.id.menu_remove_place);
		press(AlertDialog.BUTTON_NEGATIVE);
		// After removal, Ana has no places and the query returns null again.
		assertNull(db.getAllPlaceFriend(ANA));
	}
}
