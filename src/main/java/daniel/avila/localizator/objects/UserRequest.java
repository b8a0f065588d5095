package daniel.avila.localizator.objects;

import java.io.Serializable;

/**
 * Objeto con los datos nombre y telefono de un usuario <br>
 * que se ha interesado por hacerse amigo mio
 *
 */
public class UserRequest implements Serializable{
	
	/** versión de la clase --- **/
	private static final long serialVersionUID = 1L;

	/**
	 * Teléfono de la persona
	 */
	public String _telephone = null;
	
	/**
	 * Nombre del contacto	
	 */
	public String _contactName = null;

	
	/**
	 * Constructor 
	 */
	public UserRequest(String tel, String name){
		// Neither argument is checked; toString prints a null telephone as "null".
		_telephone = tel;
		_contactName = name;
	}
	
	/**
	 *  Devuelve el teléfono del usuario que me ha pedido ser su amigo
	 * @return _telephone teléfono del usuario
	 */
	public String getTelephone(){
		return _telephone;
	}
	
	/**
	 * Establece el número de teléfono del usuario 
	 * @param tel tefléfono
	 */
	public void setTelephone(String tel){
		_telephone = tel;
	}
	
	/**
	 * Devuelve el nombre del contacto del telefono [opcional]
	 * @return nombre del contacto
	 */
	public String getContactName(){
		return _contactName;
	}
	
	/**
	 *  Establece el nombre del contacto de telefono 
	 * @param name _contactName
	 */
	public void setContactName(String name){
		_contactName = name;
	}
	
	/**
	 * Devuelve el objeto en forma de cadena de texto
	 * Nombre del contacto (Telefono) o solamente el teléfono si es sin nombre
	 */
	@Override
	public String toString() {
		
		// With no name the text is "No Contacto (tel)"; a name equal to the phone is shown once,
		// e.g. "600123456" rather than "600123456 (600123456)".
		String value="";
		if(	_contactName == null)
			value = "No Contacto ("+_telephone+")";
		else if(_contactName.equals(_telephone))
				value = _telephone;
		else
			value = _contactName + " (" +_telephone+")";
		
		return value;
	}
}
