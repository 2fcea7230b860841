/*
 * Holds a point of interest's opening and closing times for each weekday as the raw strings from
 * the server JSON, with one getter and setter per field. PointOfInterest creates one instance
 * lazily when it first meets any day key such as monopen, then calls the matching setter for each
 * key present, so fields whose key was absent stay null.
 */
package com.valtevo.lostoncampus.poi;

/**
 * TODO: make this properly accessible,
 * @see PointOfInterest
 *
 */
public class PointOfInterestHours {
	
	//Monday
	private String mMonOpen;
	/**
	 * Each close value is stored apart from its open value; nothing checks that both are set or
	 * that close comes after open.
	 */
	private String mMonClose;
	//Tuesday
	private String mTueOpen;
	private String mTueClose;
	//Wednesday
	private String mWedOpen;
	private String mWedClose;
	//Thursday 
	private String mThuOpen;
	private String mThuClose;
	//Friday
	private String mFriOpen;
	private String mFriClose;
	//Saturday
	private String mSatOpen;
	private String mSatClose;
	//Sunday
	private String mSunOpen;
	private String mSunClose;
	
	/**
	 * Getters return the string as stored, with no parsing into a time, so callers must read the
	 * format themselves; null means that day's key was missing.
	 */
	public String getMonOpen() { return mMonOpen; }
	public void setMonOpen(String pMonOpen) { this.mMonOpen = pMonOpen; }
	
	public String getMonClose() { return mMonClose; }
	public void setMonClose(String pMonClose) { this.mMonClose = pMonClose; }
	
	public String getTueOpen() { return mTueOpen; }
	public void setTueOpen(String pTueOpen) { this.mTueOpen = pTueOpen; }
	
	public String getTueClose() { return mTueClose; }
	public void setTueClose(String pTueClose) { this.mTueClose = pTueClose; }
	
	public String getWedOpen() { return mWedOpen; }
	public void setWedOpen(String pWedOpen) { this.mWedOpen = pWedOpen; }
	
	public String getWedClose() { return mWedClose; }
	public void setWedClose(String pWedClose) { this.mWedClose = pWedClose; }
	
	public String getThuOpen() { return mThuOpen; }
	public void setThuOpen(String pThuOpen) { this.mThuOpen = pThuOpen; }
	
	public String getThuClose() { return mThuClose; }
	public void setThuClose(String pThuClose) { this.mThuClose = pThuClose; }
	
	public String getFriOpen() { return mFriOpen; }
	public void setFriOpen(String pFriOpen) { this.mFriOpen = pFriOpen; }
	
	public String getFriClose() { return mFriClose; }
	public void setFriClose(String pFriClose) { this.mFriClose = pFriClose; }
	
	public String getSatOpen() { return mSatOpen; }
	public void setSatOpen(String pSatOpen) { this.mSatOpen = pSatOpen; }
	
	public String getSatClose() { return mSatClose; }
	public void setSatClose(String pSatClose) { this.mSatClose = pSatClose; }
	
	public String getSunOpen() { return mSunOpen; }
	public void setSunOpen(String pSunOpen) { this.mSunOpen = pSunOpen; }
	
	public String getSunClose() { return mSunClose; }
	public void setSunClose(String pSunClose) { this.mSunClose = pSunClose; }
	
	
}
