/*
 * A contact made of a name, a telephone and a one-character state. Equality and ordering both use
 * the telephone alone, so two contacts with the same number but different names are equal.
 */
package daniel.avila.localizator.objects;

public class Contact implements Comparable<Contact> {
	private String _telephone;
	private String _name;
	private char _state;

	public Contact(String name, String telephone) {
		this.setName(name);
		this.setTelephone(telephone);
		// New contacts start in state 'T'.
		this.setState('T');
	}

	public Contact(Contact contact) {
		this.setName(contact.getName());
		this.setTelephone(contact.getTelephone());
	}

	public String getTelephone() {
		return _telephone;
	}

	public void setTelephone(String telephone) {
		_telephone = telephone;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public char getState() {
		return _state;
	}

	public void setState(char state) {
		_state = state;
	}

	@Override
	public boolean equals(Object contact) {
		// Casts the argument to Contact, so it must be a non-null Contact, and this telephone must
		// be non-null.
		return this._telephone.equals(((Contact) contact).getTelephone());
	}

	@Override
	public int compareTo(Contact contact) {
		return (this._telephone.compareTo(contact.getTelephone()));
	}
}
