/*
 * Shows the places of one category in two fragments, one alphabetical and one by distance, both
 * below a filter box. The category arrives as its id in text in the "category" extra; it gives the
 * title and is passed on when the map button is pressed. Each text change in the filter box goes
 * to both fragments' adapter filters, so the two lists narrow together.
 */
package com.valtevo.lostoncampus.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.map.CampusMapActivity;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;

/** The places of one category, alphabetical and by distance, with a filter box. */
public class FindCategoryActivity extends SherlockFragmentActivity implements TextWatcher {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_category_main);

		// Final so the map button's listener can pass the same category id on.
		final String category = getIntent().getStringExtra("category");

		// The title is the category's label resource text, upper-cased.
		SpannableString s = new SpannableString(getString(Category.getCategory(category).getLabelResource()).toUpperCase());
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on a fresh start; after recreation the FragmentManager restores both fragments, and
		// adding them again would stack duplicates in the containers.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.find_alphabetical, new AlphabeticalPoiFragment());
			ft.add(R.id.find_distance, new DistancePoiFragment());
			ft.commit();
		}

		((EditText) findViewById(R.id.find_filter)).addTextChangedListener(this);

		findViewById(R.id.find_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(FindCategoryActivity.this, CampusMapActivity.class);
				i.putExtra("category", category);
				startActivity(i);
			}
		});
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The fragments are found by the container ids they were added to in onCreate, and each
		// adapter filter reruns the category search for the current text.
		FragmentManager fm = getSupportFragmentManager();
		((AlphabeticalPoiFragment) fm.findFragmentById(R.id.find_alphabetical)).getAdapter().getFilter().filter(s);
		((DistancePoiFragment) fm.findFragmentById(R.id.find_distance)).getAdapter().getFilter().filter(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Not used but needed by the interface
	}

	@Override
	public void afterTextChanged(Editable s) {
		//Not used but needed by the interface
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
