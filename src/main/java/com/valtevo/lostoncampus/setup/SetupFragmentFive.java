/*
 * Shows the campus picker step of setup: it downloads every campus on a background task,
 * optionally keeps only one institution's campuses, and lists them under sticky Supported and
 * Unsupported headers. Downloaded campuses are copied into mCampusArray, which the adapter reads
 * directly, so each refresh clears and refills that list, sorts it and notifies the adapter.
 * Sorting puts supported campuses first and orders each group by distance from the user, or by
 * institution name when the location is unknown or a campus lacks coordinates. Tapping a campus
 * saves it to preferences and moves on to the next setup fragment.
 */
package com.valtevo.lostoncampus.setup;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.options.Campus;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.LocationUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SetupFragmentFive extends SherlockFragment implements AdapterView.OnItemClickListener {
	/**
	 * Shared by reference with mAdapter, so any change to its contents must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Campus> mCampusArray;
	private StickyCampusAdapter mAdapter;
	private StickyListHeadersListView mListView;
	private ProgressBar mLoadingProgressBar;

	private Button mRetryButton;
	/**
	 * Set in onCreate from the custom_campus_id string resource; the value "-1" turns filtering
	 * off and any other value is parsed as the institution id to keep.
	 */
	boolean customCampus = false;
	int customCampusId = -1;
	public static SetupFragmentFive newInstance(){
		return new SetupFragmentFive();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCampusArray = new ArrayList<Campus>();
		String campusIdString = getString(R.string.custom_campus_id);
		// A non-numeric value other than "-1" makes parseInt throw NumberFormatException here.
		if(!campusIdString.equals("-1")){
			customCampusId = Integer.parseInt(getString(R.string.custom_campus_id));
			customCampus = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_main5, null);
		((ImageView)v.findViewById(R.id.dots)).setImageResource(R.drawable.dots4);
		TextView title = ((TextView)v.findViewById(R.id.title));
		title.setTypeface(Font.GOTHAM_BLACK(getActivity()));
		mRetryButton = ((Button)v.findViewById(R.id.retrybutton));
		mLoadingProgressBar = ((ProgressBar)v.findViewById(R.id.loading));
		mAdapter = new StickyCampusAdapter(getActivity(), mCampusArray);
		mListView = ((StickyListHeadersListView)v.findViewById(R.id.campuslist));
		// Stays hidden until a download succeeds, so only the progress bar shows while loading.
		mListView.setVisibility(View.INVISIBLE);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		getCampusList();
		ImageView next = ((ImageView)v.findViewById(R.id.rightbutton));
		next.setVisibility(View.INVISIBLE);
		ImageView backButton = ((ImageView)v.findViewById(R.id.leftbutton));
		backButton.setVisibility(View.INVISIBLE);
		return v;
	}
	/**
	 * Starts one download now and wires the retry button to start another; each press shows the
	 * progress bar and hides the button until the new task finishes.
	 */
	public void getCampusList(){
		DownloadCampusTask downloadAllCampusList = new DownloadCampusTask(mRetryButton);
		downloadAllCampusList.execute();
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoadingProgressBar.setVisibility(View.VISIBLE);
				mRetryButton.setVisibility(View.INVISIBLE);
				DownloadCampusTask downloadAllCampusList = new DownloadCampusTask(mRetryButton);
				downloadAllCampusList.execute();
			}
		});
	}
	
	/**
	 * Fetches the full campus list off the main thread; a failure of any kind leaves array null,
	 * which onPostExecute treats as the error case.
	 */
	private class DownloadCampusTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Campus> array;
		private Button mRetryButton;
		public DownloadCampusTask(Button pButton){
			mRetryButton =pButton;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				array = ServerRunner.getAllCampusWithSupport();
			}catch (Exception e) {
				e.printStackTrace();
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Skips all view work once the fragment is detached, since the activity is needed for
			// the toast and the views may be gone.
			if(getActivity()!=null){
				if(array!=null){
					mCampusArray.clear();
					mCampusArray.addAll(array);
					sortCampusList(mCampusArray);
					mAdapter.notifyDataSetChanged();
					mLoadingProgressBar.setVisibility(View.GONE);
					if(!customCampus){
						mListView.setVisibility(View.VISIBLE);
					}else{
						// Only show the campuses of the configured institution
						ArrayList<Campus> tmpCampus = new ArrayList<Campus>();
						for(int i = 0; i <mCampusArray.size();i++){
							// Matches on institution id, so every campus of that institution is
							// kept before the list is re-sorted and shown.
							if(mCampusArray.get(i).getInstitutionId()==customCampusId){
								tmpCampus.add(mCampusArray.get(i));
							}
						}
						mCampusArray.clear();
						mCampusArray.addAll(tmpCampus);
						sortCampusList(mCampusArray);
						mAdapter.notifyDataSetChanged();
						mListView.setVisibility(View.VISIBLE);
					}				
				}else{
					Toast.makeText(getActivity().getApplicationContext(), "Cannot retrieve campus list at this time. Try again later", Toast.LENGTH_SHORT).show();
					// Reappears on failure so the user can start another download.
					mRetryButton.setVisibility(View.VISIBLE);
					mLoadingProgressBar.setVisibility(View.INVISIBLE);
				}
				super.onPostExecute(result);
			}
		}
		
	}	

	/**
	 * Reads the fragment's list directly; its header ids rely on supported campuses coming first,
	 * which sortCampusList ensures.
	 */
	private class StickyCampusAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private ArrayList<Campus> mCampusList;
		private LayoutInflater mInflater;
		public StickyCampusAdapter(Context context, ArrayList<Campus> pCampusList) {
			mCampusList = pCampusList;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled header through its holder, so findViewById runs only when a header
			// is first inflated.
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = mInflater.inflate(R.layout.setup_main5_listheader, null);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			if(mCampusList.get(position).isSupported()){
				holder.text.setText("Supported");
			} else {
				holder.text.setText("Unsupported");
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Id 0 groups supported campuses and 1 unsupported, so a sorted list yields at most
			// two headers.
			return mCampusList.get(position).isSupported() ? 0 : 1;
		}

		@Override
		public int getCount() {
			return mCampusList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCampusList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever the list is refilled or
			// re-sorted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.prefs_campus_listitem, null);
			}
			TextView institutionName = (TextView) convertView.findViewById(R.id.label);
			institutionName.setText(mCampusList.get(position).getInstitutionName());
			TextView campusName = (TextView) convertView.findViewById(R.id.description);
			campusName.setText(mCampusList.get(position).getCampusName());
			return convertView;
		}

		class HeaderViewHolder {
			TextView text;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Campus campus = mCampusArray.get(position);
		setCampus(campus);
	}
	
	private void setCampus(Campus campus) {
		// Saved before the transaction, so the choice persists even if the user goes back.
		PreferencesUtil.setCampus(getActivity(), campus);
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.setup_tab_content, SetupFragmentSix.newInstance());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Kept on the back stack so Back returns to this campus list.
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Partitions into supported and unsupported, sorts each group, then writes them back supported
	 * first; e.g. [U1, S1, U2] splits into [S1] and [U1, U2] and ends as S1, then U1 and U2 in
	 * sorted order.
	 */
	private void sortCampusList(ArrayList<Campus> pCampus) {
		ArrayList<Campus> supportedCampus = new ArrayList<Campus>();
		ArrayList<Campus> unsupportedCampus = new ArrayList<Campus>();
		for(Campus c : pCampus){
			if(c.isSupported()){
				supportedCampus.add(c);
			} else {
				unsupportedCampus.add(c);
			}
		}
		
		// Fall back to alphabetical order if any campus lacks a location
		try{
			sortByDistance(supportedCampus);
			sortByDistance(unsupportedCampus);
		} catch (Exception e){
			// Name sorting replaces any partial distance order, so both groups end up alphabetical
			// even when only one group held a campus without coordinates.
			sortByName(supportedCampus);
			sortByName(unsupportedCampus);
		}
		pCampus.clear();
		pCampus.addAll(supportedCampus);
		pCampus.addAll(unsupportedCampus);
	}
	
	private void sortByName(ArrayList<Campus> pPoints){
		Comparator<Campus> alphComparator = new Comparator<Campus>() {
			@Override
			public int compare(Campus lhs, Campus rhs) {
				// Compares institution names case-sensitively; campuses of one institution keep
				// their relative order because Collections.sort is stable.
				return lhs.getInstitutionName().compareTo(rhs.getInstitutionName());
			}
		};
		Collections.sort(pPoints, alphComparator);
	}

	private void sortByDistance(ArrayList<Campus> pPoints){
		Comparator<Campus> distanceComparator = new Comparator<Campus>() {
			// State lives in this comparator instance, so each sortByDistance call checks the
			// location afresh.
			boolean hasUserLocation = true;
			boolean initialized = false;
			@Override
			public int compare(Campus lhs, Campus rhs) {
				// The first comparison made with no location latches hasUserLocation to false for
				// the rest of this sort; while a location exists it is checked again on every
				// comparison.
				if(LocationUtil.getLocation() == null && !initialized){
					Log.e("LoC", "My Location us Null!");
					initialized = true;
					hasUserLocation = false;
				}
				
				if(!hasUserLocation){
					return lhs.getInstitutionName().compareTo(rhs.getInstitutionName());
				} else {
					// A campus without latitude is logged to analytics and then aborts the whole
					// sort, which sortCampusList catches to fall back to names.
					if(lhs.getLat() == null || rhs.getLat() == null){
						if(lhs.getLat() == null){

							EasyTracker.getTracker().trackEvent("campus_list_filter", "campus_location_null", lhs.getCampusId() + " - " + lhs.getInstitutionName(), 0L);
						} else {
							EasyTracker.getTracker().trackEvent("campus_list_filter", "campus_location_null", rhs.getCampusId() + " - " + rhs.getInstitutionName(), 0L);
						}
						throw new IllegalArgumentException("Campus has no Location");
					}
					double lat = LocationUtil.getLocation().getLatitude();
					double lon = LocationUtil.getLocation().getLongitude();
					// distanceBetween writes metres into results[0], and the array is reused once
					// the first value is copied out; a non-numeric coordinate makes parseDouble
					// throw, which also ends in the name fallback.
					float[] results = new float[1];
					
					Location.distanceBetween(lat, lon, Double.parseDouble(lhs.getLat()), Double.parseDouble(lhs.getLon()), results);
					float leftResult = results[0];
					Location.distanceBetween(lat, lon, Double.parseDouble(rhs.getLat()), Double.parseDouble(rhs.getLon()), results);
					float rightResult = results[0];
					// Ascending distance puts the nearest campus first; e.g. 800 m against 2500 m
					// returns a negative value.
					return Float.compare(leftResult, rightResult);
				}
			}
		};
		Collections.sort(pPoints, distanceComparator);
	}
	
}
