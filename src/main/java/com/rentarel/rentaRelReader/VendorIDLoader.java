package com.rentarel.rentaRelReader;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.rentarel.provider.DLReaderDataCommon.VendorIDs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the list of sign-in (auth provider) vendors from a web service. The service answers a
 * plain UTF-8 text file, one vendor a line: method TAB display name [TAB type [TAB node ID]];
 * blank lines are skipped and a line without a tab is both method and display name.
 * Each vendor becomes ContentValues with the vendorIDs columns. The result is null when the
 * service cannot be reached or does not answer 200 OK.
 */
public class VendorIDLoader extends AsyncTaskLoader<List<ContentValues>> {

	private static final String TAG = "DL Reader [VendorIDLoader]";

	private final String mWebserviceUri;
	private List<ContentValues> mVendorIDs;
	private boolean mLoaded = false;

	public VendorIDLoader(Context context, String webserviceUri) {
		super(context);
		mWebserviceUri = webserviceUri;
	}

	@Override
	public List<ContentValues> loadInBackground() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mWebserviceUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Vendor list not served: HTTP " + connection.getResponseCode());
					return null;
				}
				List<ContentValues> vendorIDs = new ArrayList<ContentValues>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.trim().length() == 0) {
							continue;
						}
						String[] fields = line.split("\t");
						ContentValues values = new ContentValues();
						values.put(VendorIDs.METHOD, fields[0].trim());
						values.put(VendorIDs.DISPLAY_NAME, (fields.length > 1 ? fields[1] : fields[0]).trim());
						if (fields.length > 2) {
							values.put(VendorIDs.TYPE, fields[2].trim());
						}
						if (fields.length > 3) {
							values.put(VendorIDs.NODE_ID, fields[3].trim());
						}
						vendorIDs.add(values);
					}
				} finally {
					reader.close();
				}
				return vendorIDs;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(TAG, "Vendor list not loaded from " + mWebserviceUri + ": " + e);
			return null;
		}
	}

	@Override
	public void deliverResult(List<ContentValues> vendorIDs) {
		mVendorIDs = vendorIDs;
		mLoaded = true;
		if (isStarted()) {
			super.deliverResult(vendorIDs);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mLoaded) {
			deliverResult(mVendorIDs);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mVendorIDs = null;
		mLoaded = false;
	}
}
