/*
 * Holds one log entry as public fields: a date string, a message and an int colour, all set by the
 * constructor.
 */
package daniel.avila.localizator.objects;

public class MessageLog {
	public int color;
	public String date;
	public String message;
	
	public MessageLog(String date, String message, int color) {
		this.date=date;
		this.message=message;
		this.color=color;
	}
}
