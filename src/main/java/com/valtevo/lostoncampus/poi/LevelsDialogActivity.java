/*
 * Shows a building's levels as an expandable list. The point id comes from the "poi" intent extra;
 * its levels become group rows and the points on each level become child rows. A single pass fills
 * two parallel structures: the string maps that SimpleExpandableListAdapter shows, and
 * mLevelPoints with the PointOfInterest objects behind them. A child click at (group, child) uses
 * them to find the matching point and open PoiActivity for its id.
 */
package com.valtevo.lostoncampus.poi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;

/** A building's levels, each with the places on it. */
public class LevelsDialogActivity extends SherlockActivity {

	private static final String KEY_NAME = "name";

	/**
	 * Indexed like the adapter's children: mLevelPoints.get(g).get(c) is the point behind row c of
	 * group g, so both must be filled in the same order.
	 */
	private ArrayList<ArrayList<PointOfInterest>> mLevelPoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_levels);

		// A missing extra gives id 0.
		PointOfInterest poi = ContentWrapper.getPoint(this, getIntent().getLongExtra("poi", 0));

		SpannableString s = new SpannableString(poi.getName().toUpperCase());
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setTitle(s);

		ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<ArrayList<HashMap<String, String>>>();
		mLevelPoints = new ArrayList<ArrayList<PointOfInterest>>();

		PointOfInterestLevel[] levels = poi.getLevels();
		for (int i = 0; i < levels.length; i++) {
			String levelName = levels[i].getName();
			// The optional name is appended only when it is neither null nor empty, e.g. "Level 2
			// - Library"; otherwise the group shows the plain level name.
			if (levels[i].getOptionalName() != null && !levels[i].getOptionalName().equals("")) {
				levelName += " - " + levels[i].getOptionalName();
			}
			HashMap<String, String> group = new HashMap<String, String>();
			group.put(KEY_NAME, levelName);
			groups.add(group);

			// Points are looked up by the level's plain name, not by the combined label shown in
			// the group row.
			ArrayList<PointOfInterest> points = ContentWrapper.getPointsFromLevel(this, poi.getId(), levels[i].getName());
			ArrayList<HashMap<String, String>> names = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < points.size(); j++) {
				HashMap<String, String> child = new HashMap<String, String>();
				child.put(KEY_NAME, points.get(j).getName());
				names.add(child);
			}
			children.add(names);
			mLevelPoints.add(points);
		}

		ExpandableListView list = (ExpandableListView) findViewById(R.id.levels_list);
		list.setAdapter(new SimpleExpandableListAdapter(this,
				groups, android.R.layout.simple_expandable_list_item_1, new String[] { KEY_NAME }, new int[] { android.R.id.text1 },
				children, android.R.layout.simple_list_item_1, new String[] { KEY_NAME }, new int[] { android.R.id.text1 }));
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Intent i = new Intent(LevelsDialogActivity.this, PoiActivity.class);
				i.putExtra("poi", mLevelPoints.get(groupPosition).get(childPosition).getId());
				startActivity(i);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
}
