/*
 * Loads one internship by the id in the launching intent and shows its details. onCreate shows the
 * loading view and hides the content and apply button, then getInternship asks InternshipRunner
 * for the record. On success showInternship fills the text views, sets the organisation as title
 * and wires the apply button. On failure only the loading view is hidden and a toast shown. The
 * apply button opens an email composer when the apply value is an email address, and a viewer for
 * it otherwise.
 */
package com.valtevo.lostoncampus.internships;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.TimeUtil;

public class InternshipDetailsActivity extends SherlockActivity {

	/**
	 * Intent extra key under which InternshipActivity passes the long internship id.
	 */
	public static final String EXTRA_INTERNSHIP_ID = "internship_id";
	
	private ScrollView mDetailsScrollRoot;
	private View mLoadingView;
	private Button mApply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_internship);

		SpannableString s = new SpannableString("INTERNSHIP");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		
		// A missing extra gives 0, which is still sent to the server as the id.
		final long internshipId = getIntent().getLongExtra(EXTRA_INTERNSHIP_ID, 0);

		mLoadingView = findViewById(R.id.loading);
		mLoadingView.setVisibility(View.VISIBLE);
		
		mDetailsScrollRoot = (ScrollView)findViewById(R.id.details_scrollroot);
		// Content and apply button stay hidden until showInternship makes them visible.
		mDetailsScrollRoot.setVisibility(View.INVISIBLE);
		
		mApply = (Button)findViewById(R.id.button_apply);
		mApply.setVisibility(View.INVISIBLE);
		
		getInternship(internshipId);
	}
	
	/**
	 * Runs from the runner's success callback on the main thread, so it can touch views directly.
	 */
	private void showInternship(final Internship pInternship) {
		mDetailsScrollRoot.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		mApply.setVisibility(View.VISIBLE);
		
		((TextView)findViewById(R.id.about_label)).setTypeface(Font.ROBOTO_LIGHT(this));
		((TextView)findViewById(R.id.requirements_label)).setTypeface(Font.ROBOTO_LIGHT(this));
		((TextView)findViewById(R.id.moreinfo_label)).setTypeface(Font.ROBOTO_LIGHT(this));
		((TextView)findViewById(R.id.howtoapply_label)).setTypeface(Font.ROBOTO_LIGHT(this));
		
		TextView position = (TextView)findViewById(R.id.position);
		position.setText(pInternship.getPosition());
		
		TextView organisation = (TextView)findViewById(R.id.organisation);
		organisation.setText(pInternship.getOrganisation());
		
		TextView summary = (TextView)findViewById(R.id.summary);
		summary.setText(pInternship.getSummary());
		
		TextView description = (TextView)findViewById(R.id.about);
		description.setText(pInternship.getDescription());
		
		TextView requirements = (TextView)findViewById(R.id.requirements);
		requirements.setText(pInternship.getApplicationDescr());
		
		TextView moreinfo = (TextView)findViewById(R.id.moreinfo);
		String moreInfoText = "";
		moreInfoText += "Opens: " + TimeUtil.getDate(pInternship.getOpen());
		// Opens always appears. Closes appears only when the close date isn't null, which fromJson
		// leaves null when the closed text is "null".
		if (pInternship.getClose() != null) {
			moreInfoText += "\nCloses: " + TimeUtil.getDate(pInternship.getClose());
		}
		moreInfoText += "\nRenumeration: " + pInternship.getRenumeration();
		moreinfo.setText(moreInfoText);
		
		TextView howtoapply = (TextView)findViewById(R.id.howtoapply);
		howtoapply.setText(pInternship.getHowToApply());
		
		// Replaces the fixed title set in onCreate with the organisation name.
		SpannableString s = new SpannableString(pInternship.getOrganisation());
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		
		// The button shows only when the apply value is neither null nor empty.
		boolean showButton = true;
		if (pInternship.getApplyUrl() != null) {
			if (pInternship.getApplyUrl().equals("")) {
				showButton = false;
			}
		} else {
			showButton = false;
		}
		
		if (!showButton) {
			// Re-hides the button made visible at the top of this method when there is nothing to
			// apply through.
			mApply.setVisibility(View.INVISIBLE);
		} else {
			mApply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked on each click. A full email match opens a chooser for sending mail
					// to it; anything else is parsed as a URI and opened for viewing.
					if (isEmail(pInternship.getApplyUrl())) {
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto", pInternship.getApplyUrl(), null));
						startActivity(Intent.createChooser(emailIntent, "Send email"));
					} else {
						String url = pInternship.getApplyUrl();
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(InternshipDetailsActivity.this, "Unable to open " + url, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	}
	
	private boolean isEmail(CharSequence email) {
		// The whole string must match the pattern, so surrounding text or a scheme prefix sends
		// the value to the URI branch.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	private void getInternship(long pId) {
		InternshipRunner.getInternship(pId, new IInternshipListener() {
			
			@Override
			public void onSuccess(Internship pInternship) {
				showInternship(pInternship);
			}
			
			@Override
			public void onFail(String pErrorMessage) {
				// The content stays invisible after a failure, leaving only the toast, and this
				// screen offers no retry.
				mLoadingView.setVisibility(View.GONE);
				Toast.makeText(InternshipDetailsActivity.this, pErrorMessage,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
