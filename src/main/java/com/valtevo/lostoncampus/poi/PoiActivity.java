/*
 * Shows the detail screen for one point of interest, whose id arrives in the intent extra "poi"
 * and is loaded from the local store through ContentWrapper. onCreate sets up the map and walking
 * stats, then builds each card in a fixed order; most showCard methods hide their card when the
 * point has no data for it. Voting sends a love or hate to the server, writes the returned counts
 * to the local database and the in-memory point, and then redraws the bar. Comments load in pages:
 * getComments fetches older pages when the bottom of the list scrolls into view, and addComments
 * sorts, deduplicates and rebuilds the whole list. Two flags stop a second fetch from starting
 * while one is running and stop fetching once a page comes back empty.
 */
package com.valtevo.lostoncampus.poi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.readystatesoftware.maps.TapControlledMapView;
import com.valtevo.lostoncampus.Category;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.comments.Comment;
import com.valtevo.lostoncampus.comments.CommentsUtil;
import com.valtevo.lostoncampus.comments.CommentsUtil.IOnGetCommentsListener;
import com.valtevo.lostoncampus.comments.CommentsUtil.IOnSendCommentListener;
import com.valtevo.lostoncampus.database.ContentWrapper;
import com.valtevo.lostoncampus.map.BaseCampusMapActivity;
import com.valtevo.lostoncampus.map.CampusMapActivity;
import com.valtevo.lostoncampus.map.IPoiMapStatListener;
import com.valtevo.lostoncampus.server.FeedbackRunner;
import com.valtevo.lostoncampus.server.IFeedbackListener;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.server.votes.ISendVoteListener;
import com.valtevo.lostoncampus.util.AndroidUtil;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.LockableScrollView;
import com.valtevo.lostoncampus.util.LockableScrollView.ScrollViewListener;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.TimeUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiActivity extends BaseCampusMapActivity {

	/**
	 * mParentPointOfInterest is loaded only when the point has a parent id; the location card is
	 * shown only in that case and reads it.
	 */
	private PointOfInterest mPointOfInterest, mParentPointOfInterest;
	private TapControlledMapView mMapView;
	private TextView mDistance, mTimeToWalk;
	private ImageView mCompassArrow;
	/**
	 * All comments loaded so far, from paging and from the user's own posts; addComments keeps it
	 * sorted oldest first with no repeated comment ids.
	 */
	private ArrayList<Comment> mComments;
	private Button mLoveButton, mHateButton;
	private TextView mVoteCount;
	private ProgressBar mLoveBar, mLoadingLove;

	/**
	 * Set while a page request is running so that scroll events cannot start a second, overlapping
	 * request.
	 */
	private boolean isDownloadingComments = false;
	/**
	 * Cleared for good once the server returns an empty page, so scrolling to the bottom no longer
	 * sends requests.
	 */
	private boolean hasMoreComments = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi4);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Keeps the soft keyboard hidden when the screen opens, even though the comments card has
		// a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A missing extra gives id 0, which is passed to ContentWrapper unchanged.
		long poiId = getIntent().getLongExtra("poi", 0);

		mPointOfInterest = ContentWrapper.getPoint(this, poiId);

		if (mPointOfInterest.hasParentId()) {
			mParentPointOfInterest = ContentWrapper.getPoint(this, mPointOfInterest.getParentId());
		}

		// The title is upper-cased and styled with a span, because the action bar title is plain
		// text with no font setting of its own.
		SpannableString s = new SpannableString(mPointOfInterest.getName().toUpperCase());
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		actionBar.setTitle(s);

		RelativeLayout mapStats = (RelativeLayout) findViewById(R.id.mapstats_layout);
		mMapView = (TapControlledMapView) findViewById(R.id.mapview);
		View touch = findViewById(R.id.maptouch);

		setShowNavigationOverlay(false);
		initializeMapView(mMapView);

		// The map, the stats strip and the tap layer only make sense with coordinates; without
		// them all three are hidden below.
		if (mPointOfInterest.hasLocation()) {
			mDistance = (TextView) mapStats.findViewById(R.id.distance);
			final TextView distanceLabel = (TextView) mapStats.findViewById(R.id.distance_label);
			mTimeToWalk = (TextView) mapStats.findViewById(R.id.time);
			mCompassArrow = (ImageView) mapStats.findViewById(R.id.compass);

			PointOfInterestSkelCont poiskelcont = PointOfInterestSkelCont.fromPointOfInterest(mPointOfInterest);

			// The listener gets distance and walking time as the user's position changes, and a
			// bearing that turns the compass arrow.
			setOverlayItem(poiskelcont, true, new IPoiMapStatListener() {

				@Override
				public void onStatsReceived(int pDistanceToInMeters, int pTimeToWalkToInMinutes) {
					mDistance.setText(pDistanceToInMeters + "");

					// Distances of 1000 m or more show as kilometres cut, not rounded, to two
					// decimals: 1234 m gives 1.234 * 100 = 123.4, the text before the dot is
					// "123", and 123 / 100 = 1.23.
					if (pDistanceToInMeters >= 1000) {
						// truncate to two decimal places
						float km = ((float) pDistanceToInMeters / 1000) * 100;
						km = Float.parseFloat(("" + km).split("\\.")[0]) / 100;
						mDistance.setText(km + "");
						distanceLabel.setText(" KM   ");
					}
					else {
						mDistance.setText(pDistanceToInMeters + "");
						distanceLabel.setText(" M   ");
					}

					mTimeToWalk.setText(pTimeToWalkToInMinutes + "");
				}

				@Override
				public void onBearingReceived(float pBearingToInDegrees) {
					// Fits the arrow drawable centred inside the view, then rotates it about the
					// view's centre, so the arrow turns in place without being clipped or shifted.
					Matrix matrix = new Matrix();
					mCompassArrow.setScaleType(ScaleType.MATRIX);
					Rect rect = mCompassArrow.getDrawable().getBounds();
					RectF drawableRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
					RectF viewRect = new RectF(0, 0, mCompassArrow.getWidth(), mCompassArrow.getHeight());
					matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
					matrix.postRotate(pBearingToInDegrees, viewRect.centerX(), viewRect.centerY());
					mCompassArrow.setImageMatrix(matrix);
				}
			});

			// A tap on the small map opens the full campus map focused on this point.
			touch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(PoiActivity.this, CampusMapActivity.class);
					i.putExtra("poi", mPointOfInterest.getId());
					startActivity(i);
				}
			});
		} else {

			mapStats.setVisibility(View.GONE);
			mMapView.setVisibility(View.GONE);
			touch.setVisibility(View.GONE);
		}

		showCardLocation();
		showCardShareLocation();
		showCardBasicInformation();
		showCardLove();
		showCardImproveListing();
		showCardImages();
		showCardLinks();
		showCardComments();
	}

	@Override
	protected void onStart() {
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows which parent place this point is in, and opens that parent's own detail screen when
	 * tapped.
	 */
	private void showCardLocation() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_location);

		if (!mPointOfInterest.hasParentId()) {
			root.setVisibility(View.GONE);
		} else {
			((TextView) root.findViewById(R.id.label)).setTypeface(Font.ROBOTO_LIGHT(this));
			TextView parentLevel = (TextView) root.findViewById(R.id.parent_level);
			TextView parentName = (TextView) root.findViewById(R.id.parent_name);
			boolean noLevel = true;
			// A level name that is null, the text "null" or empty counts as no level. The level
			// then fills the first line and the parent name the second. With no level, the parent
			// name moves to the first line and the second line is hidden.
			if (mPointOfInterest.getLevelName() != null) {
				if (!mPointOfInterest.getLevelName().equals("null") && !mPointOfInterest.getLevelName().equals("")) {
					noLevel=false;
					parentLevel.setText(mPointOfInterest.getLevelName());
					parentName.setText(mParentPointOfInterest.getName());
				} 
			}
			if (noLevel == true) {
				parentLevel.setText(mParentPointOfInterest.getName());
				parentName.setVisibility(View.GONE);
			}

			root.findViewById(R.id.location_root).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(PoiActivity.this, PoiActivity.class);
					i.putExtra("poi", mParentPointOfInterest.getId());
					startActivity(i);
				}
			});
		}
	}

	/**
	 * Wires a plain-text share chooser to the share card; the card itself is hidden straight away.
	 */
	private void showCardShareLocation() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_sharelocation);

		// the share card is always hidden
		root.setVisibility(View.GONE);

		root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "[TEXT]");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[SUBJECT]");
				startActivity(Intent.createChooser(sendIntent, "Share location to"));
			}
		});
	}

	/**
	 * The card is hidden only when the point has no description, no hours and no levels. Otherwise
	 * each of the three parts is shown or hidden on its own.
	 */
	private void showCardBasicInformation() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_basicinfo);
		((TextView) root.findViewById(R.id.label)).setTypeface(Font.ROBOTO_LIGHT(this));

		if (!mPointOfInterest.hasDescription() && !mPointOfInterest.hasHours() && !mPointOfInterest.hasLevels()) {
			root.setVisibility(View.GONE);
		} else {

			TextView description = (TextView) root.findViewById(R.id.description);
			if (mPointOfInterest.hasDescription()) {
				description.setText(mPointOfInterest.getDescription());
			} else {
				description.setVisibility(View.GONE);
			}

			RelativeLayout hoursRoot = (RelativeLayout) root.findViewById(R.id.root_hours);
			if (mPointOfInterest.hasHours()) {
				TextView hoursTextView = (TextView) hoursRoot.findViewById(R.id.hours);

				// hours[0] is a status word and hours[1] the text after it. The colour span covers
				// the first 4 characters for "Open" (green) and the first 6 characters otherwise,
				// as in "Closed" (red).
				String[] hours = TimeUtil.getHoursStatus(mPointOfInterest.getHours());

				Spannable hoursText = new SpannableString(hours[0] + hours[1]);

				if (hours[0].equals("Open")) {
					hoursText.setSpan(new ForegroundColorSpan(Color.parseColor("#9CBE23")), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					hoursText.setSpan(new ForegroundColorSpan(Color.parseColor("#E34F44")), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				hoursTextView.setText(hoursText);

				hoursRoot.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(PoiActivity.this, HoursDialogActivity.class);
						i.putExtra("poi", mPointOfInterest.getId());
						startActivity(i);
					}
				});
			} else {
				hoursRoot.setVisibility(View.GONE);
			}

			RelativeLayout levelsRoot = (RelativeLayout) root.findViewById(R.id.root_levels);
			if (mPointOfInterest.hasLevels()) {
				TextView levels = (TextView) levelsRoot.findViewById(R.id.levels);

				// Singular or plural label: one level gives "1 level", three give "3 levels".
				if (mPointOfInterest.getLevels().length == 1) {
					levels.setText(mPointOfInterest.getLevels().length + " level");
				} else {
					levels.setText(mPointOfInterest.getLevels().length + " levels");
				}

				levelsRoot.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(PoiActivity.this, LevelsDialogActivity.class);
						i.putExtra("poi", mPointOfInterest.getId());
						startActivity(i);
					}
				});
			} else {
				levelsRoot.setVisibility(View.GONE);
			}

			// When only the description is left, the card gets card padding on top and bottom and
			// just 1 dp at the sides.
			if (!mPointOfInterest.hasLevels() && !mPointOfInterest.hasHours()) {
				int cardPadding = getResources().getDimensionPixelSize(R.dimen.card_padding);
				int singlePadding = AndroidUtil.getDpPixels(this, 1);
				root.setPadding(singlePadding, cardPadding, singlePadding, cardPadding);
			}
		}
	}

	/**
	 * Shows the love/hate card. It refreshes the point's vote counts through
	 * ContentWrapper.getVotes, then sets the buttons from the user's stored vote before drawing
	 * the bar.
	 */
	private void showCardLove() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_love);
		((TextView) root.findViewById(R.id.label)).setTypeface(Font.ROBOTO_LIGHT(this));

		ArrayList<IPointOfInterest> point = new ArrayList<IPointOfInterest>();
		point.add(mPointOfInterest);

		ContentWrapper.getVotes(PoiActivity.this, point);

		mVoteCount = (TextView) root.findViewById(R.id.votecount);
		mLoveBar = (ProgressBar) root.findViewById(R.id.progressBar1);
		mLoadingLove = (ProgressBar) root.findViewById(R.id.loveprogressbar);

		mLoveButton = (Button) root.findViewById(R.id.lovebutton);
		mHateButton = (Button) root.findViewById(R.id.hatebutton);

		// Stored vote 1 means loved and 0 means hated; the button for the vote already cast is
		// disabled, and any other value leaves both enabled.
		int vote = ContentWrapper.getUserVote(PoiActivity.this, mPointOfInterest.getId());

		if (vote == 1) {
			mLoveButton.setEnabled(false);
		} else if (vote == 0) { 
			mHateButton.setEnabled(false);
		} else {
			mLoveButton.setEnabled(true);
			mHateButton.setEnabled(true);
		}

		mHateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendVote(0);
			}
		});

		mLoveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendVote(1);
			}
		});

		updateLoveBar();
	}

	/**
	 * Draws love against hate as one bar: the primary progress fills the whole bar and the
	 * secondary progress marks the loves. For example, 3 loves and 1 hate give max 4, progress 4
	 * and secondary 3.
	 */
	private void updateLoveBar() {
		int numVotes = mPointOfInterest.getVoteHate() + mPointOfInterest.getVoteLove();
		
		// All three values are set to zero before the new ones are applied.
		mLoveBar.setMax(0);
		mLoveBar.setProgress(0);
		mLoveBar.setSecondaryProgress(0);

		// With no votes yet, max 2 and secondary 1 show an even split instead of an empty bar.
		if (numVotes == 0) {
			mLoveBar.setMax(2);
			mLoveBar.setProgress(2);
			mLoveBar.setSecondaryProgress(1);
		} else {
			mLoveBar.setMax(numVotes);
			mLoveBar.setProgress(numVotes);
			mLoveBar.setSecondaryProgress(mPointOfInterest.getVoteLove());
		}

		if (numVotes == 1) {
			mVoteCount.setText(numVotes + " vote");
		} else {
			mVoteCount.setText(numVotes + " votes");
		}
	}

	/**
	 * Sends the user's vote, 1 for love and 0 for hate. The lines after the server call disable
	 * both buttons and show the spinner until one of the callbacks restores them.
	 */
	private void sendVote(final int pVote) {
		ServerRunner.sendVote(PoiActivity.this, mPointOfInterest.getId(), pVote, new ISendVoteListener() {

			@Override
			public void onRequestComplete(JSONObject pResponse) {
				try {
					// A non-zero "errors" value goes through the same error path as an exception,
					// so the user sees the same message either way.
					if (pResponse.getInt("errors") == 0) {
						// The server's totals replace both the database row and the in-memory
						// point, so updateLoveBar below draws the counts the server returned.
						ContentWrapper.updateVote(PoiActivity.this, pResponse.getInt("loves"), pResponse.getInt("hates"),
								mPointOfInterest.getId());
						mPointOfInterest.setHate(pResponse.getInt("hates"));
						mPointOfInterest.setLove(pResponse.getInt("loves"));
					} else {
						onError(null);
						return;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					onError(e);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					onError(e);
					return;
				}

				// The vote is recorded locally only after the server accepts it, so a failed
				// request leaves the previous stored vote in place.
				if (pVote == 1) {
					ContentWrapper.setVote(PoiActivity.this, mPointOfInterest.getId(), true);
				} else {
					ContentWrapper.setVote(PoiActivity.this, mPointOfInterest.getId(), false);
				}

				// Only the opposite button stays enabled, so the user can switch the vote but not
				// repeat it.
				mLoveButton.setEnabled(pVote == 0);
				mHateButton.setEnabled(pVote == 1);
				mLoadingLove.setVisibility(View.INVISIBLE);
				mVoteCount.setVisibility(View.VISIBLE);

				updateLoveBar();
			}

			@Override
			public void onError(Exception pException) {
				Toast.makeText(PoiActivity.this, "Unable to vote at this time. Try again later", Toast.LENGTH_LONG).show();
				// The buttons are rebuilt from the stored vote, giving the same layout as when the
				// card first opened.
				int vote = ContentWrapper.getUserVote(PoiActivity.this, mPointOfInterest.getId());
				mLoveButton.setEnabled(vote != 1);
				mHateButton.setEnabled(vote != 0);
				mLoadingLove.setVisibility(View.INVISIBLE);
				mVoteCount.setVisibility(View.VISIBLE);
			}
		});

		mLoveButton.setEnabled(false);
		mHateButton.setEnabled(false); 
		mLoadingLove.setVisibility(View.VISIBLE);
		mVoteCount.setVisibility(View.INVISIBLE);
	}

	private void showCardImproveListing() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_improvelisting);

		root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getFeedbackDialog().show();
			}
		});
	}

	/**
	 * Builds a new dialog with a text box each time it is called; pressing "Send Feedback" sends
	 * the text with this point's id and shows a toast with the result or the server's error
	 * message.
	 */
	private Dialog getFeedbackDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);

		View view = inflater.inflate(R.layout.dialog_poi_feedback, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText("Help us improve the listing for " + mPointOfInterest.getName());
		final EditText feedbackEdit = (EditText) view.findViewById(R.id.edittext_feedback);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setTitle("Feedback");

		builder.setPositiveButton("Send Feedback", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				FeedbackRunner.sendFeedback(PoiActivity.this, mPointOfInterest.getId(), feedbackEdit.getEditableText().toString(),
						new IFeedbackListener() {

							@Override
							public void onSuccess() {
								Toast.makeText(PoiActivity.this, "Feedback sent", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFail(String pErrorMessage) {
								Toast.makeText(PoiActivity.this, pErrorMessage, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Shows the point's images in a square pager as wide as the screen, with dot indicators; the
	 * card is hidden when there are no images.
	 */
	private void showCardImages() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root_images);
		((TextView) root.findViewById(R.id.label)).setTypeface(Font.ROBOTO_LIGHT(this));

		if (!mPointOfInterest.hasImages()) {
			root.setVisibility(View.GONE);
		} else {
			final LockableScrollView scrollRoot = (LockableScrollView) findViewById(R.id.root_scroll);

			ViewPager pager = (ViewPager) root.findViewById(R.id.poi_gallery);

			final int width = getWindowManager().getDefaultDisplay().getWidth();

			pager.setLayoutParams(new LinearLayout.LayoutParams(width, width));

			// The adapter gets the same width for both sides so that images match the square
			// pager.
			ImageAdapter adapter = new ImageAdapter(this, mPointOfInterest.getImages(), width, width);

			pager.setAdapter(adapter);

			CirclePageIndicator indicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			// The listener is set on the indicator rather than the pager, since the indicator is
			// attached to the pager and passes page events on.
			indicator.setOnPageChangeListener(new OnPageChangeListener() {

				public void onPageSelected(int position) {
				}

				// lock vertical scrolling while a page is mid-swipe
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Vertical scrolling is allowed only while the page is within 5% of resting
					// (offset below 0.05 or above 0.95); in between, the outer scroll view is
					// locked so that a sideways swipe does not also scroll the screen.
					if (positionOffset > 0.95 || positionOffset < 0.05)
						scrollRoot.setScrollingEnabled(true);
					else
						scrollRoot.setScrollingEnabled(false);
				}

				public void onPageScrollStateChanged(int state) {
					// Turns scrolling back on as soon as the drag ends, in case the last offset
					// left it locked.
					if (state != ViewPager.SCROLL_STATE_DRAGGING)
						scrollRoot.setScrollingEnabled(true);
				}

			});

		}
	}

	/**
	 * Adds one row per link, and each row opens its URL in a browser; the card is hidden when
	 * there are no links.
	 */
	private void showCardLinks() {
		LinearLayout root = (LinearLayout) findViewById(R.id.root_links);

		if (!mPointOfInterest.hasLinks()) {
			root.setVisibility(View.GONE);
		} else {
			PointOfInterestLink[] links = mPointOfInterest.getLinks();

			for (final PointOfInterestLink link : links) {
				View linkView = LayoutInflater.from(this).inflate(R.layout.activity_poi4_linkitem, null);
				TextView linkName = (TextView) linkView.findViewById(R.id.label);
				linkName.setText(link.getName());

				linkView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Uri uriUrl = Uri.parse(link.getURL());
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
					}
				});

				root.addView(linkView);
			}
		}
	}

	/**
	 * Sets up sending comments and loading more as the user scrolls, then fetches the first page.
	 * mComments must be created here before that first getComments call.
	 */
	private void showCardComments() {
		LinearLayout root = (LinearLayout) findViewById(R.id.root_comments);
		((TextView) root.findViewById(R.id.label)).setTypeface(Font.ROBOTO_LIGHT(this));

		final ProgressBar sendCommentProgress = (ProgressBar) root.findViewById(R.id.send_comment_progress);
		final EditText commentEditText = (EditText) root.findViewById(R.id.edittext);
		final ImageView sendButton = (ImageView) root.findViewById(R.id.button_send);
		sendCommentProgress.setVisibility(View.INVISIBLE);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = commentEditText.getEditableText().toString();

				// An empty text box sends nothing. While a send is running, the spinner replaces
				// the send button so that the same comment cannot be sent twice.
				if (!comment.equals("")) {
					sendCommentProgress.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
					CommentsUtil.sendComment(PoiActivity.this, mPointOfInterest.getId(), comment, new IOnSendCommentListener() {

						@Override
						public void onFail(int pErrorCode) {
							// Only an IO error is shown on the text box; other error codes just
							// bring back the send button.
							switch (pErrorCode) {
							case ServerRunner.ERROR_CODE_IO:
								commentEditText.setError("Error: " + pErrorCode);
								break;

							default:
								break;
							}

							sendCommentProgress.setVisibility(View.INVISIBLE);
							sendButton.setVisibility(View.VISIBLE);
						}

						@Override
						public void onComplete(ArrayList<Comment> pComments) {
							commentEditText.getEditableText().clear();
							sendCommentProgress.setVisibility(View.INVISIBLE);
							sendButton.setVisibility(View.VISIBLE);
							// The comments returned are merged into the list, and addComments
							// removes any ids that are already there.
							mComments.addAll(pComments);
							addComments();
						}

					});
				}
			}
		});

		final RelativeLayout bottomCommentLayout = (RelativeLayout) root.findViewById(R.id.bottom_comment_layout);
		final LockableScrollView sv = (LockableScrollView) findViewById(R.id.root_scroll);
		sv.setScrollViewListener(new ScrollViewListener() {

			// load more comments once the bottom of the list scrolls into view
			@Override
			public void onScrollChanged(LockableScrollView scrollView, int x, int y, int oldx, int oldy) {
				Rect bounds = new Rect();
				bottomCommentLayout.getHitRect(bounds);
				// The bottom layout's hit rect is relative to its parent, so it is moved into the
				// scroll view's coordinates before being compared with the visible window.
				sv.offsetDescendantRectToMyCoords((View) bottomCommentLayout.getParent(), bounds);

				Rect scrollBounds = new Rect(sv.getScrollX(), sv.getScrollY(), sv.getScrollX() + sv.getWidth(), sv.getScrollY()
						+ sv.getHeight());

				// Fires on every scroll event while the bottom is visible; the flags in
				// getComments turn the extra calls into no-ops.
				if (Rect.intersects(scrollBounds, bounds)) {
					getComments();
				}

			}
		});

		mComments = new ArrayList<Comment>();

		getComments();
	}

	/**
	 * Loads the page of comments that comes before the oldest one already held. beforeId -1 asks
	 * for the first page; after that the id of mComments.get(0), the oldest because of the
	 * ascending sort, is used.
	 */
	private void getComments() {
		if (!isDownloadingComments && hasMoreComments) {
			isDownloadingComments = true;
			long beforeId = -1;
			if (mComments.size() != 0) {
				beforeId = mComments.get(0).getCommentId();
			}

			final ProgressBar pb = (ProgressBar) findViewById(R.id.comments_progress);
			pb.setVisibility(View.VISIBLE);
			final TextView bottomText = (TextView) findViewById(R.id.bottom_text);
			bottomText.setVisibility(View.GONE);

			CommentsUtil.getComments(this, mPointOfInterest.getId(), beforeId, new IOnGetCommentsListener() {

				@Override
				public void onFail(int pErrorCode) {
					// The flag is cleared on failure as well, so a later scroll can try again;
					// hasMoreComments is left true.
					isDownloadingComments = false;
					pb.setVisibility(View.GONE);
					bottomText.setText("Failed to load comments");
					bottomText.setVisibility(View.VISIBLE);
				}

				@Override
				public void onComplete(ArrayList<Comment> pComments) {
					isDownloadingComments = false;
					pb.setVisibility(View.GONE);

					// An empty page means the history is used up: hasMoreComments stays false for
					// the rest of this screen's life.
					if (pComments.size() == 0) {
						hasMoreComments = false;
						bottomText.setText("No more comments");
						bottomText.setVisibility(View.VISIBLE);
					} else {
						mComments.addAll(pComments);
						addComments();
					}
				}
			});
		}

	}

	/**
	 * Sorts and deduplicates mComments, then removes every row and inflates one row per comment,
	 * so the view always matches the list in full.
	 */
	private void addComments() {
		sortCommentsAndCheckDuplicates();

		LinearLayout comments = (LinearLayout) this.findViewById(R.id.comments_container);
		comments.removeAllViews();
		for (int i = 0; i < this.mComments.size(); i++) {
			LayoutInflater inflater = this.getLayoutInflater();
			View v = inflater.inflate(R.layout.heresay_item, null);
			TextView comment = (TextView) v.findViewById(R.id.comment);
			comment.setText(this.mComments.get(i).getComment());
			TextView name = (TextView) v.findViewById(R.id.user);
			name.setText(this.mComments.get(i).getFirstName() + " " + this.mComments.get(i).getLastName());
			TextView time = (TextView) v.findViewById(R.id.location);
			// getTimeAdded is in seconds and is multiplied by 1000L to give milliseconds; the long
			// literal makes the multiplication happen in long arithmetic.
			time.setText(TimeUtil.getTimeAgo(this.mComments.get(i).getTimeAdded() * 1000L) + "");
			time.setTypeface(Font.ROBOTO_LIGHT(this));
			ImageView poiIcon = (ImageView) v.findViewById(R.id.imageview);
			TextView place = (TextView) v.findViewById(R.id.place);

			// A comment made on a different point shows that point's category icon at 50 dp and an
			// "@" place label. An empty place name falls back to the campus short name, and an
			// unknown category hides the icon but keeps its space.
			if (this.mComments.get(i).getPoiId() != this.mPointOfInterest.getId()) {
				
				poiIcon.setVisibility(View.VISIBLE);
				int imageHeight = AndroidUtil.getDpPixels(this, 50);
				LayoutParams iconparams = new LayoutParams(imageHeight, imageHeight);
				int margin = AndroidUtil.getDpPixels(this, 10);
				iconparams.setMargins(margin, 0, margin, 0);

				poiIcon.setLayoutParams(iconparams);
				if(Category.getCategory(this.mComments.get(i).getCategory()) != null){
					poiIcon.setImageResource(Category.getCategory(this.mComments.get(i).getCategory()).getIconResource());
				}
				else{
					poiIcon.setVisibility(View.INVISIBLE);
				}
				
				if(this.mComments.get(i).getPoiName().equals("")){
					place.setText("@"+PreferencesUtil.getCampusShortName(this));
				}
				else{
					place.setText("@"+this.mComments.get(i).getPoiName());
				}
				place.setVisibility(View.VISIBLE);
				place.setTypeface(Font.ROBOTO_LIGHT(this));
				
			} else {
				// Comments on this point get a zero-size icon, so the text sits at the left apart
				// from the 10 dp margins.
				int imageHeight = AndroidUtil.getDpPixels(this, 0);
				LayoutParams iconparams = new LayoutParams(imageHeight, imageHeight);
				int margin = AndroidUtil.getDpPixels(this, 10);
				iconparams.setMargins(margin, 0, margin, 0);

				poiIcon.setLayoutParams(iconparams);
				poiIcon.setVisibility(View.INVISIBLE);
				place.setVisibility(View.INVISIBLE);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// 15 dp is converted to pixels for the current screen density and used as the gap
			// above each row.
			params.setMargins(0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
					.getDisplayMetrics())), 0, 0);
			v.setLayoutParams(params);

			comments.addView(v);
		}
	}

	/**
	 * Sorts by time added, then by comment id, both ascending. It then walks from the end,
	 * removing the later of two neighbours with equal ids. For example, ids [5, 5, 7]: at index 1,
	 * 5 and 7 differ; at index 0, 5 equals 5, so index 1 is removed, giving [5, 7].
	 */
	private void sortCommentsAndCheckDuplicates() {
		Comparator<Comment> commentComparator = new Comparator<Comment>() {

			@Override
			public int compare(Comment lhs, Comment rhs) {
				return (lhs.getTimeAdded() < rhs.getTimeAdded()) ? -1 : (lhs.getTimeAdded() > rhs.getTimeAdded()) ? 1 : (lhs.getCommentId() < rhs.getCommentId()) ? -1 : (lhs.getCommentId() > rhs.getCommentId()) ? 1 : 0;
			}
		};

		Collections.sort(mComments, commentComparator);
		
		// Walking backwards means removing i + 1 never moves an element that has not been checked
		// yet.
		for (int i = mComments.size() - 1; i >= 0; i--) {
			if (i != mComments.size() - 1) {
				if (mComments.get(i).getCommentId() == mComments.get(i + 1).getCommentId()) {
					mComments.remove(i + 1);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // CLEAR_TOP takes the user back to an existing home screen in this task and closes
	            // the screens above it, instead of adding another home screen on top.
	            Intent intent = new Intent(this, HomeActivity.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
