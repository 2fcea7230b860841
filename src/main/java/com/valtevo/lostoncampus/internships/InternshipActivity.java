/*
 * Shows a filterable list of internships and opens the chosen one's details. Two spinners pick a
 * state and a broad area of study, and any selection change calls getInternships. That method
 * turns the spinner positions into server slugs, swaps the list for a loading view and asks
 * InternshipRunner for matching items. On success the shared mInternships list is refilled in
 * place, so the adapter, which holds the same list, redraws it. Tapping a row passes that item's
 * id to InternshipDetailsActivity, and the home button returns to HomeActivity.
 */
package com.valtevo.lostoncampus.internships;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.TimeUtil;

import java.util.ArrayList;

public class InternshipActivity extends SherlockActivity {

	private ListView mList;
	/**
	 * Backing list shared by reference with mAdapter; it is refilled in place, never replaced, so
	 * the adapter always sees current data.
	 */
	private ArrayList<InternshipListItem> mInternships;
	private InternshipAdapter mAdapter;
	private Spinner mStateSpinner;
	private Spinner mBaosSpinner;
	private RelativeLayout mLoadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_internships);

		SpannableString s = new SpannableString("INTERNSHIPS");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mList = (ListView)findViewById(R.id.internships_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes mInternships directly, which lines up because the
				// adapter draws this same list in the same order.
				InternshipListItem internship = mInternships.get(position);
				Intent i = new Intent(InternshipActivity.this, InternshipDetailsActivity.class);
				i.putExtra(InternshipDetailsActivity.EXTRA_INTERNSHIP_ID, internship.getId());
				startActivity(i);
			}
		});
		
		mLoadingLayout = (RelativeLayout)findViewById(R.id.loading);
		mStateSpinner = (Spinner)findViewById(R.id.spinner_state);
		// Entry order of array_states must match the case numbers in getState, since only the
		// selected position is turned into the request value.
		ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, getResources().getStringArray(R.array.array_states));
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateSpinner.setAdapter(stateAdapter);
		mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any change of state restarts the fetch with both spinners' current values.
				getInternships();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		mBaosSpinner = (Spinner)findViewById(R.id.spinner_baos);
		// Entry order of prefs_aos_entries must match the case numbers in getBaos.
		ArrayAdapter<String> areaOfStudyAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, getResources().getStringArray(R.array.prefs_aos_entries));
		areaOfStudyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mBaosSpinner.setAdapter(areaOfStudyAdapter);
		mBaosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				getInternships();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		mInternships = new ArrayList<InternshipListItem>();
		mAdapter = new InternshipAdapter(this, mInternships);
		mList.setAdapter(mAdapter);
		
		// First load, using the spinners' starting positions.
		getInternships();
	}
	
	/**
	 * Each call starts its own background task. If several are running, whichever finishes last
	 * decides what the list shows.
	 */
	private void getInternships() {
		mList.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		String baos = getBaos(mBaosSpinner.getSelectedItemPosition());
		String state = getState(mStateSpinner.getSelectedItemPosition());
		InternshipRunner.getInternships(state, baos, new IInternshipListItemListener() {
			
			@Override
			public void onSuccess(ArrayList<InternshipListItem> pInternships) {
				mList.setVisibility(View.VISIBLE);
				mLoadingLayout.setVisibility(View.GONE);
				
				// Clear and addAll rather than reassigning, because mAdapter holds this same list
				// object.
				mInternships.clear();
				mInternships.addAll(pInternships);
				mAdapter.notifyDataSetChanged();
				// Scrolls back to the first row so a new filter result starts at its top.
				mList.setSelectionAfterHeaderView();
			}
			
			@Override
			public void onFail(String pMessage) {
				// On failure the previous results stay shown and only a toast reports the message.
				mList.setVisibility(View.VISIBLE);
				mLoadingLayout.setVisibility(View.GONE);
				Toast.makeText(InternshipActivity.this, pMessage,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Maps an area spinner position to its URL slug; for example, 6 gives "it". Any position
	 * outside 0 to 11, including -1 when nothing is selected, yields an empty string, which then
	 * becomes an empty path segment.
	 */
	private String getBaos(int p) {
		String aos = "";
		switch (p) {
		case 0:
			aos = "business";
			break;
		case 1:
			aos = "arts";
			break;
		case 2:
			aos = "health";
			break;
		case 3:
			aos = "education";
			break;
		case 4:
			aos = "law";
			break;
		case 5:
			aos = "science";
			break;
		case 6:
			aos = "it";
			break;
		case 7:
			aos = "engineering";
			break;
		case 8:
			aos = "creative";
			break;
		case 9:
			aos = "architecture";
			break;
		case 10:
			aos = "agriculture";
			break;
		case 11:
			aos = "other";
			break;
		}
		
		return aos;
	}

	
	/**
	 * Maps a state spinner position to its lower-case code; for example, 3 gives "qld". Positions
	 * outside 0 to 7 give an empty string.
	 */
	private String getState(int p) {
		String state = "";
		switch (p) {
		case 0:
			state = "nsw";
			break;
		case 1:
			state = "nt";
			break;
		case 2:
			state = "wa";
			break;
		case 3:
			state = "qld";
			break;
		case 4:
			state = "sa";
			break;
		case 5:
			state = "tas";
			break;
		case 6:
			state = "vic";
			break;
		case 7:
			state = "act";
			break;
		}
		
		return state;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			Intent intent = new Intent(InternshipActivity.this, HomeActivity.class);
			// CLEAR_TOP removes the activities above an existing HomeActivity in the task instead
			// of stacking another copy on top of this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Draws each InternshipListItem as one row. It reads the list it was given on every call, so
	 * changes made through that same reference show after notifyDataSetChanged.
	 */
	public static class InternshipAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<InternshipListItem> mInternships;
		
		public InternshipAdapter(Context pContext, ArrayList<InternshipListItem> pInternships) {
			super();
			mContext = pContext;
			mInternships = pInternships;
		}
		
		@Override
		public int getCount() {
			return mInternships.size();
		}

		@Override
		public Object getItem(int index) {
			return mInternships.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Returns the internship's own id rather than the position.
			return mInternships.get(index).getId();
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			View v = view;
			// Inflates only when no recycled row is offered. A reused row has all three fields set
			// again below, so earlier values are overwritten.
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.listitem_internship,  null);
			}
			
			InternshipListItem intern = (InternshipListItem)getItem(index);
			
			TextView position = (TextView)v.findViewById(R.id.position);
			position.setText(intern.getPositionName());
			
			TextView organisation = (TextView)v.findViewById(R.id.organisation);
			organisation.setText(intern.getOrganisation());
			
			TextView date = (TextView)v.findViewById(R.id.date);
			// The row date is the closing date. Items without one hide the date view, so a
			// recycled row doesn't keep an earlier item's date.
			if (intern.getDate() != null) {
				date.setVisibility(View.VISIBLE);
				date.setText(TimeUtil.getDate(intern.getDate()));
			} else {
				date.setVisibility(View.GONE);
			}
			
			return v;
		}
		
	}

}
