/*
 * Downloads the installations of a chain and publishes them as AppSession.chains. The signed
 * request runs off the main thread in doInBackground, and onPostExecute then parses the JSON array
 * on the main thread.
 */
package com.alralia.session;

import android.os.AsyncTask;

import com.alralia.gestores.SignedApiClient;
import com.alralia.model.filter.FilterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ChainListTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		return fetchChains(params);
	}

	protected String fetchChains(String... params) {

		return SignedApiClient.fetchSignedResponse(params[0]);
	}

	protected void parseChains(String chainCenterList) {
		List<FilterItem> result = null;

		// A null body or the texts "null" or "KO" leave chains untouched.
		if (chainCenterList != null
				&& !chainCenterList.equalsIgnoreCase("null")
				&& !chainCenterList.equalsIgnoreCase("KO")) {
			JSONArray chainJsonArray;
			try {
				chainJsonArray = new JSONArray(chainCenterList);
				result = new ArrayList<FilterItem>();
				// chains is replaced before the loop, so a parse error midway leaves the items
				// read so far and the exception is dropped.
				AppSession.chains = result;

				for (int i = 0; i < chainJsonArray.length(); i++) {
					JSONObject chainCenterData = chainJsonArray
							.getJSONObject(i);
					FilterItem center = new FilterItem();
					center.name = chainCenterData.getString("nomInstalacion");
					center.id = chainCenterData.getInt("idInstalacion");
					center.region = chainCenterData.getString("region");
					result.add(center);
				}

				Collections.sort(result, new Comparator<FilterItem>() {
					public int compare(FilterItem lhs, FilterItem rhs) {
						return lhs.name.compareToIgnoreCase(rhs.name);
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onPostExecute(final String resultData) {
		parseChains(resultData);
	}
}
