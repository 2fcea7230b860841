/*
 * Sets up the campus map screen on top of the shared map base, with the campus name and sub-name
 * as action bar title and subtitle in a custom typeface. When the starting intent carries a "poi"
 * id it opens straight into navigation to that point; otherwise it shows the default category's
 * pins. An action bar spinner lists every Category, and picking an entry reloads the pins for that
 * category. The isNavigating flag links onCreate to the spinner listener so that the spinner's
 * first selection does not replace the navigation view.
 */
package com.valtevo.lostoncampus.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.readystatesoftware.maps.TapControlledMapView;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.options.PreferenceActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;

public class CampusMapActivity extends BaseCampusMapActivity  {

	/**
	 * Assigned in onCreate, so it holds the most recently created instance and is null until one
	 * has been created.
	 */
	public static CampusMapActivity mActivity;

	public static CampusMapActivity getInstance() {
		return mActivity;
	}

	private Spinner mMenuSpinner;

	/** list of categories shown in the spinner */
	private ArrayList<Category> mCategories;

	boolean isNavigating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_main);

		mActivity = this;
		ActionBar actionBar = getSupportActionBar();

		SpannableString title = new SpannableString(
				PreferencesUtil.getCampusShortName(this));
		title.setSpan(new GothamTypefaceSpan(this), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(title);
		if (PreferencesUtil.getCampusCampusName(this) != null) {
			SpannableString subtitle = new SpannableString(
					PreferencesUtil.getCampusCampusName(this));
			subtitle.setSpan(new GothamTypefaceSpan(this), 0,
					subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setSubtitle(subtitle);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		TapControlledMapView mapView = (TapControlledMapView) findViewById(R.id.mapview);
		initializeMapView(mapView);
		// Must come before showLocationOverlay below, because that method does nothing while the
		// navigation overlay flag is false.
		setShowNavigationOverlay(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Navigate to POI if POI has been passed in
			if (extras.containsKey("poi")) {
				isNavigating = true;
				// With navigation enabled, the base onBackPressed returns to the category pins
				// instead of closing the activity.
				isNavigationEnabled = true;

				// The extra is read as a long, so a "poi" value stored under another type comes
				// back as 0.
				PointOfInterestSkelCont skel = PointOfInterestSkelCont
						.fromPointOfInterest(ContentWrapper
								.getPoint(this, extras.getLong("poi")));
				showLocationOverlay(skel);
			}
		}

		// Skipped while navigating because setOverlayItems switches off the route and the
		// navigation card.
		if (!isNavigating) {
			setOverlayItems(DEFAULT_MAP_CATEGORY);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.map_menu, menu);

		mMenuSpinner = (Spinner) menu.findItem(R.id.menu_spinner) .getActionView();

		mMenuSpinner
				.setBackgroundResource(R.drawable.abs__spinner_ab_holo_dark);
		ArrayList<String> strings = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getSupportActionBar().getThemedContext(),
				R.layout.spinner_text, strings);

		// Holds the categories in the same order as the spinner labels, so a spinner position
		// indexes directly into this list.
		mCategories = new ArrayList<Category>();

		// get all categories the user can display
		for (int i = 0; i < Category.values().length; i++) {
			mCategories.add(Category.values()[i]);
		}

		// collect the label of each category for the spinner
		for (int i = 0; i < mCategories.size(); i++) {
			mCategories.get(i).getId();
			strings.add(getString(mCategories.get(i).getLabelResource()));
		}

		// fills the spinner with available menu entries
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMenuSpinner.setAdapter(adapter);

        mMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // While navigating, the first selection callback only clears the flag, which
                    // keeps the route view. Later selections load the chosen category.
                    if(!isNavigating){
                    	Category selected = mCategories.get(position);
                        CampusMapActivity.this.setOverlayItems(selected);
                    }
                    else {
                        isNavigating = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    return;
                }
            });

		// If a category has been passed in by another Activity, select it in
		// the spinner.
		if (getIntent().hasExtra("category")) {

			// get category that has been set
			String s = getIntent().getStringExtra("category");
			Category c = Category.getCategory(s);

			// Selecting the matching index fires the listener above, which loads that category
			// unless navigation is in progress. If no entry matches, the selection is left
			// unchanged.
			for (int i = 0; i < mCategories.size(); i++) {
				if (mCategories.get(i)
						.equals(c)) {
					mMenuSpinner.setSelection(i);
				}
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing HomeActivity
			// instead of stacking a new one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.preferences:
			Intent i = new Intent(this, PreferenceActivity.class);
			startActivity(i);
			break;

		default:
			// Menu items not handled here go to the superclass, and its result is returned as is.
			result = super.onOptionsItemSelected(item);

		}

		return result;
	}
}
