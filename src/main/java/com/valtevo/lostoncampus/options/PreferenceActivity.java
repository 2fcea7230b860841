/*
 * Lets the user pick a campus. The list is downloaded in the background, shown in a list with
 * sticky section headers for supported and unsupported campuses, and the tapped campus is saved to
 * preferences before the screen closes. If the download fails, a message takes the place of the
 * list.
 */
package com.valtevo.lostoncampus.options;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Changes the user's campus. */
public class PreferenceActivity extends SherlockActivity {

	/**
	 * Filled once by setCampusList; the adapter's methods and the click listener both index it, so
	 * the positions they use refer to the same campus.
	 */
	private ArrayList<Campus> mCampusArray;
	private CampusAdapter mAdapter;
	private StickyListHeadersListView mListView;
	private ProgressBar mLoadingProgressBar;
	private TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs_main);

		SpannableString s = new SpannableString("CHANGE CAMPUS");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mLoadingProgressBar = (ProgressBar) findViewById(R.id.prefs_loading);
		mMessage = (TextView) findViewById(R.id.prefs_text);

		mCampusArray = new ArrayList<Campus>();
		mAdapter = new CampusAdapter();
		mListView = (StickyListHeadersListView) findViewById(R.id.prefs_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// HomeActivity downloads the new campus when it resumes
				PreferencesUtil.setCampus(PreferenceActivity.this, mCampusArray.get(position));
				finish();
			}
		});

		// Runs the download off the UI thread; any exception becomes a null result, which
		// onPostExecute turns into the message.
		new AsyncTask<Void, Void, ArrayList<Campus>>() {

			@Override
			protected ArrayList<Campus> doInBackground(Void... params) {
				try {
					return ServerRunner.getAllCampusWithSupport();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<Campus> result) {
				// The progress bar is hidden whether the load succeeded or failed.
				mLoadingProgressBar.setVisibility(View.GONE);
				if (result == null) {
					mMessage.setText("Cannot retrieve campus list at this time. Try again later");
					mMessage.setVisibility(View.VISIBLE);
				} else {
					setCampusList(result);
				}
			}
		}.execute();
	}

	private void setCampusList(ArrayList<Campus> pCampus) {
		// already in order: supported campuses first, then by institution name
		mCampusArray.addAll(pCampus);
		mAdapter.notifyDataSetChanged();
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

	private class CampusAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A header view is inflated only when none is offered for reuse; its text is set
				// on every call.
				convertView = getLayoutInflater().inflate(R.layout.setup_main5_listheader, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.text);
			// The header text follows the campus at this position, so each section is titled by
			// its first row's flag.
			text.setText(mCampusArray.get(position).isSupported() ? "Supported" : "Unsupported");
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Adjacent rows with the same id share one header: rows flagged supported, supported,
			// unsupported give ids 0, 0, 1 and so two headers. This relies on the list arriving
			// grouped.
			return mCampusArray.get(position).isSupported() ? 0 : 1;
		}

		@Override
		public int getCount() {
			return mCampusArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mCampusArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; the list is filled only once per screen.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.prefs_campus_listitem, null);
			}
			((TextView) convertView.findViewById(R.id.label)).setText(mCampusArray.get(position).getInstitutionName());
			((TextView) convertView.findViewById(R.id.description)).setText(mCampusArray.get(position).getCampusName());
			return convertView;
		}
	}
}
