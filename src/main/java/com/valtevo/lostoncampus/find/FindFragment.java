/*
 * Lists every Category with its icon and label, and opens FindCategoryActivity for the tapped one.
 * Both the adapter and the click handler index Category.values(), so row n is always the nth
 * declared constant. The category is passed on as its id in text, the form Category.getCategory
 * looks up.
 */
package com.valtevo.lostoncampus.find;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;

/** Lists the categories; one opens its places. */
public class FindFragment extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_main);

		SpannableString s = new SpannableString("FIND");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView) findViewById(R.id.find_list);
		list.setAdapter(new CategoryAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(FindFragment.this, FindCategoryActivity.class);
				// Position 1 is Food, which sends "2"; it is passed as text because
				// Category.getCategory compares ids as strings.
				i.putExtra("category", String.valueOf(Category.values()[position].getId()));
				startActivity(i);
			}
		});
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

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Category.values().length;
		}

		@Override
		public Object getItem(int position) {
			return Category.values()[position];
		}

		@Override
		public long getItemId(int position) {
			// Row positions serve as ids; the row list is fixed by the enum.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// The location and distance views are hidden only at inflation; rows this adapter
				// recycles were all inflated here, so they stay hidden.
				v = getLayoutInflater().inflate(R.layout.find_category_list_alph, null);
				v.findViewById(R.id.location).setVisibility(View.GONE);
				v.findViewById(R.id.distance).setVisibility(View.GONE);
			}
			Category c = Category.values()[position];
			((ImageView) v.findViewById(R.id.icon)).setImageResource(c.getIconResource());
			((TextView) v.findViewById(R.id.name)).setText(c.getLabelResource());
			return v;
		}
	}
}
