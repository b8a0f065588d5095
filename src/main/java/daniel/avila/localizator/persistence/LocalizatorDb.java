package daniel.avila.localizator.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LocalizatorDb {

	/**
	 * One connection for the whole process, opened lazily by getDb.
	 */
	private static SQLiteDatabase _dataBase = null;

	/**
	 * Returns the sqlite database, opening it if necessary
	 * 
	 * @param contexto application context
	 * @return Sqlite databases
	 */
	public static synchronized SQLiteDatabase getDb(Context contexto) {
		
		// synchronized keeps two threads from opening it twice; every later call reuses the same
		// writable database.
		if (_dataBase == null) 
			_dataBase = new OpenDb(contexto).getWritableDatabase();
		
		return _dataBase;
	}

	/**
	 *  BB . DD CIERRE
	 */
	public static synchronized void close() {
		
		// After close, the next getDb opens a new connection.
		if (_dataBase != null) {
			
			_dataBase.close();
			_dataBase = null;
		}
	}

	// CONSTRUCTOR PROHIBIDO
	private LocalizatorDb() {
	}
}
