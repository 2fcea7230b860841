/*
 * Callback receiving either one parsed internship or an error message.
 */
package com.valtevo.lostoncampus.internships;

public interface IInternshipListener {
	void onSuccess(Internship pInternship);
	void onFail(String pMessage);
}
