/*
 * Collects email, first name and family name for setup, prefilling them from PreferencesUtil. The
 * fragment is the TextWatcher for all three fields, so every edit reruns updateFields, which
 * caches the values and flips the tick images. The right button calls validateAndContinue, which
 * proceeds only when both email and first name are valid; it then saves all three values and picks
 * the next step from the stored user type. The "isFutureStudent" argument read in onCreate is
 * passed on to SetupFragmentFour.
 */
package com.valtevo.lostoncampus.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.PreferencesUtil;

public class SetupFragmentThree extends Fragment implements TextWatcher {
	
	private EditText mEmailEditText;
	private EditText mFirstNameEditText;
	private EditText mFamilyNameEditText;
	private ImageView mEmailTick;
	private ImageView mFirstNameTick;
	
	/**
	 * These track the state each tick image currently shows, so an image is swapped only when
	 * validity actually changes.
	 */
	private boolean isEmailValid = false;
	private boolean isFirstNameValid = false;
	
	/**
	 * Read from the arguments in onCreate; it stays false when no arguments were given.
	 */
	private boolean isFutureStudent;
	
	/**
	 * These hold the last valid values seen by updateFields, except mFamilyName, which is taken as
	 * typed even when empty.
	 */
	private String mEmail;
	private String mFirstName;
	private String mFamilyName;
	
	public static SetupFragmentThree newInstance(){
		SetupFragmentThree frag = new SetupFragmentThree();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null) {
			isFutureStudent = getArguments().getBoolean("isFutureStudent", false);
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_main3, null);
		ImageView dots = (ImageView)v.findViewById(R.id.dots);
		dots.setImageResource(R.drawable.dots2);
		
		mEmailEditText = (EditText)v.findViewById(R.id.emailedit);
		// One watcher serves all three fields. onTextChanged does not check which field changed
		// and re-checks every field.
		mEmailEditText.addTextChangedListener(this);
		
		mFirstNameEditText = (EditText)v.findViewById(R.id.nameedit);
		mFirstNameEditText.addTextChangedListener(this);
		
		mFamilyNameEditText = (EditText)v.findViewById(R.id.familynameedit);
		mFamilyNameEditText.addTextChangedListener(this);
		
		mEmailTick = (ImageView)v.findViewById(R.id.email_tick);
		mFirstNameTick = (ImageView)v.findViewById(R.id.name_tick);
		
		// Runs after the watchers are attached, so each setText also triggers updateFields through
		// onTextChanged. The final explicit call covers the case where nothing was set.
		updateFieldsFromPrefs();
		
		ImageView leftButton = (ImageView)v.findViewById(R.id.leftbutton);
		leftButton.setVisibility(View.INVISIBLE);
		
		ImageView rightButton = (ImageView)v.findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				validateAndContinue();
			}
			
		});
		
		return v;
	}
	
	private void updateFieldsFromPrefs() {
		String fName = PreferencesUtil.getFirstName(getActivity());
		String lName = PreferencesUtil.getLastName(getActivity());
		String email = PreferencesUtil.getEmail(getActivity());
		
		// The email is skipped when it equals this one literal address, and a name is skipped when
		// it is empty.
		if(!email.equals("lostoncampus@example.com"))
			mEmailEditText.setText(email);
		if(!fName.equals(""))
			mFirstNameEditText.setText(fName);
		if(!lName.equals(""))
			mFamilyNameEditText.setText(lName);
		
		updateFields();
	}
	
	private void updateFields() {
		String email = mEmailEditText.getEditableText().toString();
		if(isEmailValid(email)) {
			mEmail = email;
			if(!isEmailValid) {
				mEmailTick.setImageResource(R.drawable.btn_check_buttonless_on);
				isEmailValid = true;
			}
		}else {
			if(isEmailValid) {
				mEmailTick.setImageResource(R.drawable.btn_check_buttonless_off);
				isEmailValid = false;
			}
		}
		
		String name = mFirstNameEditText.getEditableText().toString();
		if(isNameValid(name)) {
			mFirstName = name;
			if(!isFirstNameValid) {
				mFirstNameTick.setImageResource(R.drawable.btn_check_buttonless_on);
				isFirstNameValid = true;
			}
		}else {
			if(isFirstNameValid) {
				mFirstNameTick.setImageResource(R.drawable.btn_check_buttonless_off);
				isFirstNameValid = false;
			}
		}
		
		mFamilyName = mFamilyNameEditText.getEditableText().toString();
	}
	
	private boolean isEmailValid(String pString) {
		// matches requires the whole string to fit the pattern, so the text needs an "@" followed
		// somewhere later by a ".".
		return pString != null && pString.matches(".*@.*\\..*");
	}
	private boolean isNameValid(String pString){
		return pString != null && !pString.equals("");
	}
	private boolean validateFields() {
		return isEmailValid && isFirstNameValid;
	}
	
	private void validateAndContinue() {
		
		// When a field is invalid, the tap does nothing and shows no message.
		if(validateFields()) {
			
			PreferencesUtil.setEmail(getActivity(), mEmail);
			PreferencesUtil.setFirstName(getActivity(), mFirstName);
			PreferencesUtil.setLastName(getActivity(), mFamilyName);
			
			final String userType = PreferencesUtil.getUserType(getActivity());
			
			Fragment nextFragment;
			
			// Visitors and staff skip SetupFragmentFour; every other user type goes through it.
			if(userType.equals("Visitor") || userType.equals("Staff")) {
				nextFragment = SetupFragmentFive.newInstance();
			} else {
				nextFragment = SetupFragmentFour.newInstance();
				
				// The flag is passed only when true, since SetupFragmentFour treats missing
				// arguments as false.
				if(isFutureStudent) {
					Bundle args = new Bundle();
					args.putBoolean("isFutureStudent", isFutureStudent);
					
					nextFragment.setArguments(args);
				}
			}
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.setup_tab_content, nextFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		//Leave Blank: Not used but need to implement interface
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		//Leave Blank: Not used but need to implement interface
	}

	/**
	 * Fires for edits in any of the three fields and refreshes the state of all of them.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateFields();
	}

}
