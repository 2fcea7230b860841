package com.valtevo.lostoncampus.poi;

/** A point of interest that carries a love/hate vote count. */
public interface IPointOfInterest {
	public long getId();

	/**
	 * ContentWrapper.getVotes fills a list of these in place through the two setters.
	 */
	public void setLove(int pLove);

	public void setHate(int pHate);
}
