/*
 * Lists the points of a single category ordered by distance from the device's current location.
 * onCreate reads the category from the intent, builds the adapter on an empty list and fetches the
 * points in the background. sortByDistance then drops points without coordinates and orders the
 * rest by distance before the adapter is refreshed. The same sort is applied to filter results
 * through onFilterComplete. Each row shows the distance text from LocationUtil, or "--" when no
 * location fix or no latitude is known.
 */
package com.valtevo.lostoncampus.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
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
import com.google.analytics.tracking.android.EasyTracker;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.LostOnCampusApplication;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.adapter.BasePointOfInterestAdapter;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;
import com.valtevo.lostoncampus.util.CompatibleAsyncTask;
import com.valtevo.lostoncampus.util.LocationUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DistancePoiFragment extends SherlockFragment {

	/**
	 * Created in onCreate and used both by the list view and by the comparator, which reads its
	 * context for analytics labels.
	 */
	private DistancePoiAdapter mAdapter;
	private RelativeLayout mNotificationLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.find_category_fragment, null);

		ListView lv = (ListView) v.findViewById(R.id.list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), PoiActivity.class);
				i.putExtra("poi", ((PointOfInterestSkelCont) mAdapter.getItem(position)).getId());
				startActivity(i);
			}
		});

		mNotificationLayout = (RelativeLayout) v.findViewById(R.id.notification);

		// Hides the notification at once if the fetch finished before this view was created.
		if (mAdapter.isInstantiated()) {
			mNotificationLayout.setVisibility(View.GONE);
		}

		return v;
	}

	public BasePointOfInterestAdapter getAdapter() {
		return mAdapter;
	}

	public void sortByDistance(ArrayList<PointOfInterestSkelCont> pPoints) {

		// Walks backwards so removing index i does not shift the indices still to be checked; any
		// point missing latitude or longitude is dropped from the list.
		for (int i = pPoints.size() - 1; i >= 0; i--) {
			if (pPoints.get(i).getLatitude() != null && pPoints.get(i).getLongitude() != null) {
				continue;
			}
			pPoints.remove(i);
		}

		// one fix for the whole sort, so that a new fix cannot change the order midway
		final Location location = LocationUtil.getLocation();
		Comparator<PointOfInterestSkelCont> distanceComparator = new Comparator<PointOfInterestSkelCont>() {

			@Override
			public int compare(PointOfInterestSkelCont lhs, PointOfInterestSkelCont rhs) {
				// With no location fix the list falls back to case-sensitive name order.
				if (location == null) {
					return lhs.getName().compareTo(rhs.getName());
				} else if (lhs.getLatitude() == null || rhs.getLatitude() == null) {
					if (lhs.getLatitude() == null) {
						EasyTracker.getTracker().trackEvent("filter_distance", "poi_distance_null", lhs.getId() + " - " + lhs.getName() + " - " + PreferencesUtil.getCampusShortName(mAdapter.mContext), 0L);
					} else {
						EasyTracker.getTracker().trackEvent("filter_distance", "poi_distance_null", rhs.getId() + " - " + rhs.getName() + " - " + PreferencesUtil.getCampusShortName(mAdapter.mContext), 0L);
					}
					return lhs.getName().compareTo(rhs.getName());
				} else {
					double lat = location.getLatitude();
					double lon = location.getLongitude();

					// distanceBetween writes the distance in metres into results[0], so one array
					// serves both calls and each value is read before the next call overwrites it.
					float[] results = new float[1];
					Location.distanceBetween(lat, lon, Double.parseDouble(lhs.getLatitude()), Double.parseDouble(lhs.getLongitude()), results);
					float leftResult = results[0];
					Location.distanceBetween(lat, lon, Double.parseDouble(rhs.getLatitude()), Double.parseDouble(rhs.getLongitude()), results);
					float rightResult = results[0];
					// Ascending order puts the nearest first, e.g. 120 m against 450 m gives a
					// negative result so lhs comes first.
					return Float.compare(leftResult, rightResult);
				}
			}
		};

		Collections.sort(pPoints, distanceComparator);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Category c = Category.getCategory(getActivity().getIntent().getStringExtra("category"));

		final ArrayList<PointOfInterestSkelCont> catPoints = new ArrayList<PointOfInterestSkelCont>();
		mAdapter = new DistancePoiAdapter(getActivity(), catPoints, c);

		final Context context = getActivity().getApplicationContext();
		CompatibleAsyncTask<Category, Void, Void> poiFetcher = new CompatibleAsyncTask<Category, Void, Void>() {

			@Override
			protected Void doInBackground(Category... params) {
				catPoints.addAll(ContentWrapper.getCategoryPoints(context, c));
				// Sorting happens on the background thread, using whichever location fix
				// LocationUtil holds at that moment.
				sortByDistance(catPoints);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Marks the adapter loaded so a later onCreateView hides the notification right
				// away.
				mAdapter.notifyDataSetChanged();
				mAdapter.setInstantiated(true);
				mNotificationLayout.setVisibility(View.GONE);
				super.onPostExecute(result);
			}

		};
		poiFetcher.executeOnExecutor(LostOnCampusApplication.getExecutor(), c);
	}

	/**
	 * Not static, so it can call the fragment's sortByDistance and so the comparator can read this
	 * adapter's context.
	 */
	public class DistancePoiAdapter extends BasePointOfInterestAdapter {

		private Context mContext;
		private Category mCategory;

		public DistancePoiAdapter(Activity pContext, ArrayList<PointOfInterestSkelCont> pPoints, Category pCategory) {
			super(pContext, pPoints, pCategory);
			mContext = pContext;
			mCategory = pCategory;
		}

		@Override
		public void onFilterComplete(ArrayList<PointOfInterestSkelCont> newFilteredPoints) {
			sortByDistance(newFilteredPoints);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.find_category_list_alph, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			icon.setImageResource(mCategory.getIconResource());

			PointOfInterestSkelCont poi = (PointOfInterestSkelCont) getItem(position);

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

			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView location = (TextView) convertView.findViewById(R.id.location);

			if (hasWhereString) {
				location.setVisibility(View.VISIBLE);
				location.setText(whereString);
			} else {
				location.setVisibility(View.GONE);
			}

			name.setText(poi.getName());

			TextView distance = (TextView) convertView.findViewById(R.id.distance);
			distance.setVisibility(View.VISIBLE);
			// "--" is the default text, and stays unless both a fix and the point's latitude are
			// known.
			distance.setText("--");
			if (LocationUtil.getLocation() != null) {
				if (poi.getLatitude() != null) {
					double lat = LocationUtil.getLocation().getLatitude();
					double lon = LocationUtil.getLocation().getLongitude();
					float[] results = new float[1];
					// Coordinates are stored as strings and parsed here; the metre result is
					// turned into display text by LocationUtil.
					Location.distanceBetween(lat, lon, Double.parseDouble(poi.getLatitude()), Double.parseDouble(poi.getLongitude()), results);
					distance.setText(LocationUtil.getDistanceText(results[0]));
				}
			}

			return convertView;
		}

	}
}
