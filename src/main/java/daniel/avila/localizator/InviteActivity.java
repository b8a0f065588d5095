/*
 * Lists device contacts that have a usable phone number and lets the user send a friendship
 * request to them. onCreate first runs obtainContacts, which fills the contact list and the
 * parallel list of bare numbers. When online, it posts those numbers to "check_contacts". Contacts
 * missing from the server's answer are marked 'N', and only contacts in state 'T' get the invite
 * dialog. The list is built by inicializateListContact once the check ends, whether it succeeds or
 * fails, or right away when offline. Every request is tagged with this activity, so onDestroy can
 * cancel it.
 */
package daniel.avila.localizator;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import api.rest.gson.volley.GsonRequest;
import api.rest.gson.volley.GsonRequestQueue;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import daniel.avila.localizator.adapters.ListContactsAdapter;
import daniel.avila.localizator.objects.Contact;
import daniel.avila.localizator.objects.request.ResponseContactCheck;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class InviteActivity extends SherlockActivity{
	
	/**
	 * Stays null until inicializateListContact runs, which is why the search listener checks it.
	 */
	private ListContactsAdapter _listViewContactsAdapter 	= 	null;
	private ListView 			_listViewContacts			=	null;
	private Context				_context					=	null;
	/**
	 * Kept in step with _arrayListContactsCheck: obtainContacts appends to both lists together or
	 * to neither.
	 */
	private ArrayList<Contact> 	_arrayListContacts			=	null;
	/**
	 * The cleaned numbers that are sent to the server as a JSON array.
	 */
	private	ArrayList<String>	_arrayListContactsCheck		=	null;
	private AlertDialog.Builder _alertDialogBuilder			=	null;	
	/**
	 * Shared by the contact check and the friendship request. It is replaced with a fresh dialog
	 * before each use.
	 */
	private	ProgressDialog		_progessDialog				=	null;		
	private DbTools 			_dbTools 					= 	null;
	private AdView				_adView						=	null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invite_listview);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_dbTools = new DbTools(LocalizatorDb.getDb(InviteActivity.this));
	    
		_context				= this;
		_arrayListContacts 		= new ArrayList<Contact>();
		_arrayListContactsCheck	= new ArrayList<String>();		
		
		obtainContacts();
		
		if(Utils.isNetworkAvailable(this)){
			
			instanceProgressDialog();

			_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progessDialog.setMessage(getString(R.string.IMA_1));
			_progessDialog.show();
			
			// Example body: the "contacts" parameter holds a JSON array such as
			// ["600112233","611223344"].
			GsonRequest<ResponseContactCheck>    requestContactCheck = new GsonRequest<ResponseContactCheck>
	    	(
	    		Request.Method.POST,
	    		Utils.url(_context) + "check_contacts",
	    		new TypeToken<ResponseContactCheck>(){}.getType(),
	    		Utils.generateParams
	    		(
	    			new String[]{		
	    				"contacts"
	    			},
	    			new String[]{
	    				new Gson().toJson(_arrayListContactsCheck)
	    			}
	    		),	    		
	    		new Response.Listener<ResponseContactCheck>()
	    		{
					@Override
					public void onResponse(ResponseContactCheck responseCheck) {
						
						// An ERROR code leaves every contact's state unchanged. Otherwise any
						// contact whose number is absent from the server's list becomes 'N'.
						if(responseCheck.code != ResponseContactCheck.ERROR){
							
							for(Contact itemContact : _arrayListContacts){
								
								if(!responseCheck.arrayListCheckContacts.contains(itemContact.getTelephone()))
									itemContact.setState('N');
							}
						}
						
						// The error listener does the same two steps, so the list appears even if
						// the check fails.
						_progessDialog.dismiss();
						inicializateListContact();
					}			
	    		},		
				new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						_progessDialog.dismiss();
						inicializateListContact();
					}
				}
	    	);

			requestContactCheck.setTag(this);
			GsonRequestQueue.getRequestQueue(this).add(requestContactCheck);
		}
		else{
			
			// Offline, the list is shown with no server check, so no state changes.
			inicializateListContact();
			
			Toast.makeText(this._context, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// Requests still pending are dropped with their dialogs.
		GsonRequestQueue.getRequestQueue(this).cancelAll(this);
		if(_progessDialog != null)
			_progessDialog.dismiss();
		
		if(_adView != null)
			_adView.destroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Each change of the query filters the adapter. Typing before the list exists is ignored.
		SearchView sv = new SearchView(getSupportActionBar().getThemedContext());

		sv.setQueryHint(getString(R.string.IMA_2));

		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {

				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				
				if (_listViewContactsAdapter != null) {
					
					_listViewContactsAdapter.getFilter().filter(newText);
				}
			
				return false;
			}
		});
		
		// The search box lives in a collapsible action view behind a zoom icon.
		menu.add(getString(R.string.IMA_3))
			.setIcon(R.drawable.zoom)
			.setActionView(sv).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch (item.getItemId()){

		case android.R.id.home:
			
			this.finish();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	
	public void closeActivity(){
		
		this.finish();
	}
	
	private void obtainContacts(){
		
		ContentResolver 	cr 	= getContentResolver();
		
		// Reads only the contacts whose IDs Utils.getIdsContacts returns. That string is placed
		// straight into the IN clause.
		Cursor				cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, ContactsContract.Contacts._ID + " IN (" + Utils.getIdsContacts(this) + ")", null, null);
		
		String				displayName			= "";
		String				telephoneClean		= "";
		
		if(cur.getCount() > 0) {
			
			while (cur.moveToNext()) {

				String				contact_id 			= cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				
				// Fetches this contact's phone numbers, with the contact id bound as a selection
				// argument.
				Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? and 2 = 2", new String[]{contact_id}, null);
				
				while(pCur.moveToNext()){

					telephoneClean = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					
					if(telephoneClean != null){
					
						// Strips spaces, dots, hyphens and commas. For example, "600 11-22.33"
						// becomes "600112233" (9 characters) and is kept, while "112" is dropped
						// by the length test.
						telephoneClean = telephoneClean.replace(" ", "");
						telephoneClean = telephoneClean.replace(".", "");
						telephoneClean = telephoneClean.replace("-", "");
						telephoneClean = telephoneClean.replace(",", "");
						
						if(telephoneClean.length() > 6){

							// Falls back to the number when the contact has no display name, so
							// getName is not null when sorting.
							displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

							if(displayName == null)
								displayName = telephoneClean;
							
							Contact	contact = new Contact(displayName,	telephoneClean);
							
							// The duplicate test uses Contact.equals. On a match neither list
							// grows, which keeps the two lists the same length.
							if(!_arrayListContacts.contains(contact)){
								
								_arrayListContacts.add(contact);
								_arrayListContactsCheck.add(telephoneClean);
							}
							
							// Only the first valid number of each contact is used
							break;
						}
					}
				}
			
				// Each per-contact cursor is closed before moving to the next contact.
				pCur.close();
			}
		}
		
		cur.close();
	}
	
	/*
	 * Method called to inicialize contacts list
	 */
	public void inicializateListContact(){
		
		// Sorts case-insensitively in the default locale before binding, so "alice" comes before
		// "Bob".
		_listViewContacts = (ListView) findViewById(R.id.listViewContacts);

		Collections.sort(_arrayListContacts, new Comparator<Contact>(){
			
		    public int compare(Contact a, Contact b){
		    	
		        return a.getName().toLowerCase(Locale.getDefault()).compareTo(b.getName().toLowerCase(Locale.getDefault()));
		    }
		});

		_listViewContactsAdapter	= 	new ListContactsAdapter(
												this, 
												android.R.layout.simple_list_item_1,
												_arrayListContacts
										);
		
		_listViewContacts.setAdapter(_listViewContactsAdapter);
		
		_listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				// The item is read through the ListView, which asks its adapter for the item at
				// the clicked position.
				final Contact itemContact = (Contact)_listViewContacts.getItemAtPosition(position);
				
				// Only contacts in state 'T' get the invite dialog. Any other state shows a
				// message with the contact's name and VCL_1.
				if(itemContact.getState() == 'T'){
					
					showAlertDialogInvite(itemContact);
				}
				else{
					
					showAlerDialogResultRequest(itemContact.getName() + " " + getString(R.string.VCL_1));
				}
			}
		});
		
		_listViewContactsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a new non-cancelable dialog. The caller sets its style and message and shows it.
	 */
	private void instanceProgressDialog(){
		
		_progessDialog 			= null;
		_progessDialog 			= new ProgressDialog(this);
		// Not cancelable, so only the request callbacks, or the screen's end, close it.
		_progessDialog.setCancelable(false);
	}
	
	private void instanceAlertDialogBuilder(){
		
		_alertDialogBuilder 	= null;
		_alertDialogBuilder		= new AlertDialog.Builder(this);
	}
	
	/**
	 * Asks for confirmation to invite the contact. The negative button sends the request after a
	 * network check, and the positive button only closes the dialog.
	 */
	private void showAlertDialogInvite(final Contact itemContact){
		
		instanceAlertDialogBuilder();
		
		_alertDialogBuilder.setMessage(getString(R.string.VCL_2) + ": " + itemContact.getName() + " (" + itemContact.getTelephone() + ")?");
	
		_alertDialogBuilder.setNegativeButton(getString(R.string.VCL_3), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(Utils.isNetworkAvailable(_context))
					sendFriendshipRequest(itemContact.getTelephone());
				else{
					
					Toast.makeText(_context, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		_alertDialogBuilder.setPositiveButton(getString(R.string.VCL_4), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}
	
	/**
	 * Shows a result message in a dialog that cannot be dismissed by back or an outside touch. Its
	 * single button only closes it.
	 */
	private void showAlerDialogResultRequest(String msg){
		
		instanceAlertDialogBuilder();
		
		_alertDialogBuilder.setMessage(msg);
		
		_alertDialogBuilder.setCancelable(false);
	
		_alertDialogBuilder.setNegativeButton(getString(R.string.VCL_5), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog helpDialog = _alertDialogBuilder.create();
		
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}

	/**
	 * Method that sends a friendship request
	 * @param telephone - Telephone of the invited contact
	 */
	private void sendFriendshipRequest(final String telephone){

		// Posts "transmitter" (this device's stored number, or "TEL" if none is stored) and
		// "receiver" (the invited number) to "friendship_request".
		GsonRequest<daniel.avila.localizator.objects.request.Response>    requestFriendshipRequest = new GsonRequest<daniel.avila.localizator.objects.request.Response>
		(
			Request.Method.POST,
			Utils.url(_context) + "friendship_request",
			new TypeToken<daniel.avila.localizator.objects.request.Response>(){}.getType(),
			Utils.generateParams
			(
				new String[]{		
					"transmitter",
					"receiver"
				},
				new String[]{
					_dbTools.getPreference("telephone", "TEL"),
					telephone
				}
			),	    		
			new Response.Listener<daniel.avila.localizator.objects.request.Response>()
			{
				@Override
				public void onResponse(daniel.avila.localizator.objects.request.Response responseFriendshipRequest) {
					
					_progessDialog.dismiss();
					
					if(responseFriendshipRequest.code != daniel.avila.localizator.objects.request.Response.ERROR){
						
						// SUCCESSFUL shows VCL_7 and code 2 shows VCL_8. Any other code, an ERROR
						// code, or a network failure shows VCL_9.
						switch (responseFriendshipRequest.code) {
								
							case daniel.avila.localizator.objects.request.Response.SUCCESSFUL:
								
								showAlerDialogResultRequest(getString(R.string.VCL_7));
								break;
								
							case 2:
								
								showAlerDialogResultRequest(getString(R.string.VCL_8));
								break;
		
							default:
								
								showAlerDialogResultRequest(getString(R.string.VCL_9));
								break;
						}
					}
					else{
						
						showAlerDialogResultRequest(getString(R.string.VCL_9));
					}
				}			
			},		
			new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					
					_progessDialog.dismiss();
					showAlerDialogResultRequest(getString(R.string.VCL_9));
				}
			}
		);
		
		// The dialog is created and shown before the request is queued. Volley delivers callbacks
		// on the main thread, so they dismiss this dialog.
		instanceProgressDialog();

		_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progessDialog.setMessage(getString(R.string.VCL_6));
		_progessDialog.show();

		// The tag lets onDestroy cancel the request if the screen closes first.
		requestFriendshipRequest.setTag(this);
		GsonRequestQueue.getRequestQueue(this).add(requestFriendshipRequest);
	}
}
