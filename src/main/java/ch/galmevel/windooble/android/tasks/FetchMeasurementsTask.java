/*
 * Fetches a list of measurements from the server's /measurements JSON endpoint on a background
 * thread. Options supplies the query: limit is always sent, while has and activity are added only
 * when set. Each array element is converted with Measurement.fromJson. The result is null when the
 * request fails or the body cannot be read as a JSON array.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.utils.ApiUtils;
import ch.galmevel.windooble.android.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchMeasurementsTask extends AsyncTask<String, Void, List<Measurement>> {
	private static final String TAG = FetchMeasurementsTask.class.getSimpleName();
		
	/**
	 * Used whenever no limit is set through Options.
	 */
	private static final int DEFAULT_LIMIT = 250;
	
	private final Context context;
	
	private final Options options;
	
	public FetchMeasurementsTask(Context context) {
		this(context, null);
	}

	public FetchMeasurementsTask(Context context, Options options) {
		this.context = context;
		// A null Options falls back to defaults: limit 250 and no has or activity filter.
		this.options = options == null ? new Options() : options;
	}
	
	@Override
	protected List<Measurement> doInBackground(String... params) {
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("limit", Integer.toString(options.getLimit()));
		
		if(options.getHas() != null) {
			parameters.put("has", options.getHas());
		}
		
		if(options.getActivity() != null) {
			parameters.put("activity", options.getActivity());
		}
		
		JSONArray a = null;
		
		try {
			HttpUtils.HttpResponse r = ApiUtils.getJson(context, "/measurements", parameters);			
			a = r.getBodyAsJsonArray();
			
		} catch (HttpUtils.HttpException x) {			
			Log.w(TAG, "Could not fetch measurements", x);
			return null; 
			
		} catch (JSONException x) {
			Log.w(TAG, "Unexpected JSON returned by server", x);
			return null;
		}
		
		int size = a.length();		
		// Presized to the array length; failed elements are skipped, so the list can end up
		// shorter.
		List<Measurement> measurements = new ArrayList<Measurement>(size);
					
		for(int i = 0; i < size; i++) {
			try {
				JSONObject jo = a.getJSONObject(i);
				Measurement m = Measurement.fromJson(jo);
				measurements.add(m);
				
			} catch (JSONException x) {
				// Any JSONException while reading or converting an element drops only that
				// element.
				Log.w(TAG, "Value " + i + " in JSON measurements is not an object", x);
			}
		}
		
		return measurements;			
	}

	
	/**
	 * Mutable query settings, read once when doInBackground builds the request parameters; the
	 * limit is sent as given, with no range check.
	 */
	public static class Options {
		private int limit;
		private String has;
		private String activity;
		
		public Options() {
			limit = DEFAULT_LIMIT;
		}
		
		public int getLimit() {
			return limit;
		}
		
		public void setLimit(int limit) {
			this.limit = limit;
		}
		
		public String getHas() {
			return has;
		}
		
		public void setHas(String has) {
			this.has = has;
		}
		
		public String getActivity() {
			return activity;
		}
		
		public void setActivity(String activity) {
			this.activity = activity;
		}
		
	}
}
