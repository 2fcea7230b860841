/*
 * Backs a list of one category's points with a list it can swap out, and uses each point's own id
 * as the row id. The filter is built on first request and then reused. It runs a search through
 * ContentWrapper on the filter's worker thread and passes the found list to onFilterComplete,
 * which subclasses may override to reorder it. It then swaps that list in on the UI thread and
 * notifies the views. The class is abstract and does not implement getView, so each subclass
 * supplies the row views.
 */
package com.valtevo.lostoncampus.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.poi.PointOfInterestSkelCont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the points of interest of one category; its filter searches that
 * category for the typed text.
 */
public abstract class BasePointOfInterestAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private ArrayList<PointOfInterestSkelCont> mPoints;
	private Category mCategory;
	/**
	 * Not read anywhere in this class; callers set it and query it through the two accessors
	 * below.
	 */
	private boolean mInstantiated = false;
	private Filter mFilter;

	public BasePointOfInterestAdapter(Context pContext, ArrayList<PointOfInterestSkelCont> pPoints, Category pCategory) {
		mContext = pContext;
		// The given list is used as it is until the first publishResults replaces the reference
		// with a search result.
		mPoints = pPoints;
		mCategory = pCategory;
	}

	public boolean isInstantiated() {
		return mInstantiated;
	}

	public void setInstantiated(boolean pInstantiated) {
		mInstantiated = pInstantiated;
	}

	@Override
	public int getCount() {
		return mPoints.size();
	}

	@Override
	public Object getItem(int position) {
		return mPoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are point ids rather than positions, so a point keeps its id when filtering
		// reorders or shrinks the list.
		return mPoints.get(position).getId();
	}

	/**
	 * Called on the filter's thread with the points found, before they are
	 * shown. By default they are put in alphabetical order.
	 */
	public void onFilterComplete(ArrayList<PointOfInterestSkelCont> pFilteredPoints) {
		// Sorts in place with String.compareTo, which compares by character code and is
		// case-sensitive, so "Zoo" sorts before "apple".
		Collections.sort(pFilteredPoints, new Comparator<PointOfInterestSkelCont>() {
			@Override
			public int compare(PointOfInterestSkelCont lhs, PointOfInterestSkelCont rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}

	@Override
	public Filter getFilter() {
		// One Filter per adapter, so a newer filter request replaces a pending one instead of
		// running alongside it.
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs on the Filter's background thread, so this database search and the
					// onFilterComplete hook stay off the UI thread.
					ArrayList<PointOfInterestSkelCont> points = ContentWrapper.getPointsFromSearch(mContext,
							constraint.toString(), mCategory);
					onFilterComplete(points);
					FilterResults results = new FilterResults();
					results.values = points;
					results.count = points.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Only here, on the UI thread, does the adapter start reading the new list;
					// getCount and getItem see it from now on.
					mPoints = (ArrayList<PointOfInterestSkelCont>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
