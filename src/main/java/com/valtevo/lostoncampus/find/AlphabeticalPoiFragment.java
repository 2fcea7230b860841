/*
 * Lists the points of a single category in name order. onCreate reads the category from the
 * hosting activity's intent, builds the adapter on an empty list and starts a background fetch
 * that fills and sorts that list. onPostExecute then marks the adapter loaded, refreshes it and
 * hides the loading notification. onCreateView can run before or after the fetch finishes, so it
 * checks the adapter's loaded flag to decide whether the notification is still shown. Tapping a
 * row opens PoiActivity with the point's id.
 */
package com.valtevo.lostoncampus.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.LostOnCampusApplication;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.adapter.BasePointOfInterestAdapter;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.CompatibleAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlphabeticalPoiFragment extends SherlockFragment {

	/**
	 * Created in onCreate, before onCreateView runs, so the list view always has an adapter to
	 * bind.
	 */
	private AlphabeticalPoiAdapter apa;
	private RelativeLayout mNotificationLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.find_category_fragment, null);

		ListView lv = (ListView) v.findViewById(R.id.list);
		lv.setAdapter(apa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), PoiActivity.class);
				// Passes only the id under the "poi" extra; PoiActivity looks up the rest.
				i.putExtra("poi", ((PointOfInterestSkelCont) apa.getItem(position)).getId());
				startActivity(i);
			}
		});

		mNotificationLayout = (RelativeLayout) v.findViewById(R.id.notification);

		// If the fetch already finished while the view was absent, hide the notification now,
		// since onPostExecute will not run again.
		if (apa.isInstantiated()) {
			mNotificationLayout.setVisibility(View.GONE);

		}

		return v;
	}

	public BasePointOfInterestAdapter getAdapter() {
		return apa;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The category key comes from the activity's intent extra "category", so every fragment in
		// that activity shows the same category.
		final Category c = Category.getCategory(getActivity().getIntent().getStringExtra("category"));

		final ArrayList<PointOfInterestSkelCont> catPoints = new ArrayList<PointOfInterestSkelCont>();
		// The adapter gets the still empty list; it is filled in the background and the adapter is
		// told to refresh once the fetch is done.
		apa = new AlphabeticalPoiAdapter(getActivity(), catPoints, c);

		final Context context = getActivity().getApplicationContext();
		CompatibleAsyncTask<Category, Void, Void> poiFetcher = new CompatibleAsyncTask<Category, Void, Void>() {

			@Override
			protected Void doInBackground(Category... params) {
				// Runs off the main thread on the application's shared executor; the list is
				// sorted before onPostExecute signals the adapter.
				catPoints.addAll(ContentWrapper.getCategoryPoints(context, c));
				sortPoints(catPoints);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Marking the adapter loaded lets a later onCreateView skip the notification.
				apa.setInstantiated(true);
				apa.notifyDataSetChanged();
				mNotificationLayout.setVisibility(View.GONE);

				super.onPostExecute(result);
			}

		};
		poiFetcher.executeOnExecutor(LostOnCampusApplication.getExecutor(), c);
	}

	/**
	 * Sorts the list in place by name.
	 */
	public void sortPoints(ArrayList<PointOfInterestSkelCont> catPoints) {
		Comparator<PointOfInterestSkelCont> alphComp = new Comparator<PointOfInterestSkelCont>() {

			@Override
			public int compare(PointOfInterestSkelCont lhs, PointOfInterestSkelCont rhs) {
				// String.compareTo is case-sensitive, so "Zoo Hall" sorts before "archive" because
				// uppercase letters order before lowercase.
				return lhs.getName().compareTo(rhs.getName());
			}
		};

		Collections.sort(catPoints, alphComp);
	}

	public static class AlphabeticalPoiAdapter extends BasePointOfInterestAdapter {
		private Context mContext;
		private Category mCategory;

		public AlphabeticalPoiAdapter(Activity pContext, ArrayList<PointOfInterestSkelCont> pPoints, Category pCategory) {
			super(pContext, pPoints, pCategory);
			mContext = pContext;
			mCategory = pCategory;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view state below is set on both branches to clear
			// what the previous row left.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.find_category_list_alph, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(mCategory.getIconResource());

			PointOfInterestSkelCont poi = (PointOfInterestSkelCont) getItem(position);

			// Joins parent and level names: "Main Building" and "Level 2" give "Main Building -
			// Level 2"; only a level gives "Level 2"; neither hides the location line.
			String whereString = "";
			boolean hasWhereString = false;
			if (poi.getParentName() != null) {
				whereString += poi.getParentName();
				hasWhereString = true;
			}
			if (poi.getLevelName() != null) {
				if (poi.getParentName() != null) {
					whereString += " - ";
				}
				whereString += poi.getLevelName();
				hasWhereString = true;
			}

			TextView distance = (TextView) convertView.findViewById(R.id.distance);
			// The row layout has a distance field, but this list orders by name and never shows
			// it.
			distance.setVisibility(View.GONE);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView location = (TextView) convertView.findViewById(R.id.location);

			if (hasWhereString) {
				location.setVisibility(View.VISIBLE);
				location.setText(whereString);
			} else {
				location.setVisibility(View.GONE);
			}

			name.setText(poi.getName());

			return convertView;
		}

	}
}
