/*
 * Reads every row of the Log table through DbTools and shows each row as one text line of date and
 * message, coloured by the row's colour resource. The delete button empties the table and then
 * rebuilds the adapter, so the list matches the table again.
 */
package daniel.avila.localizator;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import daniel.avila.localizator.objects.MessageLog;
import daniel.avila.localizator.persistence.DbTools;
import daniel.avila.localizator.persistence.LocalizatorDb;

/**
 * Lists the entries of the Log table, each in its colour, and empties it on request.
 */
public class LogActivity extends SherlockActivity {

	private DbTools _dbTools = null;
	private ListView _listViewLog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_dbTools = new DbTools(LocalizatorDb.getDb(this));
		_listViewLog = (ListView) findViewById(R.id.listViewLog);

		findViewById(R.id.buttonDeleteLog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rows are deleted before showLog runs, so the rebuilt adapter reads an empty
				// table.
				_dbTools.deleteLog();
				showLog();
			}
		});

		showLog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate closes this screen, like the back key.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each call sets a new adapter over a fresh read of the table rather than updating the old
	 * one.
	 */
	private void showLog() {
		_listViewLog.setAdapter(new ArrayAdapter<MessageLog>(this, android.R.layout.simple_list_item_1, _dbTools.getLog()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The simple_list_item_1 row is a bare TextView, so the cast holds; its default
				// text is replaced below.
				TextView textView = (TextView) super.getView(position, convertView, parent);
				MessageLog messageLog = getItem(position);
				textView.setText(messageLog.date + " " + messageLog.message);
				// The row's colour field is a resource id, which is resolved to a colour value
				// here.
				textView.setTextColor(getResources().getColor(messageLog.color));
				return textView;
			}
		});
	}
}
