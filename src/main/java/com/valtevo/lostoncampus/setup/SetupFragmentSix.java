/*
 * Final setup screen: it lists the terms of use one section per row. When the user taps the agree
 * button, it sends the collected setup through UserUtil.sendUserSetup while a non-cancelable
 * progress dialog blocks the screen. The listener passed to that call ends each attempt in one of
 * three ways. On success it opens HomeActivity and finishes the setup activity; on an exception it
 * shows a connection toast; on a server error it either asks for a new email or shows the first
 * server message. A corrected email is saved and createUserAndContinue runs again with a new
 * dialog and a new request.
 */
package com.valtevo.lostoncampus.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.UserUtil;

import java.util.ArrayList;

public class SetupFragmentSix extends SherlockFragment {
	
	public static SetupFragmentSix newInstance(){
		SetupFragmentSix frag = new SetupFragmentSix();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_main6, null);
		
		ImageView dots = (ImageView)v.findViewById(R.id.dots);
		// The step dots are hidden here, whereas the earlier steps set a progress image on them.
		dots.setVisibility(View.INVISIBLE);
		
		TextView tv = (TextView)v.findViewById(R.id.title);
		// Only the typeface is set here; the title text comes from the layout.
		tv.setTypeface(Font.GOTHAM_BLACK(getActivity()));

		ListView termslist = (ListView)v.findViewById(R.id.campuslist);
		// Each string from getTermsStrings becomes one row inflated from R.layout.terms_textview.
		termslist.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.terms_textview, getTermsStrings()));
	
		ImageView leftbutton = (ImageView)v.findViewById(R.id.leftbutton);
		// There is no back button on this screen; the agree button is the only way forward.
		leftbutton.setVisibility(View.INVISIBLE);
		
		ImageView rightbutton = (ImageView)v.findViewById(R.id.rightbutton);
		// The right button shows the agree image, so tapping it counts as accepting the terms and
		// starts account creation.
		rightbutton.setImageResource(R.drawable.agreebutton);
		rightbutton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				createUserAndContinue();
			}
			
		});

		return v;
	}
	
	/**
	 * Builds a new dialog on each call, so every attempt in createUserAndContinue has its own
	 * dialog to dismiss.
	 */
	private Dialog getCreatingUserDialog() {
	       ProgressDialog progress = new ProgressDialog(getActivity());
	       progress.setMessage("Please wait...");
	       progress.setTitle("Creating User");
	       // Because it is not cancelable, neither Back nor an outside tap closes it. It stays up
	       // until one of the listener callbacks dismisses it.
	       progress.setCancelable(false);
	       progress.setIndeterminate(true);
	       return progress;
	}
	
	private void createUserAndContinue() {
		// d is final so the anonymous listener can dismiss this attempt's dialog when the request
		// ends.
		final Dialog d = getCreatingUserDialog();
		d.show();
		
		// Each of the three callbacks below dismisses d; they are the only places that do.
		UserUtil.sendUserSetup(getActivity(), new UserUtil.ISendUserSetupListener() {

			@Override
			public void onSetupComplete() {
				// Dismissed before leaving, so the dialog is not left attached to the activity
				// that is about to finish.
				d.dismiss();
				
				Intent i = new Intent(getActivity(), HomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); //Clear the back stack when starting this activity
				startActivity(i);
				
				// Finishing the setup activity means Back from HomeActivity does not lead back
				// into the setup steps.
				getActivity().finish();
			}

			@Override
			public void onSetupException(Exception pException) {
				// The stack trace goes to standard error. The user only sees the generic toast
				// below and can retry by tapping agree again.
				pException.printStackTrace();
				
				Toast.makeText(getActivity(), "Unable to create account at this time. Check your connection and try again!", Toast.LENGTH_LONG).show();
				d.dismiss();
			}

			@Override
			public void onSetupServerError(int pErrorCode, String[] pErrorMessage) {
				// Only the first message is logged, under the "Loc" tag.
				Log.e("Loc", "Server Error Happened: " + pErrorMessage[0]);
				
				boolean emailError = false;
				// Every message is checked, not just the first. Each message matching either email
				// text opens its own email dialog.
				for(int i=0; i<pErrorMessage.length; i++) {
					if(pErrorMessage[i].equals("Email is invalid") || pErrorMessage[i].equals("Email is empty")) {
						showEmailDialog();
						emailError = true;
					}
				}
				// When no message concerns the email, the first server message is shown as the
				// reason.
				if(!emailError) {
					Toast.makeText(getActivity(), "Unable to create account: " + pErrorMessage[0], Toast.LENGTH_LONG).show();
				}
				
				// The progress dialog is closed after any email dialog has been shown; the email
				// dialog stays open for input.
				d.dismiss();	
			}
			
		});
	}
	
	/**
	 * Asks for a replacement email in a plain EditText. On Ok it saves the text and restarts
	 * account creation from scratch, with a new progress dialog and a new sendUserSetup call. The
	 * text is saved as typed, without the format check that SetupFragmentThree applies.
	 */
	private void showEmailDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Invalid email address");
		builder.setMessage("Please enter a correct email address");

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		input.setId(0);
		builder.setView(input);

		// Only a positive button is set. Cancelling the dialog, for example with Back, sends
		// nothing until the user taps agree again.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // Saved before the retry, so the new request starts after the stored email has changed.
		  PreferencesUtil.setEmail(getActivity(), input.getText().toString());
		  createUserAndContinue();
		}
		});

		builder.create().show();
	}
	
	/**
	 * Returns a fresh list on each call. Each string is one numbered section that starts with a
	 * tab and uses embedded line breaks between paragraphs, and it is shown as one row of the
	 * terms list.
	 */
	private ArrayList<String> getTermsStrings() {
		ArrayList<String> terms = new ArrayList<String>();
		
		terms.add("\t1. Introduction\nThe Lost on Campus website and mobile applications are free services provided as part of StudentVIP. Thirty percent of all Australian university students have chosen to join StudentVIP. Membership of StudentVIP provides you with free access to all StudentVIP services.  Please familiarise yourself with these services prior to agreeing to these them. You can unsubscribe from StudentVIP membership at anytime. We support the plain english movement. We have attempted to present these terms in easily understandable english and make them as short as possible.");
		terms.add("\t2. Parties\nExample Holdings Company, company number 000 000 000 (subsequently referred to as \"EHC\") is the owner of the Websites and mobile applications. By joining the StudentVIP you are entering into an agreement with EHC to be bound by these Terms and Conditions.");
		terms.add("\t3. StudentVIP scope\nStudentVIP consists of a family of student-related Websites and mobile applications (subsequently referred to as either \"StudentVIP\" or \"Website\" or \"Apps\").\nServices that form part of StudentVIP and are covered by these Terms and Conditions include;\n\tmembers.example\n\tStudentVIP Alerts\n\tbooks.example\n\ttravel.example\n\thousing.example\n\tgrants.example\n\tinternships.example\n\tcampusmap.example\n\tLost on campus App\n\tmembers.example/magazines\n\tStudentVIP/talentpool\n\tmembers.example/Apple");
		terms.add("\t4. Privacy policy\nEHC respects the privacy of its users.  EHC websites and Apps are in compliance of the Australian Commonwealth Privacy Act and Spam Act. Please refer to EHC's Privacy Policy which explains how we collect, use, and disclose information that pertains to your privacy. When you access StudentVIP Websites or Apps, the Site, you signify your agreement to this privacy policy.");		
		terms.add("\t5. Rules of service\nYou need to be at least 13 years old to register for and use these services.\n\nYou agree to notify us immediately of any unauthorized use of your password and/or account. EHC will not be responsible for any liabilities, losses, or damages arising out of the unauthorized use of your member name, password and/or account.\n\nWhen you create your own personalized account, you will be able to add reviews and comments about places, products and services. You are solely responsible for the comments that you post, upload, link to or otherwise make available. You agree that EHC is only acting as a passive conduit for your online distribution and publication of your content.");
		terms.add("\t6. Variation\nEHC may modify these Terms and Conditions from time to time and that such modifications will be effective and binding on you when posted on StudentVIP.");
		terms.add("\t7. Decline discretion\nEHC may decline to accept any person for registration. EHC may also cancel and delete an existing account for, but not limited to, not providing appropriate identification or not complying with the site terms and conditions. EHC has sole discretion to determine membership of StudentVIP.");
		terms.add("\t8. Misuse\n\nYou must not attempt to mislead or deceive by posting inaccurate, incomplete or false material to the Websites and Apps or by impersonating any person on the Websites and Apps. You must not post to Websites and Apps;\n- material which infringes the intellectual property rights of any third party. \n- any illegal, threatening, abusive, harmful, obscene or otherwise objectionable material. \n- material for or to encourage any unlawful action. \n- material which contains or is a virus, worm, Trojan horse, spyware or other contaminating or destructive code.\nYou must not use any device, routine or software to reduce the functionality of the Websites or Apps or disrupt its users.");
		terms.add("\t9. Misuse liabilities\nYou will indemnify EHC, its officers, employees and agents against all loss, damage, costs, professional fees and expenses (including legal fees), actions, claims and liability arising directly or indirectly from or in relation to your use or misuse of the Websites or Apps. The termination of your use of the Websites or Apps will not terminate your obligations under these Terms and Conditions.");
		terms.add("\t10. Use and disclosure of material\nTo enable delivery of some services to you, you acknowledge that EHC may provide your identifying information and other material from you to contracted third party service providers used in the normal course of delivering services to you. EHC enters into contractual arrangements with these service providers to maintain the confidentiality of your identifying information.\n\nYou consent to EHC collecting, using and disclosing material in accordance with our Privacy Policy. EHC cannot guarantee that this material will not be unlawfully accessed or altered by a third party during transit over the Internet or while on the Website and Apps.\n\nIt is a condition of use that you read and agree to the third party's terms and conditions in addition to these terms and conditions. Third party terms form part of these terms and conditions;\nStudentVIP/Apple: Apple Education store terms\nStudentVIP/TalentPool: Lode terms");
		terms.add("\t11. Consent to communicate in electronic form\nTo enable delivery of some services to you, you acknowledge that EHC will communicate with you via email.\nFor contractual purposes, you (a) consent to receive communications from EHC in an electronic form via the email address you have submitted; and (b) agree that all Terms of Use, agreements, notices, disclosures, and other communications that EHC provides to you electronically satisfy any legal requirement that such communications would satisfy if it were in writing. The foregoing does not affect your non-waivable rights.\n\nIf at anytime you do not want to receive these, you can unsubscribe from all StudentVIP services.");
		terms.add("\t12. Services changes and availability\nEHC reserves the right to change, add or cancel services or features of StudentVIP, as well as reformat material which you have posted to the Websites or Apps without prior notice.");
		terms.add("\t13. No warranties\nThe contents of these Websites or Apps are intended for general information only. EHC does not make any warranties or representations, express or implied, in relation to the completeness, accuracy or timeliness of the information contained in these Websites or Apps. To the extent permitted by law, EHC excludes all liability for any direct, indirect or consequential damage, loss or costs caused by or in connection with your use of or inability to use the Websites or Apps or EHC's breach of contract or statute, negligence or misrepresentation.");
		terms.add("\t14. Links to other sites and subsequent transaction parties\nYou acknowledge that any links from StudentVIP to third party sites do not indicate that EHC has any control over or responsibility for the contents of such sites. EHC excludes all liability for any direct or indirect damage, loss or costs of any kind arising in any way out of or in connection with your access and/or use of third party sites.\n\nSome of the Websites or Apps provided as part of StudentVIP connect you with other parties who you may later enter into an agreement with (for example, but not limited to; buying and selling textbooks on books.example, buying items from Apple after visiting members.example/apple, applying for a job via jobs.example, or contracting accommodation through housing.example). EHC is not a party in these transactions.");
		terms.add("\t15. Ancillary services\nBy utilising ancillary services introduced to you by StudentVIP, including jobs.example, you are agreeing that all data created as part of the use of those ancillary services is considered material posted by you to StudentVIP.");
		terms.add("\t16. Tracking\n We reserve the right to use in-house and third party software to track and report a user's activity of StudentVIP.");
		terms.add("\t17. Waiver, severability and applicable law\nA failure or delay by EHC in exercising a right under these Terms and Conditions does not result in a waiver of that right. A waiver of any right under these Terms and Conditions must be made in writing.\n\nIf any part of these Terms and Conditions is held to be invalid or unenforceable that part shall be severed and the remaining Terms and Conditions will continue to be valid and enforceable.\n\nThese Terms and Conditions are governed by the laws of New South Wales and you submit to the non-exclusive jurisdiction of the courts of New South Wales and any courts which may hear appeals from these courts in respect of proceedings regarding these Terms and Conditions.");
		// The last row is a closing line rather than a numbered section.
		terms.add("\tUpdated Jan 10 2012");
		
		// Called from onCreateView, so the list is rebuilt whenever the view is recreated.
		return terms;
	}
}
