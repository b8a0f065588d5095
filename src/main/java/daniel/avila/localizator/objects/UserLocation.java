/*
 * A snapshot of one user's location: telephone, coordinates, accuracy, source, date string and
 * lock flag, plus nine optional address parts. It converts to and from two text forms: the
 * underscore-joined address used for SQLite, and a '$'/'%'-separated location string. It also
 * formats coordinates as degrees, minutes and seconds, the date as a relative label, and the
 * address for display. Instances are ordered by their parsed "dd-MM-yyyy HH:mm:ss" date.
 */
package daniel.avila.localizator.objects;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserLocation implements Comparable<UserLocation>, Serializable {
	private static final long serialVersionUID = 1L;

	public String tel = null;
	public String use = null;
	public double lat = 0;
	public double lon = 0;
	public float acc = 0;
	public String sys = null;
	public String dat = null;
	public boolean lock = false;
	public String str = null;
	public String rou = null;
	public String nei = null;
	public String sub = null;
	public String loc = null;
	public String ad3 = null;
	public String ad2 = null;
	public String ad1 = null;
	public String cou = null;
	/**
	 * Both flags false keep the bitmap out of Gson only when Gson is built to honour Expose
	 * annotations; otherwise the annotation is ignored.
	 */
	@Expose(serialize=false, deserialize=false)
	public Bitmap photo;

	public UserLocation(String telephone, double latitude, double longitude, float accuracy, String systemLocation, String date, boolean lock) {
		this.tel = telephone;
		this.lat = latitude;
		this.lon = longitude;
		this.acc = accuracy;
		this.sys = systemLocation;
		this.dat = date;
		this.lock = lock;
	}
	
	/**
	 * After the basic fields, fills the nine address parts from an underscore-joined string such
	 * as the one getAddressToSqliteBbdd produces.
	 */
	public UserLocation(String telephone, double latitude, double longitude, float accuracy, String systemLocation, String date, boolean lock, String addressLocation) {
		this.tel = telephone;
		this.lat = latitude;
		this.lon = longitude;
		this.acc = accuracy;
		this.sys = systemLocation;
		this.dat = date;
		this.lock = lock;
		this.setAddressLocationFromBbdd(addressLocation);
	}


	public void setAddressLocation(String streetNumber,
			String route,
			String neighborhood,
			String sublocality,
			String locality,
			String administrativeAreaLevel3,
			String administrativeAreaLevel2,
			String administrativeAreaLevel1,
			String country) {
		this.str = streetNumber;
		this.rou = route;
		this.nei = neighborhood;
		this.sub = sublocality;
		this.loc = locality;
		this.ad3 = administrativeAreaLevel3;
		this.ad2 = administrativeAreaLevel2;
		this.ad1 = administrativeAreaLevel1;
		this.cou = country;
	}
	
	/**
	 * Splits on runs of underscores and reads pieces 0 to 8, turning the text "null" into a real
	 * null; "1_R_null_null_L_null_null_null_C" gives str "1", rou "R", loc "L", cou "C" and nulls
	 * elsewhere. Parts must be non-empty and free of underscores, since a run counts as one
	 * separator; fewer than nine pieces throws ArrayIndexOutOfBoundsException.
	 */
	public void setAddressLocationFromBbdd(String addressLocation) {
		this.str = (addressLocation.split("[_]+")[0].equals("null")) ? null : addressLocation.split("[_]+")[0];
		this.rou = (addressLocation.split("[_]+")[1].equals("null")) ? null : addressLocation.split("[_]+")[1];
		this.nei	 = (addressLocation.split("[_]+")[2].equals("null")) ? null : addressLocation.split("[_]+")[2];
		this.sub = (addressLocation.split("[_]+")[3].equals("null")) ? null : addressLocation.split("[_]+")[3];
		this.loc = (addressLocation.split("[_]+")[4].equals("null")) ? null : addressLocation.split("[_]+")[4];
		this.ad3 = (addressLocation.split("[_]+")[5].equals("null")) ? null : addressLocation.split("[_]+")[5];
		this.ad2 = (addressLocation.split("[_]+")[6].equals("null")) ? null : addressLocation.split("[_]+")[6];
		this.ad1 = (addressLocation.split("[_]+")[7].equals("null")) ? null : addressLocation.split("[_]+")[7];
		this.cou = (addressLocation.split("[_]+")[8].equals("null")) ? null : addressLocation.split("[_]+")[8];
	}

	public String getTelephone() {
		return tel;
	}

	/**
	 * A single '%' separates the fix fields from the address parts, and '$' separates the rest; a
	 * null part appears as "null", as in "...$false%null$...".
	 */
	public String getLocation() {
		return this.lat	 + "$" + 
				this.lon + "$" + 
				this.acc + "$" +
				this.sys + "$" +
				this.dat + "$" +
				this.lock + "%" +
				this.str + "$" +
				this.rou + "$" +
				this.nei + "$" +
				this.sub + "$" +
				this.loc + "$" +
				this.ad3 + "$" +
				this.ad2 + "$" +
				this.ad1 + "$" +
				this.cou;

	}

	/**
	 * Example: lat -40.25 gives "40º 15' 0.0'' S". Minutes are whole; seconds are rounded to one
	 * decimal.
	 */
	public String getLatitudeDms(){
		char orientation = 'N';
		double tmpLatitude = lat;
		if(lat < 0){
			orientation = 'S';
			tmpLatitude = tmpLatitude * -1;
		}
		int d = (int) tmpLatitude;
		// The fraction is multiplied by 60 and the int cast truncates toward zero, so the sign
		// must be removed first.
		double m = (tmpLatitude - ((int)tmpLatitude)) * 60;
		double s = (m - ((int)m)) * 60;

		return String.valueOf(d) + "º " + 
		((int) m) + "' " +
		(Math.rint(s * 10) / 10) + "'' " +
		orientation;
	}

	/**
	 * Works like latitude; for example, 3.5 gives "3º 30' 0.0'' E" and -3.5 gives "3º 30' 0.0''
	 * O".
	 */
	public String getLongitudeDms(){
		char orientation = 'E';
		double tmpLongitude = lon;
		if(lon < 0){
			orientation = 'O';
			tmpLongitude = tmpLongitude * -1;
		}
		int d = (int) tmpLongitude;
		double m = (tmpLongitude - ((int) tmpLongitude)) * 60;
		double s = (m - ((int) m)) * 60;

		return String.valueOf(d) + "º " + 
		((int) m) + "' " +
		(Math.rint(s * 10) / 10) + "'' " +
		orientation;
	}

	/**
	 * Inverse of setAddressLocationFromBbdd: null parts are written as the text "null", which that
	 * method turns back into null.
	 */
	public String getAddressToSqliteBbdd() {
		return this.str + "_" + 
		this.rou + "_" +
		this.nei + "_" +
		this.sub + "_" +
		this.loc + "_" +
		this.ad3 + "_" +
		this.ad2 + "_" +
		this.ad1 + "_" +
		this.cou	;
	}
	
	/**
	 * Truncates toward zero, so 12.9 gives "12 m".
	 */
	public String accuracyToString() {
		return Integer.toString((int)this.acc)+" m";
	}
	
	/**
	 * Expects dat as "dd-MM-yyyy HH:mm:ss". Gives "HH:mm" for today, the yesterday or day-before
	 * label plus the time, or else "dd-MM-yyyy HH:mm". Spanish labels are used when the default
	 * language is "es".
	 */
	public String getDateExplicit() {
		String yesterday = "ayer ";
		String daybeforeyesterday = "anteayer ";
		if(!Locale.getDefault().getLanguage().equals("es")) {
			yesterday = "yesterday "; 
			daybeforeyesterday = "before yesterday ";
		}
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", new Locale("es", "ES"));
			Date dateLastlocation = sdf.parse(dat);
			Date dateActual = new Date();
			// A stored date later than now shows the current time instead. A parse failure is
			// swallowed and falls through to the string checks below.
			if(dateActual.compareTo(dateLastlocation)<0) {
				sdf = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
				return sdf.format(new Date());
			}
		}
		catch (Exception e) { }
		
		
		
		// Whole dates are compared, so a location from another month or year shows its date.
		SimpleDateFormat sdfDay = new SimpleDateFormat("dd-MM-yyyy", new Locale("es", "ES"));
		Calendar calendar = Calendar.getInstance();
		String today = sdfDay.format(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		String dayBefore = sdfDay.format(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		String twoDaysBefore = sdfDay.format(calendar.getTime());
		// Fixed positions: characters 0 to 9 hold the date and 11 to 15 hold HH:mm. A shorter dat
		// throws StringIndexOutOfBoundsException.
		String day = dat.substring(0, 10);
		
		return (day.equals(today))?dat.substring(11, 16):(
				(day.equals(dayBefore))?(yesterday+dat.substring(11, 16)):(
						(day.equals(twoDaysBefore))?(daybeforeyesterday+dat.substring(11, 16)):
							dat.substring(0, 16)));
	}
	
	/**
	 * Compares only latitude and longitude, by exact double equality; telephone, date and accuracy
	 * are ignored. This method is separate from equals, which the class does not override.
	 */
	public boolean equal(UserLocation ul) {
		if(ul.lat==this.lat && ul.lon==this.lon) return true;
		else return false;
	}
	
	/**
	 * Builds a short map label from locality, or "Unknown" when locality is null, refined by
	 * neighbourhood, sublocality, route and street number. sys must be non-null, since equals is
	 * called on it.
	 */
	public String toStringAddressUserMap() {
		String streetNumberTxt = (str!=null)?(", "+str):"";
		String routeTxt = (rou!=null)?(", "+rou):"";
		String toStringAddressUser = (loc!=null)?(loc):"Unknown";
		
		// For GPS the order is neighbourhood, then sublocality, then locality, each followed by ",
		// route" and ", number" when they are present.
		if(this.sys.equals("GPS")) {
			if(nei!=null) toStringAddressUser = 		 nei + routeTxt + streetNumberTxt;
			else if(sub!=null) toStringAddressUser = 	 sub  + routeTxt + streetNumberTxt;
			else 	toStringAddressUser = 	toStringAddressUser  + routeTxt + streetNumberTxt;
		}
		else {
			// For sources other than GPS the street number is never shown, and the route is added
			// only when accuracy is under 200. For example, sub "S", nei null, rou "R" gives "S,
			// R" at acc 150 but "S" at acc 300.
			if(sub!=null) {
				if(nei!=null) {
					if(this.acc<200) toStringAddressUser = 		 nei + routeTxt;
					else toStringAddressUser = 	nei;
				}
				else {
					if(this.acc<200) toStringAddressUser = 		 sub + routeTxt;
					else toStringAddressUser = 		sub;
				}
			}
			else {
				if(nei!=null) {
					if(this.acc<200) toStringAddressUser = 		 nei + routeTxt;
					else toStringAddressUser = 	nei;
				}
				else {
					// With neither sublocality nor neighbourhood, the label stays locality or
					// "Unknown", gaining the route only below 200.
					if(this.acc<200) toStringAddressUser = 		toStringAddressUser + routeTxt;
				}
			}
		}
		
		return toStringAddressUser;
	}
	
	/**
	 * Uses sublocality, or else neighbourhood, joined with locality; with neither, it joins
	 * locality with level 2. A missing part reads "Unknown", so loc "L" alone gives "L, Unknown".
	 */
	public String toStringAddressUser() {
		String locality = (this.loc!=null)?this.loc:"Unknown";
		String administrativeAreaLevel2 = (this.ad2!=null)?(this.ad2):"Unknown";
		String toStringAddressUser = (sub!=null)?	 
				(sub  + ", " + locality):(
						(nei!=null)?(nei  + ", " + locality):
							(locality + ", " + administrativeAreaLevel2));
		
		return toStringAddressUser;
	}

	@Override
	public int compareTo(UserLocation userLocation) {
		int comp = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", new Locale("es", "ES"));
		try {
			comp = sdf.parse(this.dat).compareTo(sdf.parse(userLocation.dat));
		} catch (ParseException e) { ; }
		
		return comp;
	}

}
