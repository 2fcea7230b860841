/*
 * Loads the place named by the "poi" id extra, titles the screen with its name in upper case, and
 * adds one row for each day from Monday to Sunday. addDay shows a formatted open-to-close range
 * when both times are present, and "Closed" otherwise.
 */
package com.valtevo.lostoncampus.poi;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.Util;

/** The week's opening hours of a place. */
public class HoursDialogActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_hours);

		// A missing extra gives id 0.
		PointOfInterest poi = ContentWrapper.getPoint(this, getIntent().getLongExtra("poi", 0));

		SpannableString s = new SpannableString(poi.getName().toUpperCase());
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);

		PointOfInterestHours h = poi.getHours();
		LinearLayout list = (LinearLayout) findViewById(R.id.hours_list);
		addDay(list, "Monday", h.getMonOpen(), h.getMonClose());
		addDay(list, "Tuesday", h.getTueOpen(), h.getTueClose());
		addDay(list, "Wednesday", h.getWedOpen(), h.getWedClose());
		addDay(list, "Thursday", h.getThuOpen(), h.getThuClose());
		addDay(list, "Friday", h.getFriOpen(), h.getFriClose());
		addDay(list, "Saturday", h.getSatOpen(), h.getSatClose());
		addDay(list, "Sunday", h.getSunOpen(), h.getSunClose());
	}

	private void addDay(LinearLayout pList, String pDay, String pOpen, String pClose) {
		// Inflated against pList for its layout params but not attached; addView appends it, so
		// rows appear in call order.
		View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, pList, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(pDay);
		TextView hours = (TextView) row.findViewById(android.R.id.text2);
		// If either time is null the day shows "Closed"; only a day with both an opening and a
		// closing time shows a range.
		if (pOpen != null && pClose != null) {
			hours.setText(Util.getTimeString(pOpen) + " - " + Util.getTimeString(pClose));
		} else {
			hours.setText("Closed");
		}
		pList.addView(row);
	}
}
