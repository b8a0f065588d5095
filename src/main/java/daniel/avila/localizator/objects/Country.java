package daniel.avila.localizator.objects;

/**
 * A country with its name; the code and the dial prefix come from CountryPrefix.
 */
public class Country extends CountryPrefix {

	private String _name;

	public Country(String name, String prefix, String code) {
		super(code, prefix);
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getPrefix() {
		return _prefix;
	}
}
