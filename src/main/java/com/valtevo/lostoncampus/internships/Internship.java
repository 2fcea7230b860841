/*
 * Holds one internship's full details, built from a server JSON object by fromJson and read
 * through getters by the details screen. fromJson reads every field as text. It turns the open and
 * closed strings into midnight Calendars with getInternshipDate, and leaves the close date null
 * when the closed text is "null". There are no setters, so fields are fixed once constructed.
 */
package com.valtevo.lostoncampus.internships;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Internship {
	private long mId;
	private String mOrganisation;
	private String mPosition;
	private Calendar mOpen;
	private Calendar mClose;
	private String mSummary;
	private String mDescription;
	private String mRenumeration;
	private String mApplicationDescr;
	private String mHowToApply;
	private String mApplyUrl;
	private String mYrr;
	
	public Internship(long pId, String pOrganisation, String pPosition,
			Calendar pOpen, Calendar pClose, String pSummary,
			String pDescription, String pRenumeration,
			String pApplicationDescr, String pHowToApply, String pApplyUrl,
			String pYrr) {
		super();
		mId = pId;
		mOrganisation = pOrganisation;
		mPosition = pPosition;
		mOpen = pOpen;
		mClose = pClose;
		mSummary = pSummary;
		mDescription = pDescription;
		mRenumeration = pRenumeration;
		mApplicationDescr = pApplicationDescr;
		mHowToApply = pHowToApply;
		mApplyUrl = pApplyUrl;
		mYrr = pYrr;
	}
	
	public long getId() {
		return mId;
	}

	public String getOrganisation() {
		return mOrganisation;
	}

	public String getPosition() {
		return mPosition;
	}

	public Calendar getOpen() {
		return mOpen;
	}

	public Calendar getClose() {
		return mClose;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getRenumeration() {
		return mRenumeration;
	}

	public String getApplicationDescr() {
		return mApplicationDescr;
	}

	public String getHowToApply() {
		return mHowToApply;
	}

	public String getApplyUrl() {
		return mApplyUrl;
	}

	public String getYrr() {
		return mYrr;
	}

	/**
	 * Returns null instead of throwing when any key is missing or can't be read as the asked type,
	 * since only JSONException is caught. A badly formed date still throws out through
	 * getInternshipDate's number parsing.
	 */
	public static Internship fromJson(JSONObject pJson) {
		Internship i = null;
		try {
			long id = pJson.getLong("id");
			String org = pJson.getString("organisation");
			String pos = pJson.getString("position");
			String open = pJson.getString("open");
			String closed = pJson.getString("closed");
			String summary = pJson.getString("summary");
			String desc = pJson.getString("description");
			String renum = pJson.getString("renumeration");
			String applicantdesc = pJson.getString("applicantdescr");
			String howapp = pJson.getString("howtoapply");
			String applyurl = pJson.getString("applyurl");
			String yrr = pJson.getString("yrr");
			
			Calendar openDate = getInternshipDate(open);
			// The closed value counts as absent only when its text is exactly "null"; the open
			// date has no such check and must always parse.
			if (closed.equals("null")) {
				i = new Internship(id, org, pos, openDate, null, summary, desc, renum, applicantdesc, howapp, applyurl, yrr);
			} else {
				Calendar closeDate = getInternshipDate(closed);
				i = new Internship(id, org, pos, openDate, closeDate, summary, desc, renum, applicantdesc, howapp, applyurl, yrr);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	// Parses a "yyyy-mm-dd" date; Calendar months are zero-based
	public static Calendar getInternshipDate(String pDate) {
		// Splitting on '-' gives year, month and day parts, and the month is reduced by one, so
		// "07" becomes index 6. Hour, minute and second are zeroed, but milliseconds keep the
		// current time's value. Fewer than three parts, or non-numeric parts, throw an unchecked
		// exception.
		String [] dates = pDate.split("-");
		Calendar c = Calendar.getInstance();
		c.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), 0, 0, 0);
		return c;
	}
}
