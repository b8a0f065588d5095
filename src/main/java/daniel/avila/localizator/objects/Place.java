/*
 * A saved place: a circle given by latitude, longitude and radius, with a name, a numeric id, an
 * owner telephone and an all-friends flag. The four constructors fill different subsets of fields.
 * Fields a constructor skips keep Java defaults: telephone null, id 0, flag false.
 */
package daniel.avila.localizator.objects;

public class Place{
	private String _telephone;
	private Double _latitude;
	private Double _longitude;
	private Float _radius;
	private String _placeName;
	private int _id;
	private boolean _allFriends;
	
	/**
	 * Leaves id at 0 and the flag false.
	 */
	public Place(String telephone, Double latitude, Double longitude, Float radius, String placeName){
		_telephone = telephone;
		_latitude = latitude;
		_longitude = longitude;
		_radius = radius;
		_placeName = placeName;
	}
	
	/**
	 * The flag arrives as text, and only the exact, case-sensitive "YES" sets it, so "yes" or "NO"
	 * give false. A null allFriends throws NullPointerException.
	 */
	public Place(int id, String telephone, Double latitude, Double longitude, Float radius, String placeName, String allFriends){
		_id = id;
		_telephone = telephone;
		_latitude = latitude;
		_longitude = longitude;
		_radius = radius;
		_placeName = placeName;
		if(allFriends.equals("YES"))_allFriends = true;
		else _allFriends = false;
	}
	
	/**
	 * Telephone stays null and the flag false.
	 */
	public Place(int id, Double latitude, Double longitude, Float radius, String placeName){
		_id = id;
		_latitude = latitude;
		_longitude = longitude;
		_radius = radius;
		_placeName = placeName;
	}
	
	/**
	 * Sets the flag directly from a boolean; telephone stays null.
	 */
	public Place(int id, Double latitude, Double longitude, Float radius, String placeName, boolean allFriends){
		_id = id;
		_latitude = latitude;
		_longitude = longitude;
		_radius = radius;
		_placeName = placeName;
		_allFriends = allFriends;
	}

	public String getTelephone() {
		return _telephone;
	}

	public void setTelephone(String _telephone) {
		this._telephone = _telephone;
	}

	public Double getLatitude() {
		return _latitude;
	}

	public void setLatitude(Double _latitude) {
		this._latitude = _latitude;
	}

	public Double getLongitude() {
		return _longitude;
	}

	public void setLongitude(Double _longitude) {
		this._longitude = _longitude;
	}

	public Float getRadius() {
		return _radius;
	}

	public void setRadius(Float _radius) {
		this._radius = _radius;
	}

	public String getPlaceName() {
		return _placeName;
	}

	public void setPlaceName(String _placeName) {
		this._placeName = _placeName;
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public boolean isAllFriends() {
		return _allFriends;
	}

	public void setAllFriends(boolean _allFriends) {
		this._allFriends = _allFriends;
	}	
}
