package api.rest.gson.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that posts its params as a form and parses the JSON answer with Gson into the
 * given type. A parse failure reaches the error listener.
 */
public class GsonRequest<T> extends Request<T> {

	/**
	 * Exposure filtering for the fields that ask for it: a field marked
	 * {@code @Expose(deserialize=false)}, such as UserLocation's photo, is left out.
	 */
	private final Gson _gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			Expose expose = field.getAnnotation(Expose.class);
			return expose != null && !expose.deserialize();
		}

		@Override
		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();
	private final Type _type;
	private final HashMap<String, String> _params;
	private final Response.Listener<T> _listener;

	public GsonRequest(int method, String url, Type type, HashMap<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_type = type;
		_params = params;
		_listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return _params;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			T result = _gson.fromJson(json, _type);
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonParseException e) {
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Volley's own onFinish drops the error listener; this request keeps it, so that a request
	 * queued again after a failure still reaches it on its next failure.
	 */
	@Override
	protected void onFinish() {
	}

	@Override
	protected void deliverResponse(T response) {
		_listener.onResponse(response);
	}
}
