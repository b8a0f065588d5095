/*
 * Main screen of the app: it lists friends' stored locations from the local database and reaches
 * the server for friendship, lock and location actions. onCreate sets _context, then
 * inizializateActivity builds the views, DbTools and LocationManager, loads the list and acts on a
 * "Notification" extra, and GCM registration follows. Each network action creates a new
 * ProgressDialog in _progessDialog, shows it and adds a POST GsonRequest to the shared queue. Its
 * callbacks dismiss that dialog and, on success, update the database and rebuild the list from it.
 * The friendship-request dialogs share parallel fields indexed by row: _arrayListUserRequest holds
 * the telephones and _arrayUserRequestSelected the ticks, and the confirm and accept steps read
 * both.
 */
package daniel.avila.localizator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import api.rest.gson.volley.GsonRequest;
import api.rest.gson.volley.GsonRequestQueue;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import daniel.avila.localizator.adapters.ListFriendsAdapter;
import daniel.avila.localizator.objects.UserLocation;
import daniel.avila.localizator.objects.UserRequest;
import daniel.avila.localizator.objects.request.Response;
import daniel.avila.localizator.objects.request.ResponseUserLocation;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;
import daniel.avila.localizator.preferences.PreferencesAplication;
import daniel.avila.localizator.utils.UtilityGcm;
import daniel.avila.localizator.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Tick state for each row of the requests dialog, in the same order and of the same length as
	 * _arrayListUserRequest. It is rebuilt, all false, each time the dialog lists requests, and
	 * stays null until then.
	 */
	private boolean[] _arrayUserRequestSelected;
	/**
	 * Replaced by a new adapter on every non-empty list refresh.
	 */
	private ListFriendsAdapter _listViewFriendsAdapter = null;
	private ListView _listViewFriends = null;
	/**
	 * The list row the context menu was opened on. onCreateContextMenu sets it; the context item
	 * handlers and lockFriend's request and callback read it.
	 */
	private UserLocation _itemListViewFriendsOnContextMenu = null;
	/**
	 * One reference shared by every network action. Each action overwrites it with a new dialog,
	 * and the callbacks dismiss whichever dialog it holds when they run.
	 */
	private ProgressDialog _progessDialog = null;
	/**
	 * Recreated by instanceAlertDialogBuilder before each dialog, so titles, buttons and items
	 * from an earlier dialog are not carried into the next.
	 */
	private AlertDialog.Builder _alertDialogBuilder = null;
	private DbTools _dbTools = null;
	/**
	 * True when the accept button started the action and false for reject.
	 * acceptFriendshipRequest's callback uses it to pick the toast and to decide whether to
	 * refresh locations.
	 */
	private boolean _aceptRequest = true;
	/**
	 * Telephones of the requests shown in the dialog, in display order, so index i matches row i
	 * and _arrayUserRequestSelected[i].
	 */
	private ArrayList<String> _arrayListUserRequest = null; 
	private LocationManager _locationManager = null;
	private AdView _adView = null;
	/**
	 * Holds the activity for anonymous listeners, where "this" would be the listener. It is set in
	 * onCreate before anything reads it.
	 */
	private Context _context = null;
	/**
	 * GCM registration request, kept in a field so its own error listener can add the same object
	 * to the queue again.
	 */
	private GsonRequest<Response> gsonRequest = null;
	/**
	 * Number of failed GCM registration sends, reset to 0 before each new registration request.
	 */
	private int attempsGsonRequest = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check if some place has been updated while this activity was paused
		if ( _dbTools.getPreference("place_change", "YES").equals("YES") ) {
			_dbTools.setPreference("place_change", "NO");
			updateListViewUser(_dbTools.getAllLocationsUsers());
		}
		
		// Check if contacts have been synchronized while this activity was paused
		if ( _dbTools.getPreference("synchronized_contact", "YES").equals("YES") ) {
			_dbTools.setPreference("synchronized_contact", "NO");
			updateListViewUser(_dbTools.getAllLocationsUsers());
		}
		
		// The returned boolean is ignored. The call only shows the Play services error dialog when
		// the services are unavailable.
		servicesConnected();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        // A progress dialog still up for a pending request goes with this screen.
        if (_progessDialog != null) {
          _progessDialog.dismiss();
        }
        // Destroy the AdView.
        if (_adView != null) {
          _adView.destroy();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before inizializateActivity: an "accept" notification there runs
		// updateUsersLocation, which passes _context to Utils.url.
		_context = this;
		
		inizializateActivity();
		
		// Update user locations at user request
		Bundle extras = getIntent().getExtras();
		// The "refresh" extra starts the same path as the refresh menu item, but without its
		// network check. inizializateActivity removes only the "Notification" extra, so "refresh"
		// is still present here.
		if ( extras!=null && extras.getBoolean("refresh") ) {
			updateUserLocations();
		}
		
		// Register Google Cloud Messaging
		registerGcm();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Request code 1 comes from the contact edit screen started in onContextItemSelected.
			// A cancelled edit and a saved edit both reload the list, which rereads contact names
			// and photos. Other codes do nothing.
			case 1:
				
				if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) {
					updateListViewUser(_dbTools.getAllLocationsUsers());
				}
				
				break;
			default:
				break;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
			// Log
			case 69:
								
				startActivity(
								new Intent(this, LogActivity.class)
							 );
				
				break;
				
			// Refresh user locations
			case R.id.menu_update:
				
				// Only the menu path checks the network first. The "refresh" extra in onCreate
				// calls updateUserLocations directly.
				if ( Utils.isNetworkAvailable(this) ) {
					updateUserLocations();
				} else {
					Toast.makeText(this, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
				}
				
				break;
			
			// Invite friends
			case R.id.menu_invite:
				
				startActivity( new Intent(this, InviteActivity.class) );
				
				break;
				
			// Friendship requests
			case R.id.menu_request:
				
				showAlertDialogRequests();
				
				break;
				
			// Settings
			case R.id.menu_settings:
				
				showPreferenceSettings();
				
				break;
				
			// Help
			case R.id.menu_help:
				
				showAlertDialogHelp();
				
				break;
				
			// View all friends
			case R.id.menu_all_friends:
			
				Intent viewAllUserMap = new Intent(this, ViewAllUserMap.class);
				startActivity(viewAllUserMap);
			
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only the friends list gets a context menu. The row under the press is saved so the later
		// item handlers know which friend to act on.
		if (v.getId()==R.id.listViewFriends) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			_itemListViewFriendsOnContextMenu = (UserLocation) lv.getItemAtPosition(acmi.position);
			
			MenuInflater inflater = getMenuInflater();
			// The user's own row, where the telephone equals the stored "telephone" preference,
			// gets its own menu. When no telephone is stored, the comparison is against the
			// default "TEL". Other rows get the lock or the normal menu depending on their lock
			// flag.
			if ( _itemListViewFriendsOnContextMenu.getTelephone().equals(_dbTools.getPreference("telephone", "TEL")) ) {
	    		inflater.inflate(R.menu.friends_context_menu_i, menu);
	    	} else if (_itemListViewFriendsOnContextMenu.lock) {
	    		inflater.inflate(R.menu.friends_context_menu_lock, menu);
	    	} else {
	    		inflater.inflate(R.menu.friends_context_menu, menu);
	    	}
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.activity_main, menu);
	    // The log screen has no item in the menu resource: its id is 69.
	    menu.add(Menu.NONE, 69, Menu.NONE, R.string.title_activity_log);
	    return true;
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
			// Delete friendship
			case R.id.itemBorrar:
				
				// The contact name is looked up by telephone, only for the text of the
				// confirmation dialog. The delete itself happens after the user confirms.
				showAlerDialogConfirmDeleteFriend(
						_itemListViewFriendsOnContextMenu.getTelephone(),
						_dbTools.getContactName(_itemListViewFriendsOnContextMenu.getTelephone())
					);
				
				break;
				
			// Lock tracking
			case R.id.itemBloquear:
				
				if ( Utils.isNetworkAvailable(this) ) {
					lockFriend(true);
				} else {
					Toast.makeText(_context, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
				}
				
				break;
			
			// Capture photo contact
			case R.id.itemPhoto:
			    
				Intent intent = new Intent(Intent.ACTION_EDIT);

			    // Builds the contact's URI from the contact id that DbTools finds for the
			    // telephone, so the edit screen opens on that contact.
			    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_dbTools.getIdContact(_itemListViewFriendsOnContextMenu.getTelephone())));
			    intent.setData(uri);

			    try {
				     // Code 1 sends the result back to onActivityResult, which reloads the list.
				     // Any exception, for example when no app handles ACTION_EDIT, becomes a
				     // toast.
				     startActivityForResult(intent,1);
			    } catch (Exception e) {
				     Toast.makeText(this, getString(R.string.MA_45), Toast.LENGTH_LONG).show();
			    }
				
			    break;
			    
			// Unlock tracking
			case R.id.itemDesBloquear:
				
				if ( Utils.isNetworkAvailable(this) ) {
				
					lockFriend(false);
					
				} else {
					Toast.makeText(_context, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
				}
				
				break;
				
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
                
            	// Back finishes the activity on key-up, and super.onKeyUp still runs afterwards.
            	finish();
                
                break;
            default:
            	break;
        }
       
        return super.onKeyUp(keyCode, event);
    }
	
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Without setIntent, getIntent below would still return the intent that first started the
	    // activity.
	    setIntent(intent);
	    
	    // Show friendship requests
	    if ( (getIntent()!=null) && (getIntent().getExtras()!=null) && (getIntent().getExtras().getString("Notification") != null) && (getIntent().getExtras().getString("Notification").equals("request")) ) {
	    	showAlertDialogRequests();
	    }
	    // Show user locations
	    if ( (getIntent()!=null) && (getIntent().getExtras()!=null) && (getIntent().getExtras().getString("Notification") != null) && (getIntent().getExtras().getString("Notification").equals("accept")) ) {
	    	updateUsersLocation();
	    }
	    
	    // Delete bundle data
	    if ( (getIntent()!=null) && (getIntent().getExtras()!=null) && (getIntent().getExtras().getString("Notification")!=null) ) {
	    	getIntent().removeExtra("Notification");
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
     * Shows friendship requests pending.
     */
	public void showAlertDialogRequests() {
		
		// Requests are being checked now.
		_dbTools.setPreference("new_request", "NO");
		
		// Remove notification checked
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the notification posted with id 0.
		nMgr.cancel(0);
		
		instanceAlertDialogBuilder();
		
		// Null means nothing is pending and takes the message branch. A non-null empty vector
		// takes the list branch and shows no rows.
		final Vector<UserRequest> userRequest = _dbTools.getRequestsNotChecked();
		
		// Settings dialog
		_alertDialogBuilder.setTitle(getString(R.string.MA_5));
		_alertDialogBuilder.setIcon(R.drawable.ic_menu_friendslist);
		_alertDialogBuilder.setCancelable(false);
		
		// There are requests to check
		if (userRequest!=null) {
			
			// The three arrays share size and order, so index i always names the same request.
			String[] userRequestStringItem = new String[userRequest.size()];
			_arrayListUserRequest = new ArrayList<String>();
			// A new boolean array starts all false, which matches the null checked state passed to
			// setMultiChoiceItems.
			_arrayUserRequestSelected = new boolean[userRequest.size()];
			
			for (int i=0; i<userRequest.size(); i++) {
				_arrayListUserRequest.add(userRequest.get(i).getTelephone());
				userRequestStringItem[i] = userRequest.get(i).toString();
			}
			
			// Each tick writes to the matching index. Nothing else reads the dialog's own checked
			// state.
			_alertDialogBuilder.setMultiChoiceItems(userRequestStringItem, null, new DialogInterface.OnMultiChoiceClickListener() {
		        public void onClick(DialogInterface dialog, int item, boolean isChecked) {      
		        	_arrayUserRequestSelected[item] = isChecked;
		        }
		    });
			
			// Reject requests button
			_alertDialogBuilder.setPositiveButton(getString(R.string.MA_6), new DialogInterface.OnClickListener() {
				// Any button closes the dialog. So when nothing is ticked, it is reopened, which
				// rebuilds the arrays from the database. Reject goes to a confirmation step.
				public void onClick(DialogInterface dialog,int which) {
					
					if (isCheckedAnyItem()) {
						_aceptRequest = false;
						showAlertDialogConfirmActionRequests(userRequest);
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.MA_7), Toast.LENGTH_LONG).show();
						showAlertDialogRequests();
					}
					
				}
			});
			
			// Neutral button
			_alertDialogBuilder.setNeutralButton(getString(R.string.MA_8), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// Do nothing
				}
			});
			
			// Accept requests button
			_alertDialogBuilder.setNegativeButton(getString(R.string.MA_1), new DialogInterface.OnClickListener() {
				// Accept sends the server request at once, without the confirmation dialog that
				// reject goes through.
				public void onClick(DialogInterface dialog,int which) {
					
					if (isCheckedAnyItem()) {
						_aceptRequest = true;
						acceptFriendshipRequest();
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.MA_7), Toast.LENGTH_LONG).show();
						showAlertDialogRequests();
					}
					
				}
			});
			
		} else {
			_alertDialogBuilder.setMessage(getString(R.string.MA_9));
			
			_alertDialogBuilder.setNegativeButton(getString(R.string.MA_1), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do Nothing
				}
			});
		}
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		// The dialog is neither cancelable nor closed by an outside touch, so it ends only through
		// a button.
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
	}

	/**
     * Shows confirmation action selected
     */
	private void showAlertDialogConfirmActionRequests(final Vector<UserRequest> userRequest) {
		
		// Reads the arrays filled by the showAlertDialogRequests call that led here. userRequest
		// is the same vector, so index i matches.
		instanceAlertDialogBuilder();
		
		String request = "";
		// Only the checked requests are named: three requests with only the second checked give
		// "B", and with all checked give "A, B, C".
		for (int i=0; i<_arrayListUserRequest.size(); i++) {
			
			if (_arrayUserRequestSelected[i]) {
				request += (request.length()>0 ? ", " : "") + userRequest.get(i).toString();
			}
		}
		
		// The message is the MA_10 text, then the ticked names, then "?".
		_alertDialogBuilder.setMessage(getString(R.string.MA_10) + request + "?");
		_alertDialogBuilder.setCancelable(false);
		
		// Back to requests button
		_alertDialogBuilder.setPositiveButton(getString(R.string.MA_11), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Going back reopens the requests dialog, which reloads requests and clears all
				// ticks.
				showAlertDialogRequests();
			}
		});
		
		// Confirm button
		_alertDialogBuilder.setNegativeButton(getString(R.string.MA_12), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
				// The reject confirmation only marks ticked requests as checked in the local
				// database; no server request is sent. Two ticked rows give number 2 and the MA_13
				// toast, and one gives MA_14. Zero cannot reach here because the reject button
				// checks isCheckedAnyItem first.
				int number = 0;
				for (int i=0; i<_arrayListUserRequest.size(); i++) {
					
					if (_arrayUserRequestSelected[i]) {
						_dbTools.setRequestCheck(_arrayListUserRequest.get(i));
						number++;
					}
					
				}
				
				if (number>1) {
					Toast.makeText(getBaseContext(), getString(R.string.MA_13), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.MA_14), Toast.LENGTH_LONG).show();
				}
				
				
			}
		});
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
		
	}
	
	/**
     * Shows the result to requests action.
     * @param msg Result message.
     */
    private void showAlerDialogResultRequest(String msg, String title) {
    	   	
    	instanceAlertDialogBuilder();
    	
    	// The same one-button dialog shows the server error for deletes and for accepts, with the
    	// title passed in.
    	_alertDialogBuilder.setTitle(title);
    	_alertDialogBuilder.setMessage(msg);
    	_alertDialogBuilder.setCancelable(false);
		
		_alertDialogBuilder.setNegativeButton(getString(R.string.MA_1),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 // Do Nothing
			}
		});
        
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
    	
    }
    
    /**
     * Shows dialog to destroy a friendship
     * @param telephone Friend telephone
     * @param contactName Name Contact
     */
    private void showAlerDialogConfirmDeleteFriend(final String telephone, String contactName) {
    
    	instanceAlertDialogBuilder();
    	
    	// MA_15, then the contact name, then a closing quote and "?".
    	_alertDialogBuilder.setMessage(getString(R.string.MA_15)+contactName+"\"?");
    	_alertDialogBuilder.setCancelable(false);
		
		// Negative confirms the delete, but only when a network is available. Positive only closes
		// the dialog.
		_alertDialogBuilder.setNegativeButton(getString(R.string.MA_12),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				
				if (Utils.isNetworkAvailable(_context)) {
					deleteFriend(telephone);
				} else {
					Toast.makeText(_context, getString(R.string.MA_48), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		_alertDialogBuilder.setPositiveButton(getString(R.string.MA_11),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 // Do nothing
			}
		});
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
    	
    }
    
    /**
     * action 0 makes the positive button finish the activity; any other value only closes the
     * dialog. updateUserLocations passes -1.
     */
    private void showAlerDialogLocationSystemSettings(final int action) {
    	
    	instanceAlertDialogBuilder();
    	
    	_alertDialogBuilder.setMessage(getString(R.string.MA_17));
    	_alertDialogBuilder.setCancelable(false);
		
		_alertDialogBuilder.setNegativeButton(getString(R.string.MA_18), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Opens the system location settings. Nothing here rechecks the providers when the
				// user returns.
				Intent callLocationSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callLocationSettingIntent);
			}
		});
		
		_alertDialogBuilder.setPositiveButton(getString(R.string.MA_3), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
				switch (action) {
					// Exit
					case 0:
						finish();
						break;
					default:
						break;
				}
			}
		});
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(false);
		helpDialog.show();
    	
    }
    
    private void showPreferenceSettings() {
    	startActivity(new Intent(this, PreferencesAplication.class));
    }
    
    private void showAlertDialogContact() {
    	
    	instanceAlertDialogBuilder();
    	
    	// The contact layout is shown as is, with no listeners bound.
    	View layout = getLayoutInflater().inflate(R.layout.dialog_contact_layout, null);
    	
    	_alertDialogBuilder.setView(layout);
    	
    	AlertDialog helpDialog = _alertDialogBuilder.create();
    	helpDialog.setCanceledOnTouchOutside(true);
    	helpDialog.show();
    	    	
    }
    
    private void showAlertDialogHelp() {
    	
    	instanceAlertDialogBuilder();
    	
    	// Each help button opens another dialog on top; the help dialog stays open underneath.
    	View layout = getLayoutInflater().inflate(R.layout.help_layout, null);
    	
    	// Help buttons
		final Button b1 = (Button) layout.findViewById(R.id.button1);
		final Button b2 = (Button) layout.findViewById(R.id.button2);
		final Button b3 = (Button) layout.findViewById(R.id.button3);
		
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// true selects the tutorial layout, false the FAQ layout.
				showAlertDialogHelpSelect(true);
			}
		});
		
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAlertDialogHelpSelect(false);
			}
		});
		
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAlertDialogContact();
			}
		});
    	
    	_alertDialogBuilder.setView(layout);
    	
    	AlertDialog helpDialog = _alertDialogBuilder.create();
    	helpDialog.setCanceledOnTouchOutside(true);
    	helpDialog.show();
    	
    }
    
    private void showAlertDialogHelpSelect(boolean menu) {
    	
    	instanceAlertDialogBuilder();
		
    	View layout;
		
    	LayoutInflater inflater = getLayoutInflater();
		
    	// Tutorial or FAQ layout
		if ( menu ) {
			layout = inflater.inflate(R.layout.tutorial_layout, null);
		} else {
			layout = inflater.inflate(R.layout.faq_layout, null);
		}
		
		_alertDialogBuilder.setView(layout);
		
		AlertDialog helpDialog = _alertDialogBuilder.create();
		helpDialog.setCanceledOnTouchOutside(true);
		helpDialog.show();
		
    }
    
    /**
	 * Send a request to server to destroy the friendship.
	 * @param telephone Destroy friendship between this telephone.
	 */
	private void deleteFriend(final String telephone) {
		
		// POST to the base URL plus "delete_friend". It carries the user's own telephone and the
		// friend's, and the reply is parsed by Gson into Response.
		GsonRequest<Response> request = new GsonRequest<Response>(
				Request.Method.POST
			,	Utils.url(_context) + "delete_friend"
			,	new TypeToken<Response>() {}.getType()
			,	Utils.generateParams(
					new String[] {
							"telephone"
						,	"telephone_friend"
						}
				,	new String[] {
						_dbTools.getPreference("telephone", "TEL")
					,	telephone
						}
					)
			,
			new com.android.volley.Response.Listener<Response>() {
				
				@Override
				public void onResponse(Response response) {
					
					// Remove the progress
	            	_progessDialog.dismiss();
					
					// Any code other than Response.ERROR counts as success. Then the friend's row
					// is deleted locally and the list is rebuilt from the database. On an error
					// code the database is left unchanged.
					if (response.code!=Response.ERROR) {
						
						// Remove the friend locally
						_dbTools.deleteUserLocation(telephone);
						
						// Refresh list
						updateListViewUser(_dbTools.getAllLocationsUsers());
						
						// Show result
						Toast.makeText(getBaseContext(), getString(R.string.MA_30), Toast.LENGTH_SHORT).show();
						
					} else {
						showAlerDialogResultRequest(getString(R.string.MA_31), getString(R.string.MA_32));
					}
					
				}

			},
			
			new com.android.volley.Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					
				   	// Remove the progress
	            	_progessDialog.dismiss();
					
					Toast.makeText(getBaseContext(), getString(R.string.MA_20), Toast.LENGTH_LONG).show();
					
				}
				
			}
		);
		
		// Show progress bar
        instanceProgressDialog();
    	// The dialog is created and shown before the request is queued, so a callback always finds
    	// a non-null dialog to dismiss.
    	_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	_progessDialog.setMessage(getString(R.string.MA_29));
    	_progessDialog.show();
		
		GsonRequestQueue.getRequestQueue(this).add(request);
		
	}
	
	/**
     * Make a request to server to lock/unlock frienship between two users.
     * @param lock Is to Lock friendship
     */
	private void lockFriend(final boolean lock) {
		
		String uri = Utils.url(_context);
		// The flag picks the endpoint: "lock_friend" or "unlock_friend".
		uri += lock ? "lock_friend" : "unlock_friend";
		
		HashMap<String, String> parametes;
		// Both branches build the same two parameters, the user's own telephone and the
		// context-menu friend's.
		if (lock) {
			parametes = Utils.generateParams(
											new String[] {
																"telephone"
															,	"telephone_friend"
														}
										,	new String[] {
																_dbTools.getPreference("telephone", "TEL")
															,	_itemListViewFriendsOnContextMenu.getTelephone()
														}
										);
		} else {
			parametes = Utils.generateParams(
											new String[] {
																"telephone"
															,	"telephone_friend"
														}
										,	new String[] {
																_dbTools.getPreference("telephone", "TEL")
															,	_itemListViewFriendsOnContextMenu.getTelephone()
														}
										);
		}
		
		GsonRequest<Response> request = new GsonRequest<Response>(
				Request.Method.POST
			,	uri
			,	new TypeToken<Response>() {}.getType()
			,	parametes
			,
			new com.android.volley.Response.Listener<Response>() {

				@Override
				public void onResponse(Response response) {
					
					// Remove the progress
	            	_progessDialog.dismiss();
	            	
	            	if (response.code!=Response.ERROR) {
	            		
	            		// After server success, the lock flag is stored locally for the friend's
	            		// telephone, and the rebuilt list makes the next context menu show the
	            		// matching lock or unlock items.
	            		_dbTools.lockUser(
	            							_itemListViewFriendsOnContextMenu.getTelephone()
	            						,	lock
	            						);
	            		
	            		// Show toast
	            		if (!lock) {
	            			Toast.makeText(getBaseContext(), getString(R.string.MA_35), Toast.LENGTH_SHORT).show();
	            		} else {
	            			Toast.makeText(getBaseContext(), getString(R.string.MA_36), Toast.LENGTH_SHORT).show();
	            		}
	            		
	            		// Refresh list
	            		updateListViewUser(
	            							_dbTools.getAllLocationsUsers()
	            					);
	            	} else {
	            		// Show toast
	            		if (!lock) {
	        				// A server error code and a transport failure show the same toast,
	        				// picked by the flag.
	        				Toast.makeText(getBaseContext(), getString(R.string.MA_37), Toast.LENGTH_SHORT).show();
	        			} else {
	        				Toast.makeText(getBaseContext(), getString(R.string.MA_38), Toast.LENGTH_SHORT).show();
	        			}
	            	}
					
				}
				
			},
			
			new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					// Remove the progress
	            	_progessDialog.dismiss();
						           	
			    	// Show toast
		            if (!lock) {
						Toast.makeText(getBaseContext(), getString(R.string.MA_37), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.MA_38), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
		);
			
		// Show progress bar
        instanceProgressDialog();
    	_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// The progress text is picked by the flag: MA_34 for lock, MA_33 for unlock.
    	if (!lock) {
    		_progessDialog.setMessage(getString(R.string.MA_33));
    	} else {
    		_progessDialog.setMessage(getString(R.string.MA_34));
    	}
    	_progessDialog.show();
    	
    	GsonRequestQueue.getRequestQueue(this).add(request);
		
	}
	
	/**
	 * Will request the location of all users 
	 * who has worked friendship with this user.
	 */
	private void updateUsersLocation() {
		
		// POST to "get_locations" with only the user's own telephone. The reply carries
		// arrayListUsersLocation.
		GsonRequest<ResponseUserLocation> request = new GsonRequest<ResponseUserLocation>(
				Request.Method.POST
			,	Utils.url(_context) + "get_locations"
			,	new TypeToken<ResponseUserLocation>() {}.getType()
			,	Utils.generateParams(
					new String[] {
										"telephone"
								}
							,
					new String[] {
									_dbTools.getPreference("telephone", "TEL")
								}
						)
			,
			new com.android.volley.Response.Listener<ResponseUserLocation>() {
				
				@Override
				public void onResponse(ResponseUserLocation response) {
					
					// Remove the progress
					_progessDialog.dismiss();
					
					if (response.code!=Response.ERROR) {
					 	// Show toast
						Toast.makeText(getBaseContext(), getString(R.string.MA_21), Toast.LENGTH_SHORT).show();
						
						// Update data
						_dbTools.updateUsersPositions(
														response.arrayListUsersLocation
													);
						
						// list update
						updateListViewUser(
											_dbTools.getAllLocationsUsers()
										);
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.MA_20), Toast.LENGTH_LONG).show();
					}
					
				}

			},
			
			new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					// Remove the progress
					_progessDialog.dismiss();
					
					Toast.makeText(getBaseContext(), getString(R.string.MA_20), Toast.LENGTH_LONG).show();
					
				}
				
			}
		);
		
		// Show progress bar
        instanceProgressDialog();
    	_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	_progessDialog.setMessage(getString(R.string.MA_19));
    	_progessDialog.show();
    	
    	GsonRequestQueue.getRequestQueue(this).add(request);
    	
	}
    
    /**
     * This function send a request to server to accept all friendship requests 
     * which there are intended users.
     */
    private void acceptFriendshipRequest() {
    	
    	// The "telephones" parameter is the Gson JSON array of the checked requests only.
    	final ArrayList<String> checkedTelephones = new ArrayList<String>();
    	// Copies the ticked telephones before the request is built. For ticks at rows 0 and 2 of
    	// three, the list is the telephones at indexes 0 and 2.
    	for (int i=0; i<_arrayListUserRequest.size(); i++) {
    		if (_arrayUserRequestSelected[i]) {
    			checkedTelephones.add(_arrayListUserRequest.get(i));
    		}
    	}
    	
    	GsonRequest<Response> request = new GsonRequest<Response>(
				Request.Method.POST
			,	Utils.url(_context) + "accept_friendship_request"
			,	new TypeToken<Response>() {}.getType()
			,	Utils.generateParams(
					new String[] {
									"telephone"
								,	"telephones"
								}
							,
					new String[] {
									_dbTools.getPreference("telephone", "TEL")
								,	new Gson().toJson(checkedTelephones)
								}
						)
			,
			new com.android.volley.Response.Listener<Response>() {
				
				@Override
				public void onResponse(Response response) {
					
					// Remove the progress
	            	_progessDialog.dismiss();
	            	
	            	if (response.code!=Response.ERROR) {
	            		
	            		// Set telephone as checked
		            	for (int i=0; i<_arrayListUserRequest.size(); i++) {       						
		    				if (_arrayUserRequestSelected[i]) {
		    					_dbTools.setRequestCheck(_arrayListUserRequest.get(i));
		    				}
		    			}
		            	
		            	String msg = "";
		    			
		    			// The singular or plural message depends on how many requests were checked.
		    			if (checkedTelephones.size()==1) {
		    				if (_aceptRequest) {
		    					msg = getString(R.string.MA_24);
		    				} else {
		    					msg = getString(R.string.MA_25);
		    				}
		    			} else {
		    				if (_aceptRequest) {
		    					msg = getString(R.string.MA_26);
		    				} else {
		    					msg = getString(R.string.MA_27);
		    				}
		    			}
		    			
		    			// Update position of the new friends 
		    			// (only if a location provider and the service are enabled)
		    			if ( 	_aceptRequest && 
		    					(	_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
		    							_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				    			 ) &&
		    					(_dbTools.getPreference("service_location_run", true))
		    				) {
		    				updateUsersLocation();
		    			}
		            	
		    			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		    			
	            	} else {
	            		// A server error code here shows the same dialog as a transport failure
	            		// below.
	            		showAlerDialogResultRequest(getString(R.string.MA_28), getString(R.string.MA_5));
	            	}
					
				}

			},
			
			new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					
					// Remove the progress
					_progessDialog.dismiss();
					
					showAlerDialogResultRequest(getString(R.string.MA_28), getString(R.string.MA_5));
					
				}
				
			}
		);
				
		// Show progress bar
        instanceProgressDialog();
    	_progessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	_progessDialog.setMessage(getString(R.string.MA_23));
    	_progessDialog.show();
    	
    	GsonRequestQueue.getRequestQueue(this).add(request);
    	
    }
    
    /**
     * Register GCM if there is no stored Registration ID.
     */
    private void registerGcm() {
    	// Registration runs only while no registration id is stored. Once the server accepts one
    	// and it is saved, later launches skip this step.
    	if ( UtilityGcm.getRegistrationId(this).equals("") ) {
    		new RegistrationIdAsynTask().execute();
    	} 
    }
	
    /**
     * Registers with GCM on a background thread, because GoogleCloudMessaging.register blocks. It
     * then sends the id to the server.
     */
    public class RegistrationIdAsynTask extends AsyncTask<Void, Void, Void> {

		private String registrationId = "";
		private GoogleCloudMessaging gcm;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
			try {
				// Any exception leaves the id empty, so nothing is sent or stored, and the next
				// onCreate tries again.
				registrationId = gcm.register("YOUR_GCM_SENDER_ID");
			} catch (Exception e) {
				registrationId = "";
			}
			
			if ( !registrationId.equals("") ) {
				sendRegistrarionId();
			} 
			
			return null;
		}

		private void sendRegistrarionId() {
		 
			// Resets the retry count that the error listener below reads.
			attempsGsonRequest = 0;
    		gsonRequest = new GsonRequest<Response>(
    				Request.Method.POST
				,	Utils.url(MainActivity.this) + "register_gcm"
				,	new TypeToken<Response>() {}.getType()
				,	Utils.generateParams(
						new String[] {
										"telephone"
									,	"gcm_code"
									}
								,
						new String[] {
										_dbTools.getPreference("telephone", "TEL")
									,	registrationId
									}
							)
				,
				new com.android.volley.Response.Listener<Response>() {
					
					@Override
					public void onResponse(Response response) {
						
						// The id is stored only after the server accepts it. The log entry
						// includes the number of failed sends before success, for example
						// "Register GCM 2" after two errors.
						if (response.code!=Response.ERROR) {
							
							_dbTools.insertMessageLog(
														"Register GCM " + attempsGsonRequest
													,	R.color.log_pink
													);
							
							// Save Registration ID (GCM) in Preference
							UtilityGcm.storeRegistrationId(
															MainActivity.this
														,	registrationId
														);
						}
						
					}
					
				},
	    			
				new com.android.volley.Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						// Retry a limited number of times
						if (attempsGsonRequest<5) {
							GsonRequestQueue.getRequestQueue(MainActivity.this).add(gsonRequest);
						}
						
						attempsGsonRequest++;
						
					}
					
				}
	    	);
    		GsonRequestQueue.getRequestQueue(MainActivity.this).add(gsonRequest);
		}
    	
    }
    
    public void updateUserLocations() {
    	
    	// With location sharing switched off in preferences, only a toast is shown.
    	if ( !_dbTools.getPreference("service_location_run", true) ) {
    		Toast.makeText(getBaseContext(), getString(R.string.MA_41), Toast.LENGTH_LONG).show();
    	} else {
			// Only the network provider is checked here. With GPS alone enabled, the settings
			// dialog appears instead of a refresh. The -1 makes its positive button only close the
			// dialog.
			if ( !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
				showAlerDialogLocationSystemSettings(-1);
			} else {
				updateUsersLocation();
			}
    	}
    }
    
    /**
     * Initializes all objects and gets parameters of the activity.
     */
    @SuppressWarnings("deprecation")
	private void inizializateActivity() {
    	
    	// Set view
		setContentView(R.layout.friends_listview);
			    
		// Instance DDBB
		_dbTools = new DbTools(LocalizatorDb.getDb(this));
		
		// Instance LocationManager
		_locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		//Load the listview with users
		_listViewFriends = (ListView) findViewById(R.id.listViewFriends);
		// The list view must be found and given its listeners before updateListViewUser sets its
		// adapter.
		setOnItemClickListener(_listViewFriends);
		registerForContextMenu(_listViewFriends);
		
		// Set title
		getSupportActionBar().setTitle(getString(R.string.ML_1));
		
		// Remove the progress
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarMain);
		// The main progress bar is hidden right away; the network actions use dialogs instead.
		bar.setVisibility(View.GONE);
		
	    // Load the listview
	    updateListViewUser(_dbTools.getAllLocationsUsers());
	    
	    
	    // Get action for new intent
	    if ( (getIntent()!=null) && (getIntent().getExtras()!=null) ) {
	    	// Show friendship requests
		    if ( getIntent().getExtras().getString("Notification") != null && getIntent().getExtras().getString("Notification").equals("request") ) {
		    	// The same notification handling as onNewIntent, for an intent that started a new
		    	// activity.
		    	showAlertDialogRequests();
		    }
		    // Show user locations
		    if ( getIntent().getExtras().getString("Notification") != null && getIntent().getExtras().getString("Notification").equals("accept") ) {
		    	updateUsersLocation();
		    }
		    
		    // Only "Notification" is removed. onCreate still reads "refresh" from the same extras
		    // after this returns.
		    getIntent().removeExtra("Notification");
	    }
    }
    
    private boolean isCheckedAnyItem() {
    	boolean result = false;
    	// Stops at the first ticked row. An empty array returns false. The array must already
    	// exist, which means the list branch of showAlertDialogRequests has run.
    	for (int i=0; i<_arrayUserRequestSelected.length; i++) {
    		if (_arrayUserRequestSelected[i]) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }

    /**
     * Destroy the existing AlertDialogBuilder element, 
     * to create a new one and make it available at all times.
     */
    private void instanceAlertDialogBuilder() {
    	_alertDialogBuilder = null;
		// Dialogs already built from the old builder keep working; only the field points to the
		// new builder.
		_alertDialogBuilder = new AlertDialog.Builder(this);
    }
    
    /**
     * Destroy the existing ProgressDialog element,
     * to create a new one and make it available at all times.
     */
    private void instanceProgressDialog() {
        _progessDialog= null;
        _progessDialog = new ProgressDialog(this);
    	// Not cancelable, so the spinner stays until a request callback dismisses it.
    	_progessDialog.setCancelable(false);
    }

	 /**
     * This function loads the new data on the listview of users.
     * @param friendsLocation List with users and their locations.
     */
    private void updateListViewUser(ArrayList<UserLocation> friendsLocation) {
    	
    	// Null or empty input shows the no-friends layout and leaves the current adapter in place.
    	if (friendsLocation!=null && friendsLocation.size()>0) {
    		    		
    		setNoFriends(false);
    		
    		// Set contact names and photos
			prepareUserLocations(friendsLocation);
			
			// Sort
			Collections.sort(friendsLocation, Collections.reverseOrder());
			
			// Create adapter
    		_listViewFriendsAdapter = new ListFriendsAdapter(
    															this
    														,	android.R.layout.simple_list_item_1
													 		,	friendsLocation
					     								 );
    		// Set adapter
    		_listViewFriends.setAdapter(_listViewFriendsAdapter);
    		_listViewFriendsAdapter.notifyDataSetChanged();
    		
    	} else {
    		setNoFriends(true);
    	}
    }
    
    private void prepareUserLocations(ArrayList<UserLocation> friendsLocation) {
    	for (int i=0; i<friendsLocation.size(); i++) {
    		// Each row's display name and photo are looked up in the contacts by telephone, and
    		// overwrite any values already in the object.
    		friendsLocation.get(i).use =  _dbTools.getContactName(friendsLocation.get(i).getTelephone());
    		friendsLocation.get(i).photo =  _dbTools.getPhotoContact(this, friendsLocation.get(i).tel);
    	}
    }
    
    /**
     * Show/hide the message that will display if there are no friends.
     * @param bool If true then show message.
     */
    private void setNoFriends (boolean bool) {
    	
    	if (bool) {
    		// One layout, layout_no, is shown or hidden; the list view itself is not hidden.
    		findViewById(R.id.layout_no).setVisibility(View.VISIBLE);
    	} else {
    		findViewById(R.id.layout_no).setVisibility(View.GONE);
    	}
    	
    }	
    
    /**
     * Event handle onClickListener of the listview users.
     */
    private void setOnItemClickListener(final ListView listView) {
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				
				// Reads the row object from the adapter by position. Its coordinates and formatted
				// strings are passed to ViewUserMap under fixed Bundle keys.
				UserLocation itemUserLocation = (UserLocation) listView.getItemAtPosition(position);
				
				// Starts ViewUserMap to show the location on the map
				Intent intent = new Intent(_context, ViewUserMap.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b = new Bundle();
				b.putDouble("LATITUDE_DD", itemUserLocation.lat);
				b.putString("LATITUDE_DMS", itemUserLocation.getLatitudeDms());
				b.putDouble("LONGITUDE_DD", itemUserLocation.lon);
				b.putString("LONGITUDE_DMS", itemUserLocation.getLongitudeDms());
				b.putFloat("ACCURACY", itemUserLocation.acc);
				b.putString("ACCURACY_S", itemUserLocation.accuracyToString());
				b.putString("DATE", itemUserLocation.getDateExplicit());
				b.putString("TEL", itemUserLocation.getTelephone());
				b.putString("USER", itemUserLocation.use);
				b.putString("ADDRESS", itemUserLocation.toStringAddressUserMap());
				intent.putExtras(b);
				startActivity(intent);
				
			 }
			});
    	
    }

	/**
     * This method checks if Google Play services is available on the device.
     * @return true if Google Play services is available on the device, otherwise false.
     */
    private boolean servicesConnected() {

        // Checks if Google Play services are available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

       // If Google Play services are available
        if (resultCode == ConnectionResult.SUCCESS) {
            // onResume ignores this result. When the services are missing, the error dialog is
            // shown through a DialogFragment tagged "Localizator" with request code 0, and false
            // is returned.
            return true;
        } else {
        	
            // Get the error code
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
            
            // If Google Play services can provide an error dialog
            if (dialog != null) {
                // Create a new DialogFragment for the error dialog
                Utils.ErrorDialogFragment errorFragment = new Utils.ErrorDialogFragment();
                // Set the dialog in the DialogFragment
                errorFragment.setDialog(dialog);
                // Show the error dialog in the DialogFragment
                errorFragment.show(getSupportFragmentManager(), "Localizator");
            }
        }
        
        return false;
    }
    
}
