/*
 * Lists countries as rows with the name and a "+"-prefixed dialling code, and filters them by the
 * start of the name. The constructor copies the incoming list as the full set and keeps the
 * original reference, which ArrayAdapter also displays, so publishResults clears and refills that
 * shared list. getFilter builds one CountryFilter lazily, and each filter pass scans the full copy
 * rather than the current, possibly already narrowed, list.
 */
package daniel.avila.localizator.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import daniel.avila.localizator.R;
import daniel.avila.localizator.objects.Country;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class ListCountriesAdapter extends ArrayAdapter
<Country>{
	
	private CountryFilter filter = null;
	private ArrayList<Country> _arrayListCountriesBack,_arrayListCountries;
	
	public ListCountriesAdapter(Context context, int resource, ArrayList<Country> countries) {
		super(context, resource, countries);
		_arrayListCountries = countries;
		_arrayListCountriesBack = new ArrayList<Country>(countries);
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent)
	{
		ViewHolder viewHolder;

		if (convertView == null)
		{
			convertView = View.inflate(getContext(), R.layout.item_country, null);
			viewHolder = new ViewHolder();
			viewHolder.textViewNameCountry = (TextView) 
					convertView.findViewById(R.id.textViewNameCountry);
			viewHolder.textViewPrefix = (TextView) 
					convertView.findViewById(R.id.textViewPrefix);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Country countryItem  = getItem(position);
		viewHolder.textViewNameCountry.setText(countryItem.getName());
		// A prefix of 34 is shown as "+34".
		viewHolder.textViewPrefix.setText("+" + countryItem.getPrefix());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		 if (filter == null) 
		 {
			 filter = new CountryFilter();
		 }
		return filter;
	}
	
	static class ViewHolder
	{
		public TextView textViewNameCountry;
		public TextView textViewPrefix;
	}
	
	 private class CountryFilter extends Filter 
	 {
		protected FilterResults performFiltering(CharSequence contraint) 
		{
			FilterResults fResults = new FilterResults();
			if(contraint == null || contraint.length() == 0)
			{
				fResults.values = _arrayListCountriesBack;
				fResults.count = _arrayListCountriesBack.size();
				
			}
			else
			{
				 ArrayList<Country> auxArrayListCountries = new ArrayList<Country>();
				 for(Country c : _arrayListCountriesBack)
				 {
					 // Only the name is normalised: lower-case acute vowels lose the accent and
					 // the result is upper-cased in the default locale, so "Perú" becomes "PERU"
					 // and the constraint "per" matches it.
					 String name = c.getName();
					 name = name.replace("á", "a");
					 name = name.replace("é", "e");
					 name = name.replace("í", "i");
					 name = name.replace("ó", "o");
					 name = name.replace("ú", "u").toUpperCase();
					 
				     if(name.startsWith(contraint.toString().toUpperCase() )){
				    	 auxArrayListCountries.add(c);
				     }
				 }
				 fResults.values = auxArrayListCountries;
				 fResults.count = auxArrayListCountries.size();
			}
			return fResults;
		}
		
		protected void publishResults(CharSequence contraint, FilterResults fResults) 
		{
			// Zero matches empty the shown list and invalidate the data; otherwise the matches, or
			// the whole backup when the constraint was empty, replace the current rows.
			if (fResults.count == 0) 
			{
				_arrayListCountries.clear();
				notifyDataSetInvalidated();
			} 
			else 
			{
				_arrayListCountries.clear();
				_arrayListCountries.addAll((ArrayList<Country>) fResults.values);
				notifyDataSetChanged();
			}
		}
	 }
}
