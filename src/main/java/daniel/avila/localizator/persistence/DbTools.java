package daniel.avila.localizator.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import daniel.avila.localizator.objects.MessageLog;
import daniel.avila.localizator.objects.Place;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.objects.UserRequest;
import daniel.avila.localizator.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Acceso a la BB.DD: peticiones de amistad, localizaciones, sitios,
 * preferencias, log y una copia de los contactos con sus telefonos
 * para no tener que consultar el ContentProvider de contactos cada vez
 *
 */
public class DbTools {

	/**
	 * Objeto de acceso a la BB.DD
	 */
	private SQLiteDatabase _db;

	/**
	 * Constructor
	 * @param db SQLiteDatabase
	 */
	public DbTools(SQLiteDatabase db) {
		_db = db;
	}
	
	/**
	 * Inserta en _db (Requests) al usuario al amigo potencial 
	 * @param user UserRequest
	 * @return boolean TRUE true
	 */
	public boolean insertNewRequest(UserRequest user){
		
		// Upsert by telephone: an existing request takes the new name and goes back to
		// checked='NO', so it will be notified again.
		Cursor c = _db.rawQuery("SELECT telephone FROM Requests WHERE telephone=?;", new String[]{user.getTelephone()});
		if (c.moveToFirst()) {
			
			_db.execSQL("UPDATE Requests SET contact_name=?, checked='NO' WHERE telephone=?;", new String[]{user.getContactName(), user.getTelephone()});
		
		}else{
			
			_db.execSQL("INSERT INTO Requests (telephone,contact_name,checked) VALUES (?,?,?);",
				new String[] { user.getTelephone(), user.getContactName(), "NO" });
		}
		c.close();
		
		// Always true; a failing statement surfaces as an exception from execSQL, not as false.
		return true;
	}
	
	/**
	 * Pone el campo 'checked' a 'YES' una vez que ya he notificado al usuario este evento
	 * @param phone telefono
	 */
	public void setRequestCheck(String phone){
		// Only rows with exactly this telephone change; an unknown phone updates nothing.
		_db.execSQL("UPDATE Requests SET checked=? WHERE telephone=?;", new String[]{"YES",phone});
	}

	/**
	 * Devuelve los usuarios a los que no he notificado que se han suscrito para ser mis amigos
	 * @return vector de usuarios
	 */
	public Vector<UserRequest> getRequestsNotChecked() {

		// Stays null, not empty, when there is no unchecked request, so callers must test for
		// null.
		Vector<UserRequest> vector = null;

		Cursor cursor = _db.rawQuery("SELECT * FROM Requests WHERE checked=?;", new String[]{"NO"});

		if (cursor.moveToFirst()) {
			
			vector = new Vector<UserRequest>();
			
			do{
				// Reads by position: column 0 must be the telephone and column 1 the contact name.
				vector.add(new UserRequest(cursor.getString(0), cursor.getString(1)));
				
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		return vector;
	}
	
	/**
	 * Retorna los datos de todos los usuarios localizados 
	 * @return ArrayList de localizaciones de usuarios
	 */
	public ArrayList<UserLocation> getAllLocationsUsers(){
		
		// Null, not an empty list, when Locations has no rows.
		ArrayList <UserLocation> usersPosition = null;
		
		//RECUPERO LAS LOCALIZACIONES DE LOS USUARIOS
		Cursor cursor = _db.rawQuery("SELECT * FROM Locations", null);
		if (cursor.moveToFirst()) {
					
			do{
				
				//ITINITIALIZO LA PRIMERA VEZ
				if(usersPosition == null)
					usersPosition = new ArrayList<UserLocation>();
					
				// Positional reads in the order written by updateUsersPositions; any lock value
				// other than "YES" reads as unlocked.
				usersPosition.add(new UserLocation(
										cursor.getString(0),
										cursor.getDouble(1),
										cursor.getDouble(2),
										cursor.getFloat(3),
										cursor.getString(4),
										cursor.getString(5),
										cursor.getString(6).equals("YES"),
										cursor.getString(7)));
				
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		return usersPosition;
	}
	
	/**
	 * Actualiza las posiciones/localizaciones de los usuarios
	 * @param usersPositions vector con los usuarios que han enviado una nueva posicion/localizacion
	 */
	public void updateUsersPositions(ArrayList<UserLocation> usersPositions) {

		// One lookup per user decides between UPDATE and INSERT, so each telephone keeps a single
		// Locations row.
		for (int i=0 ; i<usersPositions.size() ; i++) {
			
					Cursor cursor = _db.rawQuery("SELECT * FROM Locations WHERE telephone = ?;", new String[]{usersPositions.get(i).getTelephone()});
				
					//DATOS
					String telephone = usersPositions.get(i).tel;
					// Numbers are stored as text through String.valueOf, e.g. 40.4168 becomes
					// "40.4168".
					double lat = usersPositions.get(i).lat;
					double lon = usersPositions.get(i).lon;
					float acc = usersPositions.get(i).acc;
					String sys = usersPositions.get(i).sys;
					String date = usersPositions.get(i).dat;
					String address = usersPositions.get(i).getAddressToSqliteBbdd();
					// Booleans are stored as the text "YES"/"NO" throughout this class.
					String lock="NO";
					
					if(usersPositions.get(i).lock)
						lock = "YES";
					
					if (cursor.moveToFirst())
						_db.execSQL("UPDATE Locations SET latitude=?,longitude=?,accuracy=?,system_location=?,date=?,lock=?,address=?  WHERE telephone=?;",
									new String[] {
												String.valueOf(lat),
												String.valueOf(lon),
												String.valueOf(acc),
												sys,
												date,
												lock,
												address,
												telephone });
					else
						_db.execSQL("INSERT INTO Locations (telephone,latitude,longitude,accuracy,system_location,date,lock,address) VALUES (?,?,?,?,?,?,?,?);",
								new String[] { telephone,
											String.valueOf(lat),
											String.valueOf(lon),
											String.valueOf(acc),
											sys, date,lock,address });
					cursor.close();
		}
	}
	
	/**
	 * Bloquea/Desbloque la localización de un usuario
	 * @param tel telefono
	 * @param lock bloqueado 
	 */
	public void lockUser(String tel, boolean lock){
			
			// Only an existing Locations row changes; a telephone with no row still has none
			// afterwards.
			if(lock)
				_db.execSQL("UPDATE Locations SET lock=? WHERE telephone=?;", new String[]{"YES",tel});
			else
				_db.execSQL("UPDATE Locations SET lock=? WHERE telephone=?;", new String[]{"NO",tel});
	}

	/**
	 * Elimina la localización del usuario
	 * @param tel telefono
	 */
	public void deleteUserLocation(String tel){
		_db.execSQL("DELETE FROM Locations WHERE telephone = ?", new String[] { tel });
	}
	
	/**
	 * Añade un nuevo sitio GEO favorito
	 * @param place sitio a insertar
	 * @param all_users true si es para todos los usuarios [padres, amigos].
	 */
	public void insertNewPlace(Place place, boolean all_users){
		
		
		// all_user is "YES" for a place shared with everyone; getAllPlaceFriend then returns it
		// for any telephone.
		String checked="NO";
		if(all_users)
			checked = "YES";
		
		_db.execSQL("INSERT INTO Places (telephone,latitude,longitude,radius,place_name,all_user) VALUES (?,?,?,?,?,?);",
				new String[] { place.getTelephone(),
							   String.valueOf(place.getLatitude()), 
							   String.valueOf(place.getLongitude()),
							   String.valueOf(place.getRadius()),
							   place.getPlaceName(), 
							   checked 
							   });
		
	}
	
	/**
	 * Actualiza el sitio
	 * @param place sitio
	 */
	public void updatePlace(Place place){
		
		String all="NO";
		if(place.isAllFriends())
			all = "YES";
		
		 // Matches by id; the telephone of the place is never changed here.
		 _db.execSQL("UPDATE Places SET latitude=?, longitude=?, radius=?, place_name=?, all_user=? WHERE id=?;",
											new String[]{	
															String.valueOf(place.getLatitude()),
															String.valueOf(place.getLongitude()),
															String.valueOf(place.getRadius()),
															String.valueOf(place.getPlaceName()),
															all,
															String.valueOf(place.getId()) });
	}
	
	/**
	 * Elimina un sitio a partir de su id
	 * @param idPlace identificador
	 */
	public void removePlace(int idPlace){
		_db.execSQL("DELETE FROM Places WHERE id = ?", new String[]{String.valueOf(idPlace)});
	}
	
	/**
	 * Obtiene los sitios favoritos del telefono indicado y los que son para todos los usuarios
	 * @param tel telefono
	 * @return Lista de palcas/lugares
	 */
	public ArrayList<Place> getAllPlaceFriend(String tel){
		
		ArrayList<Place> places= null;

		// Places of this telephone plus every shared one; null when none match.
		Cursor cursor = _db.rawQuery("SELECT * FROM Places WHERE telephone=? OR all_user='YES';", new String[]{tel});
		if (cursor.moveToFirst()) {
			
			places = new ArrayList<Place>();
			
			do{
				// Reads by position, so the Places column order must match the Place constructor
				// arguments.
				places.add(new Place(cursor.getInt(0),cursor.getString(1),cursor.getDouble(2),cursor.getDouble(3),cursor.getFloat(4),cursor.getString(5),cursor.getString(6)));
			
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return places;
	}
	
	//EN EL SIGUIENTE MÉTODO SE ESTABLECE EL VALOR QUE SE OPCIONALMENTE SE PASA EN EL CAMPO 'VALUE'
	/**
	 * Actualiza la preferencia en el sistema
	 * @param filter filtro (tipo de dato preferencia = VALOR)
	 * @param value valor para el filtro
	 */
	public void setPreference(String filter, String value) {

		// Preferences holds one row with id 'PREFERENCE'; each known name maps to its column, and
		// an unknown name writes nothing.
		if (filter.equals("telephone")) {
		
			_db.execSQL("UPDATE Preferences SET telephone=? WHERE id='PREFERENCE';", new String[] { value });
		
		} else if (filter.equals("last_update")) {
		
			_db.execSQL("UPDATE Preferences SET last_update=? WHERE id='PREFERENCE';", new String[] { value });
		
		} else if (filter.equals("frequency")) {
		
			_db.execSQL("UPDATE Preferences SET frequency=? WHERE id='PREFERENCE';", new String[] { value });
			
		} else if (filter.equals("service_location_run")) {
		
			_db.execSQL("UPDATE Preferences SET service_location_run=? WHERE id='PREFERENCE';", new String[] { value });
		
		} else if (filter.equals("new_request")) {
			
			_db.execSQL("UPDATE Preferences SET new_request=? WHERE id='PREFERENCE';", new String[] { value });
		
		} else if (filter.equals("type_coordinates")){
			
			_db.execSQL("UPDATE Preferences SET type_coordinates=? WHERE id='PREFERENCE';", new String[] { value });
			
		} else if (filter.equals("type_map")){
			
			_db.execSQL("UPDATE Preferences SET type_map=? WHERE id='PREFERENCE';", new String[] { value });
		
		} else if (filter.equals("airplane_mode")){
			
			_db.execSQL("UPDATE Preferences SET airplane_mode=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("restart")){
			
			_db.execSQL("UPDATE Preferences SET restart=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("gcm_register")){
			
			_db.execSQL("UPDATE Preferences SET gcm_register=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("new_version")){
		
			_db.execSQL("UPDATE Preferences SET new_version=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("gcm_code")){
			
			_db.execSQL("UPDATE Preferences SET gcm_code=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("gcm_expired")){
			
			_db.execSQL("UPDATE Preferences SET gcm_expired=? WHERE id='PREFERENCE';", new String[] { value });
			
		}else if (filter.equals("type_avoid")){
			
			_db.execSQL("UPDATE Preferences SET type_avoid=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("type_mode")){
			
			_db.execSQL("UPDATE Preferences SET type_mode=? WHERE id='PREFERENCE';", new String[] { value });
		}else if (filter.equals("change_map")){
			
			_db.execSQL("UPDATE Preferences SET change_map=? WHERE id='PREFERENCE';", new String[] { value });
			
		}else if (filter.equals("location_attemps")){
			
			_db.execSQL("UPDATE Preferences SET location_attemps=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("place_change")){
			
			_db.execSQL("UPDATE Preferences SET place_change=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("sms_code_activation")){
			
			_db.execSQL("UPDATE Preferences SET sms_code_activation=? WHERE id='PREFERENCE';", new String[] { value });

		}else if (filter.equals("telephone_temp")){
			
			_db.execSQL("UPDATE Preferences SET telephone_temp=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("synchronized_contact")){
			
			_db.execSQL("UPDATE Preferences SET synchronized_contact=? WHERE id='PREFERENCE';", new String[] { value });
		
		}else if (filter.equals("show_distance")){
			
			_db.execSQL("UPDATE Preferences SET show_distance=? WHERE id='PREFERENCE';", new String[] { value });
		}
		else if (filter.equals("my_latitude")){
			
			_db.execSQL("UPDATE Preferences SET my_latitude=? WHERE id='PREFERENCE';", new String[] { value });
		}
		else if (filter.equals("my_longitude")){
			
			_db.execSQL("UPDATE Preferences SET my_longitude=? WHERE id='PREFERENCE';", new String[] { value });
		}
		else if (filter.equals("vibrate")){
			
			_db.execSQL("UPDATE Preferences SET vibrate=? WHERE id='PREFERENCE';", new String[] { value });
		}
		else if (filter.equals("sound")){
			
			_db.execSQL("UPDATE Preferences SET sound=? WHERE id='PREFERENCE';", new String[] { value });
		}
	}

	
	// GETTER
	
	public String getPreference(String value, String defValue) {

		// defValue is returned when the row is missing or the name is not listed below; a stored
		// null comes back as null.
		String tmpValue = defValue;

		Cursor cursor = _db.rawQuery("SELECT * FROM Preferences WHERE id='PREFERENCE';", null);
		if (cursor.moveToFirst()) {
	
			// Names read through the other overloads, such as frequency or location_attemps, fall
			// back to defValue here.
			if (value.equals("last_update")) {
			
				tmpValue = cursor.getString(2);
			
			} else if (value.equals("telephone")) {
				
				tmpValue = cursor.getString(1);
			
			} else if (value.equals("type_coordinates")) {
				
				tmpValue = cursor.getString(3);
			
			} else if (value.equals("type_map")) {
				
				tmpValue = cursor.getString(7);
			
			} else if (value.equals("airplane_mode")) {
				
				tmpValue = cursor.getString(8);
			
			}else if (value.equals("restart")) {
				
				tmpValue = cursor.getString(9);
			
			}else if (value.equals("gcm_register")) {
				
				tmpValue = cursor.getString(10);
			
			}else if (value.equals("new_version")) {
				
				tmpValue = cursor.getString(11);
			
			}else if (value.equals("gcm_code")) {
				
				tmpValue = cursor.getString(12);
			
			}else if (value.equals("gcm_expired")) {
				
				tmpValue = cursor.getString(13);
			
			}else if (value.equals("type_avoid")) {
				
				tmpValue = cursor.getString(14);
			
			}else if (value.equals("type_mode")) {
				
				tmpValue = cursor.getString(15);
			
			}else if (value.equals("change_map")) {
				
				tmpValue = cursor.getString(16);
			
			}else if (value.equals("place_change")) {
				
				tmpValue = cursor.getString(18);
			
			}else if (value.equals("sms_code_activation")) {
				
				tmpValue = cursor.getString(19);
			
			}else if (value.equals("telephone_temp")) {
				
				tmpValue = cursor.getString(20);
			
			}else if (value.equals("synchronized_contact")) {
				
				tmpValue = cursor.getString(21);
			
			}else if (value.equals("show_distance")) {
				
				tmpValue = cursor.getString(22);
			}
		}
		cursor.close();
		return tmpValue;
	}

	/**
	 * frequency and gcm_expired are kept as text and parsed; a non-numeric or null value throws
	 * NumberFormatException.
	 */
	public long getPreference(String filter, long defValue) {

		long tmpValue = defValue;

		Cursor cursor = _db.rawQuery("SELECT * FROM Preferences WHERE id='PREFERENCE'", null);
		if (cursor.moveToFirst()) {
	
			if (filter.equals("frequency")) {
				
				tmpValue = Long.parseLong(cursor.getString(4));
			
			} else if (filter.equals("gcm_expired")) {
			
				tmpValue = Long.parseLong(cursor.getString(13));
			
			}
		}
		cursor.close();
		return tmpValue;
	}
	
	/**
	 * my_latitude and my_longitude are parsed from text columns 23 and 24; a null or non-numeric
	 * value throws.
	 */
	public double getPreference(String filter, double defValue){
		double tmpValue = defValue;

		Cursor cursor = _db.rawQuery("SELECT * FROM Preferences WHERE id='PREFERENCE'", null);
		if (cursor.moveToFirst()) {
	
			if (filter.equals("my_latitude"))
				tmpValue = Double.parseDouble(cursor.getString(23));
			
			if (filter.equals("my_longitude"))
				tmpValue = Double.parseDouble(cursor.getString(24));
			
		}
		cursor.close();
		return tmpValue;
	}

	/**
	 * location_attemps is parsed from text column 17; any other name returns defValue.
	 */
	public int getPreference(String filter, int defValue) {

		int tmpValue = defValue;

		Cursor cursor = _db.rawQuery("SELECT * FROM Preferences WHERE id='PREFERENCE'", null);
		if (cursor.moveToFirst()) {
			
			if (filter.equals("location_attemps"))
				tmpValue = Integer.parseInt(cursor.getString(17));
			
			
		}
		cursor.close();
		return tmpValue;
	}


	/**
	 * Flags are "YES"/"NO" text: anything but "YES" reads as false, and defValue applies only when
	 * there is no row or the name is unknown.
	 */
	public boolean getPreference(String filter, boolean defValue) {

		boolean tmpValue = defValue;

		Cursor cursor = _db.rawQuery("SELECT * FROM Preferences", null);
		if (cursor.moveToFirst()) {
	
			if (filter.equals("service_location_run")) {
			
				if (cursor.getString(5).equals("YES"))
					tmpValue = true;
				else
					tmpValue = false;
			
			} else if (filter.equals("new_request")) {
				
				if (cursor.getString(6).equals("YES"))
					tmpValue = true;
				else
					tmpValue = false;
			
			}else if (filter.equals("vibrate")) {
				
				if (cursor.getString(25).equals("YES"))
					tmpValue = true;
				else
					tmpValue = false;
			}
			else if (filter.equals("sound")) {
				
				if (cursor.getString(26).equals("YES"))
					tmpValue = true;
				else
					tmpValue = false;
			}
		}
		cursor.close();
	    
		return tmpValue;
	}
	
	/**
	 * Insercion/Actualizacion de los contactos.
	 * 
	 * @param context
	 *            Contexto de la aplicacion
	 */
	public void updateContact(Context context) {
		
			//ELIMINO TODOS ANTERIORES
			_db.execSQL("DELETE FROM Contacts");
		
	        // Contacts was emptied just above, so afterwards the table holds only what this pass
	        // inserts.
	        ContentResolver cr = context.getContentResolver();
	        
	        // Only contacts whose ids appear in the list from Utils.getIdsContacts are read; that
	        // list is placed directly inside the IN clause.
	        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
	                new String[]{
	                        ContactsContract.Contacts.DISPLAY_NAME,
	                        ContactsContract.Contacts._ID
	                },
	                ContactsContract.Contacts._ID +" IN ("+Utils.getIdsContacts(context)+")",
	                null,
	                null
	        );
	        
	        if (cur.getCount() > 0) {
	        
	            while (cur.moveToNext()) {
	                // One phone query per contact; a contact with several numbers gives one
	                // Contacts row per number, all with the same id.
	                Cursor pCur = cr.query(
	                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER },
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ? and 2 = 2",
	                        new String[]{ cur.getString(cur.getColumnIndex( ContactsContract.Contacts._ID ))}, 
	                        null
	                );
	                
	                if (pCur.getCount() > 0) {
	                	
	                    while (pCur.moveToNext()) {
	                    	
	                    	String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                    	
	                    	if(phoneNo != null){
		                    	
		                    	//LIMPIO EL TELEFONO
		                    	phoneNo = phoneNo.replace(" ", "");
		                    	// Strips spaces, dots, dashes and commas, e.g. "600 12-34.56"
		                    	// becomes "600123456"; '+' and parentheses are kept.
		                    	phoneNo = phoneNo.replace(".", "");
		                    	phoneNo = phoneNo.replace("-", "");
		                    	phoneNo = phoneNo.replace(",", "");
		                    	
		                    	// Numbers of six characters or fewer after cleaning are not
		                    	// cached.
		                    	if(phoneNo.length()>6){
		                    		
			                    	String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		    	        			String nombre = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		    	        			// uri_photo holds the contact's content URI, later passed to
		    	        			// openContactPhotoInputStream by getPhotoContact.
		    	        			String uri_image = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)).toString();
		    	        			
		    	        			_db.execSQL("INSERT INTO Contacts (id,phone,name,uri_photo) VALUES (?,?,?,?)",
		    	                 	            new String[]{
		    	        										id,
		    	        										phoneNo,
		    	        										nombre,
		    	        										uri_image
		    	                 	            			});
		    	        			}
	                    	}
	                    }
	                }
	                pCur.close();
	            }
	        }
	        cur.close();
	}	

	/**
	 * Recupera el nombre del contacto a partir de su numero de telefono
	 * @param tel telefono
	 * @return nombre del contacto [si no se ha localizado el nombre del contacto en la BB.DD, se devuelve el mismo texto del dato de entrada]
	 */
	public String getContactName(String tel){
		
		// Falls back to the input, so for an unknown number the result equals tel.
		String contact = tel;
		
		Cursor cursor = _db.rawQuery("SELECT phone,name FROM Contacts", null);
		if (cursor.moveToFirst()) {
			
			do{
				String phone = cursor.getString(0);
				String name = cursor.getString(1);
				
				// A stored phone contained in tel matches, e.g. "600123456" inside "+34600123456";
				// rows whose name (spaces removed) contains the number are skipped so the search
				// goes on for a real name.
				if(tel.contains(phone) &&
					!name.replace(" ", "").contains(phone) ){
					contact = name;
					break;
				}
					
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return contact;
	}
	
	/**
	 * Recupera del Contacto la foto del contacto
	 * @param tel telefono
	 * @return bitmap, si no se ha localizado el nombre del contacto en la BB.DD, se devuelve null
	 */
	public Bitmap getPhotoContact(Context contexto, String tel){
		
		Bitmap bitmap = null;
		
		Cursor cursor = _db.rawQuery("SELECT phone,uri_photo FROM Contacts", null);
		if (cursor.moveToFirst()) {
			
			do{
				String phone = cursor.getString(0);
				String uri = cursor.getString(1);
				
				// The first row whose phone is contained in tel decides; without a photo the
				// result is null even if a later row has one.
				if(tel.contains(phone)){
					
					bitmap = null;
					
					 try {
						 InputStream iStream = ContactsContract.Contacts.openContactPhotoInputStream(contexto.getContentResolver(),
								 										Uri.parse(uri));
						 // openContactPhotoInputStream gives null for a contact without a photo.
						 if (iStream != null) {
								bitmap = BitmapFactory.decodeStream(iStream);
								iStream.close();
						 }
					 } catch (IOException e) {
						// sin foto: se devuelve lo decodificado hasta ahora
					}
					cursor.close();
					
					return bitmap;
				}
					
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return bitmap;
	}
	
	/**
	 * Recupera del Contacto lo 'id' a partir del teléfono
	 * @param tel telefono
	 * @return id si no se ha localizado el nombre del contacto en la BB.DD, se devuelve null
	 */
	public String getIdContact(String tel){
		
		Cursor cursor = _db.rawQuery("SELECT phone,id FROM Contacts", null);
		if (cursor.moveToFirst()) {
			
			do{
				String phone = cursor.getString(0);
				String id = cursor.getString(1);
				
				// Same containment match as getContactName; null when no row matches.
				if(tel.contains(phone)){
					cursor.close();
					return id;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Comprueba si dentro de la BBDD existe el contacto
	 * @param tel Telefono a validad 
	 * @param name Nombre a validar
	 * @return true si existe, false si no existe
	 */
	public boolean existContact(String tel, String name){
		
		boolean retVal = false;
		
		Cursor cursor = _db.rawQuery("SELECT phone,name FROM Contacts", null);
		if (cursor.moveToFirst()) {
			
			do{
				String phone = cursor.getString(0);
				String nameDb = cursor.getString(1);
				
				// Needs a stored phone contained in tel and an exact, case-sensitive name.
				if(tel.contains(phone) 
					&& name.equals(nameDb)){
					retVal = true;
					break;
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		return retVal;
	}
	
	/**
	 * Comprueba si se encuentra en la BBDD la tabla de Contactos
	 * 
	 * @return true si os afirmativo y false si no se encuentra
	 */
	public boolean existContactsTable(){
		
		boolean exist = true;
		
		// rawQuery throws when the table does not exist; any exception is taken as absence.
		try{
			_db.rawQuery("SELECT phone FROM Contacts", null).close();
		}catch(Exception e){
			exist = false;
		}
		
		return exist;
	}

	/**
	 * Registro del log en BB.DD, con la fecha actual
	 * @param message mensaje
	 * @param typeMessage tipo de mensaje: recurso de color con el que se muestra
	 */
	public void insertMessageLog(String message, int typeMessage) {
		_db.execSQL("INSERT INTO Log (date,message,color) VALUES (?,?,?);",
				new Object[] { new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", new Locale("es", "ES")).format(new Date()), message, typeMessage });
	}
	
	public void deleteLog(){
		
		_db.execSQL("DELETE FROM Log");
	}
	
	/**
	 * Empty list, never null, when Log has no rows; columns are read as string, string, int.
	 */
	public ArrayList<MessageLog> getLog() {
		
		ArrayList<MessageLog> al = new ArrayList<MessageLog>();
		
		Cursor cursor = _db.rawQuery("SELECT * FROM Log", null);
		if (cursor.moveToFirst()) {
			
			do{
				al.add(new MessageLog(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		return al;
	}
}
