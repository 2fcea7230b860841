/*
 * Callbacks delivering the vote reply as JSON, or the thrown exception.
 */
package com.valtevo.lostoncampus.server.votes;

import org.json.JSONObject;

public interface ISendVoteListener {
	public void onRequestComplete(JSONObject pResult);
	public void onError(Exception pException);
}
