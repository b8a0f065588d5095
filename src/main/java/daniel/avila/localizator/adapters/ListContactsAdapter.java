/*
 * Lists contacts in rows showing a state icon, the name and the telephone, and filters them by
 * name prefix. The constructor keeps a private copy of the starting list as the full set, while
 * the list it hands to ArrayAdapter is the one the filter clears and refills, so the caller's list
 * changes with each filter run. getFilter creates one ContactFilter on first use; its
 * performFiltering always searches the full copy, and publishResults copies the matches into the
 * shown list and tells the list view to redraw.
 */
package daniel.avila.localizator.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.Contact;

import java.util.ArrayList;
import java.util.Locale;

public class ListContactsAdapter extends ArrayAdapter<Contact>implements Filterable
{

	private ContactFilter _filter = null;
	/**
	 * Full set to filter against; it is only read after construction, so an empty constraint
	 * restores every original contact.
	 */
	private ArrayList<Contact> _contactsBackUp;
	private ArrayList<Contact> _contacts;
	private Context _context;

	public ListContactsAdapter(Context context, int resource, ArrayList<Contact> objects) {
		super(context, resource, objects);
		_context = context;
		_contactsBackUp = new ArrayList<Contact>(objects);
		_contacts = objects;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = View.inflate(getContext(), R.layout.item_contact, null);
			//Inicializando un ViewHolder para que al scrollear no vuelva a hacer los findViewById
			viewHolder = new ViewHolder();
			viewHolder._imageViewState = (ImageView) convertView.findViewById(R.id.imageViewType);
			viewHolder._textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			viewHolder._textViewTelephone = (TextView) convertView.findViewById(R.id.textViewNumber);
			convertView.setTag(viewHolder);
		}
		else
		{
			//Obtener el ViewHolder de la vista reciclada
			viewHolder = (ViewHolder) convertView.getTag();
		}
		//Obtenemos el contacto por posicion
		Contact itemContact = getItem(position);
		//Rellenamos el objeto ViewHolder con valores
		//El icono depende del estado del contacto
		if (itemContact.getState() == 'N')
		{
			viewHolder._imageViewState.setImageDrawable(_context.getResources().getDrawable(R.drawable.acontact));
		}
		else
		{
			viewHolder._imageViewState.setImageDrawable(_context.getResources().getDrawable(R.drawable.icono16x16));
		}
		viewHolder._textViewName.setText(itemContact.getName() + " ");
		viewHolder._textViewTelephone.setText(itemContact.getTelephone());
		return convertView;
	}


	@Override
	public Filter getFilter() 
	{
		 if (_filter == null) 
		 {
			 _filter = new ContactFilter();
		 }
		return _filter;
	}

	private class ContactFilter extends Filter 
	{
		protected FilterResults performFiltering(CharSequence constraint) 
		{

			FilterResults results = new FilterResults();
			if (constraint == null || constraint.length() == 0) 
			{
				results.values = _contactsBackUp;
				results.count = _contactsBackUp.size();
			} 
			else 
			{
				ArrayList<Contact> filteredContacts = new ArrayList<Contact>();

				for (Contact contact : _contactsBackUp) 
				{
					// Case-insensitive prefix match in the default locale: the constraint "an"
					// keeps "Ana" and "ANDRES" but not "Juan".
					if (contact.getName().toUpperCase(Locale.getDefault()).startsWith(constraint.toString().toUpperCase(Locale.getDefault()))) 
					{
						filteredContacts.add(contact);
					}
				}

				results.values = filteredContacts;
				results.count = filteredContacts.size();

			}
			return results;
		}

		protected void publishResults(CharSequence constraint, FilterResults results) 
		{

			// With no matches the shown list is emptied and the data is marked invalid rather than
			// changed; otherwise the old rows are replaced by the results, which on an empty
			// constraint are the whole backup copy, so the backup itself is never cleared.
			if (results.count == 0) 
			{
				_contacts.clear();
				notifyDataSetInvalidated();
			} 
			else 
			{
				_contacts.clear();
				_contacts.addAll((ArrayList<Contact>) results.values);
				notifyDataSetChanged();
			}
		}

	}
	
	
	static class ViewHolder
	{
		public ImageView _imageViewState;
		public TextView _textViewName;
		public TextView _textViewTelephone;
	}
}
