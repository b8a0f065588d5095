/*
 * Holds the address parts of a reverse-geocoded position, from street number up to country, as
 * nine nullable strings that all start null. They follow the same order as UserLocation's str to
 * cou fields. The accessors copy values in and out with no checks or conversion, so any part that
 * is never set reads back as null.
 */
package daniel.avila.localizator.objects;

public class ReverserGeocoder {
	private String _streetNumber = null;
	private String _route = null;
	private String _neighborhood = null;
	private String _sublocality = null;
	private String _locality = null;
	/**
	 * Three administrative-area levels are kept separately; callers must not assume level 1, 2 or
	 * 3 is present.
	 */
	private String _administrativeAreaLevel3 = null;
	private String _administrativeAreaLevel2 = null;
	private String _administrativeAreaLevel1 = null;
	private String _country = null;
	
	public String get_streetNumber() {
		return _streetNumber;
	}
	public void set_streetNumber(String _streetNumber) {
		this._streetNumber = _streetNumber;
	}
	
	public String get_route() {
		return _route;
	}
	public void set_route(String _route) {
		this._route = _route;
	}
	
	public String get_neighborhood() {
		return _neighborhood;
	}
	public void set_neighborhood(String _neighborhood) {
		this._neighborhood = _neighborhood;
	}
	
	public String get_sublocality() {
		return _sublocality;
	}
	public void set_sublocality(String _sublocality) {
		this._sublocality = _sublocality;
	}
	
	public String get_locality() {
		return _locality;
	}
	public void set_locality(String _locality) {
		this._locality = _locality;
	}
	
	public String get_administrativeAreaLevel3() {
		return _administrativeAreaLevel3;
	}
	public void set_administrativeAreaLevel3(String _administrativeAreaLevel3) {
		this._administrativeAreaLevel3 = _administrativeAreaLevel3;
	}
	
	public String get_administrativeAreaLevel2() {
		return _administrativeAreaLevel2;
	}
	public void set_administrativeAreaLevel2(String _administrativeAreaLevel2) {
		this._administrativeAreaLevel2 = _administrativeAreaLevel2;
	}
	
	public String get_administrativeAreaLevel1() {
		return _administrativeAreaLevel1;
	}
	public void set_administrativeAreaLevel1(String _administrativeAreaLevel1) {
		this._administrativeAreaLevel1 = _administrativeAreaLevel1;
	}
	
	public String get_country() {
		return _country;
	}
	public void set_country(String _country) {
		this._country = _country;
	}
}
