/*
 * Launch screen that routes the user by what is stored in the local database. A stored "telephone"
 * preference leads to MainActivity, and a stored "telephone_temp" leads to RegisterActivity.
 * Otherwise the intro layout is shown, contacts are refreshed in the background, and the continue
 * text opens RegisterActivity. A screen wake lock is held only while the activity is in the
 * foreground.
 */
package daniel.avila.localizator;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

public class InitActivity extends SherlockActivity{

	private PowerManager.WakeLock wl;
	private DbTools _dbTools = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DoNotDimScreen");  
		
		getSupportActionBar().hide();
		
		_dbTools = new DbTools(LocalizatorDb.getDb(InitActivity.this));
		
		// The second argument is the fallback, so a value equal to "TEL" counts as no number
		// stored.
		if(!_dbTools.getPreference("telephone", "TEL").equals("TEL")){
			
			startActivity(new Intent(InitActivity.this, MainActivity.class));
			
			finish();
		}
		else if(!_dbTools.getPreference("telephone_temp", "TEL").equals("TEL")){
	
			startActivity(new Intent(InitActivity.this, RegisterActivity.class));
			
			finish();
		}
		else{
		
			// updateContact runs off the UI thread so the intro screen appears without waiting for
			// it.
			new AsyncTask<Void, Void, Void>() {

		        @Override
		        protected Void doInBackground(Void... params) {

		        	_dbTools.updateContact(InitActivity.this);
					
					return null;
				}
				
			}.execute();
			
			setContentView(R.layout.activity_init);

			
			this.findViewById(R.id.textViewContinue).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					startActivity(new Intent(InitActivity.this, RegisterActivity.class));
					
					finish();
				}
			});
		}
	}
	
	 @Override
	    protected void onPause() {
	        super.onPause();        

	        // Released here and acquired again in onResume, so acquire and release stay paired
	        // across the activity's visible periods.
	        wl.release();
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();        

	        wl.acquire();
	    }
}
