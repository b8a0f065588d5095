package daniel.avila.localizator.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import daniel.avila.localizator.ApplicationLocalizator;
import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.Instruction;

import java.util.ArrayList;

/**
 * Asks the directions web service (url_directions setting) for a route and keeps its first leg:
 * the points of the line, the distance and duration texts and one instruction per step.
 */
public class RouteMap {

	private boolean _isRoute = false;
	private ArrayList<LatLng> _route = null;
	private ArrayList<Instruction> _instructions = null;
	private String _distance = null;
	private String _duration = null;

	/**
	 * Blocking; call it off the main thread. A failed request or a status other than OK leaves
	 * isRoute() false and keeps the previous route.
	 */
	public void obtainRoute(LatLng from, LatLng to, String mode, String avoid) {
		_isRoute = false;
		try {
			JsonObject json = Utils.readJson(ApplicationLocalizator.getInstance().getString(R.string.url_directions)
					+ "?origin=" + from.latitude + "," + from.longitude
					+ "&destination=" + to.latitude + "," + to.longitude
					+ "&mode=" + mode + (avoid.equals("N") ? "" : "&avoid=" + avoid) + "&sensor=false");
			if (!json.get("status").getAsString().equals("OK"))
				return;
			JsonObject leg = json.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("legs").get(0).getAsJsonObject();
			ArrayList<LatLng> route = new ArrayList<LatLng>();
			ArrayList<Instruction> instructions = new ArrayList<Instruction>();
			route.add(latLng(leg.getAsJsonObject("start_location")));
			for (JsonElement element : leg.getAsJsonArray("steps")) {
				JsonObject step = element.getAsJsonObject();
				route.add(latLng(step.getAsJsonObject("end_location")));
				instructions.add(new Instruction(text(step, "distance"), text(step, "duration"),
						step.get("html_instructions").getAsString(), step.has("maneuver") ? step.get("maneuver").getAsString() : null));
			}
			_distance = text(leg, "distance");
			_duration = text(leg, "duration");
			_route = route;
			_instructions = instructions;
			_isRoute = true;
		} catch (Exception e) {
			_isRoute = false;
		}
	}

	private static LatLng latLng(JsonObject location) {
		return new LatLng(location.get("lat").getAsDouble(), location.get("lng").getAsDouble());
	}

	private static String text(JsonObject object, String name) {
		return object.getAsJsonObject(name).get("text").getAsString();
	}

	public boolean isRoute() {
		return _isRoute;
	}

	public ArrayList<LatLng> getRoute() {
		return _route;
	}

	public String getDistance() {
		return _distance;
	}

	public String getDuration() {
		return _duration;
	}

	public ArrayList<Instruction> getInstructions() {
		return _instructions;
	}
}
