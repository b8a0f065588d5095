/*
 * Holds a code string and a prefix string as public fields, set by the constructor.
 */
package daniel.avila.localizator.objects;

public class CountryPrefix {

	public String _cod;
	public String _prefix;

	public CountryPrefix(String cod, String prefix) {
		_cod = cod;
		_prefix = prefix;
	}
}
