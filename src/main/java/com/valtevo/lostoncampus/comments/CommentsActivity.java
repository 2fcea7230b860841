/*
 * Shows the campus-wide comment feed, newest first, and loads older pages as the user scrolls to
 * the bottom. getComments is the single loading path, called once from onCreate and then from the
 * scroll listener. Two flags gate it, so at most one request is in flight and none is sent after
 * the server returns an empty page. Each page asks for comments before the id of the last row
 * shown. The page is appended to the list the adapter shares, the list is re-sorted by time, and
 * the adapter is notified. Tapping a comment tied to a place opens that place.
 */
package com.valtevo.lostoncampus.comments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.comments.CommentsUtil.IOnGetCommentsListener;
import com.valtevo.lostoncampus.poi.PoiActivity;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CommentsActivity extends SherlockActivity {

	private ArrayList<Comment> mComments;
	private CommentAdapter mAdapter;
	private ProgressBar mProgress;
	private TextView mBottomText;

	/**
	 * True from the start of a request until either callback runs; without it, every scroll
	 * callback while the last row stays in view would start another download.
	 */
	private boolean isDownloadingComments = false;
	/**
	 * Cleared once the server returns an empty page and never set again, so paging stops for the
	 * life of the activity.
	 */
	private boolean hasMoreComments = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_main);

		SpannableString s = new SpannableString("HERESAY");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mProgress = (ProgressBar) findViewById(R.id.comments_progress);
		mBottomText = (TextView) findViewById(R.id.comments_text);

		mComments = new ArrayList<Comment>();
		// The adapter gets this same list instance, so appending and sorting mComments changes
		// what it shows once notifyDataSetChanged is called.
		mAdapter = new CommentAdapter(this, mComments);

		ListView list = (ListView) findViewById(R.id.comments_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Comment comment = mComments.get(position);
				// Comments with an empty place name are shown against the campus, so there is no
				// place screen to open.
				if (!comment.getPoiName().equals("")) {
					Intent i = new Intent(CommentsActivity.this, PoiActivity.class);
					i.putExtra("poi", comment.getPoiId());
					startActivity(i);
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// load older comments once the last row scrolls into view
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: with 20 rows, first visible 14 and 6
				// visible, 14 + 6 >= 20. The totalItemCount > 0 check keeps an empty list (0 + 0
				// >= 0) from firing, because the first load comes from onCreate.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					getComments();
				}
			}
		});

		getComments();
	}

	private void getComments() {
		if (!isDownloadingComments && hasMoreComments) {
			isDownloadingComments = true;
			// -1 makes CommentsUtil ask for the newest page.
			long beforeId = -1;
			if (mComments.size() != 0) {
				// After the newest-first sort the last element is the oldest shown, so its id
				// marks where the next older page begins.
				beforeId = mComments.get(mComments.size() - 1).getCommentId();
			}

			mProgress.setVisibility(View.VISIBLE);
			mBottomText.setVisibility(View.GONE);

			CommentsUtil.getCampusComments(this, PreferencesUtil.getCampusId(this), beforeId, new IOnGetCommentsListener() {

				@Override
				public void onFail(int pErrorCode) {
					// hasMoreComments stays true on failure, so a later scroll to the bottom tries
					// again.
					isDownloadingComments = false;
					mProgress.setVisibility(View.GONE);
					mBottomText.setText("Failed to load comments");
					mBottomText.setVisibility(View.VISIBLE);
				}

				@Override
				public void onComplete(ArrayList<Comment> pComments) {
					isDownloadingComments = false;
					mProgress.setVisibility(View.GONE);

					// An empty page ends paging; the message says "No comments yet" only if
					// nothing was ever loaded.
					if (pComments.size() == 0) {
						hasMoreComments = false;
						mBottomText.setText(mComments.size() == 0 ? "No comments yet" : "No more comments");
						mBottomText.setVisibility(View.VISIBLE);
					} else {
						mComments.addAll(pComments);
						// The whole list is re-sorted after each append, so the merged pages stay
						// newest first.
						sortComments();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void sortComments() {
		Comparator<Comment> newestFirst = new Comparator<Comment>() {

			@Override
			public int compare(Comment lhs, Comment rhs) {
				// Compares explicitly instead of subtracting, which would need a long-to-int cast;
				// times 200 and 100 give -1, putting 200 first.
				return (lhs.getTimeAdded() > rhs.getTimeAdded()) ? -1 : (lhs.getTimeAdded() < rhs.getTimeAdded()) ? 1 : 0;
			}
		};

		Collections.sort(mComments, newestFirst);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP closes the activities above an existing HomeActivity instead of stacking
			// another one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static, so it holds no hidden reference to the activity; it gets the context and the shared
	 * comment list through its constructor.
	 */
	private static class CommentAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Comment> mComments;

		public CommentAdapter(Context pContext, ArrayList<Comment> pComments) {
			mContext = pContext;
			mComments = pComments;
		}

		@Override
		public int getCount() {
			return mComments.size();
		}

		@Override
		public Object getItem(int position) {
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mComments.get(position).getCommentId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A recycled row keeps its old contents, which is why every field and visibility
				// below is set on each call rather than only at inflation.
				v = LayoutInflater.from(mContext).inflate(R.layout.heresay_item, null);
			}
			Comment c = mComments.get(position);

			TextView comment = (TextView) v.findViewById(R.id.comment);
			comment.setText(c.getComment());
			TextView name = (TextView) v.findViewById(R.id.user);
			name.setText(c.getFirstName() + " " + c.getLastName());
			TextView time = (TextView) v.findViewById(R.id.location);
			// Converts seconds to milliseconds: a time of 1000 becomes 1000000 for TimeUtil.
			time.setText(TimeUtil.getTimeAgo(c.getTimeAdded() * 1000L) + "");
			time.setTypeface(Font.ROBOTO_LIGHT(mContext));

			ImageView poiIcon = (ImageView) v.findViewById(R.id.imageview);
			// An empty or unknown category id gives null; INVISIBLE rather than GONE keeps the
			// icon's space so the text lines up across rows.
			if (Category.getCategory(c.getCategory()) != null) {
				poiIcon.setImageResource(Category.getCategory(c.getCategory()).getIconResource());
				poiIcon.setVisibility(View.VISIBLE);
			} else {
				poiIcon.setVisibility(View.INVISIBLE);
			}

			TextView place = (TextView) v.findViewById(R.id.place);
			if (c.getPoiName().equals("")) {
				// Comments not tied to a place show the campus short name stored in preferences.
				place.setText("@" + PreferencesUtil.getCampusShortName(mContext));
			} else {
				place.setText("@" + c.getPoiName());
			}
			place.setVisibility(View.VISIBLE);
			place.setTypeface(Font.ROBOTO_LIGHT(mContext));

			return v;
		}
	}
}
