/*
 * Wraps a list of contact strings and derives the code from it: a null list gives ERROR, and any
 * other list, even an empty one, gives SUCCESSFUL.
 */
package daniel.avila.localizator.objects.request;

import java.util.ArrayList;

public class ResponseContactCheck extends Response{

	public ArrayList<String> arrayListCheckContacts = null;
	
	public ResponseContactCheck(ArrayList<String> toArray){
		super(toArray == null ? Response.ERROR : Response.SUCCESSFUL);
		arrayListCheckContacts = toArray;
	}
}
