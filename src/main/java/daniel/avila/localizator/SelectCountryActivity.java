/*
 * Shows an alphabetical, filterable list of countries built from two string-array resources. It
 * returns the tapped country's name and prefix to the caller. The names and prefixes are paired by
 * index into Country objects. Text typed in the filter box filters the adapter on every change. A
 * tap sets RESULT_OK with the "country_name" and "result_prefix" extras and closes the screen.
 */
package daniel.avila.localizator;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import daniel.avila.localizator.adapters.ListCountriesAdapter;
import daniel.avila.localizator.objects.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SelectCountryActivity extends SherlockActivity{

	private ListCountriesAdapter 	_countriesAdapter		=	null;
	private EditText				_editTextCountriesFilter=	null;
	private ListView				_listViewCountries		=	null;
	private ArrayList<Country>		_arrayListCountries		=	null;
	
	private	String[]				_arrayCountriesName		= 	null;
	private String[]				_arrayPrefix			= 	null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_select_country);
	
		_editTextCountriesFilter	=	(EditText) findViewById(R.id.editTextCountriesFilter);
		_listViewCountries			=	(ListView) findViewById(R.id.listViewCountries);

		_arrayCountriesName			= getResources().getStringArray(R.array.countries_name);
		// Paired with countries_name by index. This array must have at least as many entries as
		// the names array, or the loop below throws ArrayIndexOutOfBoundsException.
		_arrayPrefix				= getResources().getStringArray(R.array.prefix);
		_arrayListCountries			= new ArrayList<Country>();
	
		for(int i=0;i<_arrayCountriesName.length;i++){
			
			// The third Country argument is always an empty string here.
			_arrayListCountries.add(new Country(_arrayCountriesName[i], _arrayPrefix[i], ""));
		}
		
		// Sorts case-insensitively by name in the default locale, so "albania" and "Albania" order
		// the same way.
		Collections.sort(_arrayListCountries, new Comparator<Country>(){
			
		    public int compare(Country a, Country b){
		    	
		        return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
		    }
		});
		
		_countriesAdapter = new ListCountriesAdapter(
												this, 
												android.R.layout.simple_list_item_1,
												_arrayListCountries
										);
		_countriesAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

		_listViewCountries.setAdapter(_countriesAdapter);

		_countriesAdapter.notifyDataSetChanged();
		
		_editTextCountriesFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				
				 // Called on every keystroke, so the list narrows as the user types.
				 _countriesAdapter.getFilter().filter(cs.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		_listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				Intent result = new Intent();
				
				result.putExtra("country_name", _arrayListCountries.get(position).getName());
				result.putExtra("result_prefix", _arrayListCountries.get(position).getPrefix());

				// The calling activity reads the two extras from the Intent it receives for
				// RESULT_OK.
				setResult(RESULT_OK, result);
				
				finish();
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch (item.getItemId()) {
		
			case android.R.id.home:
				
				// Finishing through the up button sets no result, so the caller receives
				// RESULT_CANCELED and no extras.
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}		
	}
}
