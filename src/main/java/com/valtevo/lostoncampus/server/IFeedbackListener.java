/*
 * Callback pair through which FeedbackRunner reports the result of a feedback post.
 */
package com.valtevo.lostoncampus.server;

public interface IFeedbackListener {

	public void onSuccess();
	
	public void onFail(String pError);
}
