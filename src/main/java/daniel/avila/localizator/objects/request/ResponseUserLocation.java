/*
 * Wraps a list of user locations, with the constructor choosing the code before it stores the
 * list.
 */
package daniel.avila.localizator.objects.request;

import daniel.avila.localizator.objects.UserLocation;

import java.util.ArrayList;

public class ResponseUserLocation extends Response{

	public ArrayList<UserLocation> arrayListUsersLocation = null;
	
	public ResponseUserLocation(ArrayList<UserLocation> arrayUsersLocation){
		// A null list gives ERROR (0); a non-null list, empty included, gives SUCCESSFUL (1).
		super(arrayUsersLocation == null ? Response.ERROR : Response.SUCCESSFUL);
		arrayListUsersLocation = arrayUsersLocation;
	}
}
