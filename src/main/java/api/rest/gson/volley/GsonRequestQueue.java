package api.rest.gson.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process, made on first use.
 */
public class GsonRequestQueue {

	private static RequestQueue _requestQueue = null;

	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (_requestQueue == null)
			_requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return _requestQueue;
	}

	private GsonRequestQueue() {
	}
}
