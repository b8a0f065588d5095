/*
 * Holds a result code; it starts at 0, the same value as ERROR.
 */
package daniel.avila.localizator.objects.request;

public class Response {

	public static final int ERROR = 0;
	public static final int SUCCESSFUL = 1;
	
	public int code=0;
		
	public Response(int code){
		this.code = code;
	}
}
