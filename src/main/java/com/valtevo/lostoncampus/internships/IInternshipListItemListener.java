/*
 * Callback receiving either parsed internship list items or an error message.
 */
package com.valtevo.lostoncampus.internships;

import java.util.ArrayList;

public interface IInternshipListItemListener {
	void onSuccess(ArrayList<InternshipListItem> pInternships);
	void onFail(String pMessage);
}
