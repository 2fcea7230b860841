/*
 * Lists by name the places the user has voted on and opens the tapped one. mPoints and the
 * ArrayAdapter's name list are filled together in the same order, so a row's position is also that
 * point's index in mPoints. Both lists are rebuilt in onResume, which runs before the screen first
 * shows and after every return to it.
 */
package com.valtevo.lostoncampus.favs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;

import java.util.ArrayList;

public class FavsActivity extends SherlockActivity {

	/**
	 * Kept parallel to the adapter's rows, index for index; the adapter only holds names, so this
	 * list supplies the ids.
	 */
	private ArrayList<PointOfInterestSkelCont> mPoints;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favs_main);

		SpannableString s = new SpannableString("FAVOURITES");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPoints = new ArrayList<PointOfInterestSkelCont>();
		// The adapter keeps its own list of names; clear and add on it notify the list view by
		// default.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());

		ListView list = (ListView) findViewById(R.id.favs_list);
		// Shown in place of the list whenever the adapter has no rows.
		list.setEmptyView(findViewById(R.id.favs_empty));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(FavsActivity.this, PoiActivity.class);
				// The position indexes mPoints because names were added in the same order the
				// points were.
				i.putExtra("poi", mPoints.get(position).getId());
				startActivity(i);
			}
		});
	}

	// reloaded on each return, as a place may have been loved or hated meanwhile
	@Override
	protected void onResume() {
		super.onResume();
		mPoints.clear();
		mPoints.addAll(ContentWrapper.getUserVotedPois(this));
		// Both lists are cleared before refilling, so no stale names remain and the indexes stay
		// aligned.
		mAdapter.clear();
		for (int i = 0; i < mPoints.size(); i++) {
			mAdapter.add(mPoints.get(i).getName());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
