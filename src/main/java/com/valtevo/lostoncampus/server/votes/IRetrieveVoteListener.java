/*
 * Callbacks reporting success or an error code for vote retrieval.
 */
package com.valtevo.lostoncampus.server.votes;

public interface IRetrieveVoteListener {
	public void onSuccess();
	public void onRetrieveLoveFail(int pErrorCode);
}
