/*
 * Row data for the internship list: id, organisation, position and an optional closing date.
 * getInternships turns the server's results array into these items one by one. It uses
 * getInternshipDate to parse a closing date when one is present.
 */
package com.valtevo.lostoncampus.internships;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternshipListItem {

	private long mInternshipId;
	private String mOrganisation;
	private String mPositionName;
	private Calendar mDate;
	
	public InternshipListItem(long pInternshipId, String pOrganisation,
			String pPositionName, Calendar pDate) {
		super();
		mInternshipId = pInternshipId;
		mOrganisation = pOrganisation;
		mPositionName = pPositionName;
		mDate = pDate;
	}

	/**
	 * Leaves the date null, which the list adapter treats as no date to show.
	 */
	public InternshipListItem(long pInternshipId, String pOrganisation,
			String pPositionName) {
		super();
		mInternshipId = pInternshipId;
		mOrganisation = pOrganisation;
		mPositionName = pPositionName;
	}

	public long getId() {
		return mInternshipId;
	}

	public String getOrganisation() {
		return mOrganisation;
	}

	public String getPositionName() {
		return mPositionName;
	}

	public Calendar getDate() {
		return mDate;
	}

	public static ArrayList<InternshipListItem> getInternships(JSONArray pInternshipJson) {
		ArrayList<InternshipListItem> internships = new ArrayList<InternshipListItem>();
		// Each element is parsed in its own try, so an entry with a missing or wrong-typed key is
		// skipped and the rest are kept. The result can be shorter than the array, or empty.
		for (int i = 0; i < pInternshipJson.length(); i++) {
			try {
				JSONObject internObject = pInternshipJson.getJSONObject(i);
				long id = internObject.getLong("id");
				String org = internObject.getString("organisation");
				String pos = internObject.getString("position");
				
				// A date is parsed only when the closed key exists and isn't JSON null.
				if (internObject.has("closed") && !internObject.isNull("closed")) {
					// A badly formed date throws an unchecked exception that isn't caught here, so
					// it ends the whole parse.
					Calendar close = getInternshipDate(internObject.getString("closed"));
					internships.add(new InternshipListItem(id, org, pos, close));
				} else {
					internships.add(new InternshipListItem(id, org, pos));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return internships;
	}
	
	// Parses a "yyyy-mm-dd" date; Calendar months are zero-based
	public static Calendar getInternshipDate(String pDate) {
		// Splits into year, month and day parts; a month part of "12" becomes index 11. Time
		// fields are zeroed except milliseconds, which keep the current time's value.
		String [] dates = pDate.split("-");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), 0, 0, 0);
		return c;
	}
}
