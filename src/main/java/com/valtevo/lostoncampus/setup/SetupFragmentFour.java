/*
 * Collects one setup step's profile choices from spinners: gender, start year, one or two areas of
 * study and, for a future student, a degree type. It stores them through PreferencesUtil and then
 * moves on to SetupFragmentFive. onCreateView binds the spinner fields, fills the start-year list
 * and reads the optional "isFutureStudent" argument to decide which spinners show. Tapping the
 * right button runs checkFieldsAndContinue, which reads the fields bound in onCreateView, so it
 * can only work once the view exists.
 */
package com.valtevo.lostoncampus.setup;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.PreferencesUtil;

import java.util.ArrayList;

public class SetupFragmentFour extends SherlockFragment {
	
	/**
	 * The spinner fields are bound in onCreateView and read back in checkFieldsAndContinue; they
	 * are null until the view has been created.
	 */
	private Spinner mAosSpinner;
	private Spinner mAos2Spinner;
	private Spinner mStartYearSpinner;
	private Spinner mGenderSpinner;
	private Spinner mDegreeTypeSpinner;
	private TextView mDegreeTextView;
	private View mDegreeSeparator;
	
	public static SetupFragmentFour newInstance(){
		SetupFragmentFour frag = new SetupFragmentFour();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_main4, null);
		ImageView dots = (ImageView)v.findViewById(R.id.dots);
		dots.setImageResource(R.drawable.dots3);
		
		mGenderSpinner = (Spinner)v.findViewById(R.id.spinner_gender);
		mStartYearSpinner = (Spinner)v.findViewById(R.id.spinner_startyear);
		mAosSpinner = (Spinner)v.findViewById(R.id.spinner_aos);
		mAos2Spinner = (Spinner)v.findViewById(R.id.spinner_aos2);
		mDegreeTypeSpinner = (Spinner)v.findViewById(R.id.degree_type);
		
		// Must come after the findViewById calls above, because initializeSpinners sets an adapter
		// on mStartYearSpinner.
		initializeSpinners();
		
		mDegreeTextView = (TextView)v.findViewById(R.id.degree_label);
		mDegreeSeparator = v.findViewById(R.id.degree_sep);
		
		// With no arguments or a false flag, every view keeps the visibility it has in the layout.
		// A future student gets the degree-type row and loses the second area-of-study spinner.
		if(getArguments() != null) {
    		boolean isFutureStudent = getArguments().getBoolean("isFutureStudent", false);
    		if(isFutureStudent) {
    			mDegreeSeparator.setVisibility(View.VISIBLE);
    			mDegreeTextView.setVisibility(View.VISIBLE);
    			mDegreeTypeSpinner.setVisibility(View.VISIBLE);
    			
    			mAos2Spinner.setVisibility(View.GONE);
    		}
    	}
		
		ImageView leftbutton = (ImageView)v.findViewById(R.id.leftbutton);
		leftbutton.setVisibility(View.INVISIBLE);
		
		ImageView rightButton = (ImageView)v.findViewById(R.id.rightbutton);
		rightButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				checkFieldsAndContinue();
			}
		});
		return v;
	}
	
	private void initializeSpinners() {	
		// Only the start-year spinner gets an adapter here. Its items come from
		// PreferencesUtil.getStartYearDates and are later parsed as integers in
		// checkFieldsAndContinue.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_item, PreferencesUtil.getStartYearDates());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStartYearSpinner.setAdapter(adapter);
		
		// Default to the fifth listed start year
		mStartYearSpinner.setSelection(4);
	}

	private void checkFieldsAndContinue() {
		// Spinner positions are used as indexes into the string arrays, so each array must list
		// its entries in the same order as its spinner shows them.
		String areaOfStudy = getResources().getStringArray(R.array.prefs_aos_entries)[mAosSpinner.getSelectedItemPosition()];
		String areaOfStudy2 = getResources().getStringArray(R.array.prefs_aos2_entries)[mAos2Spinner.getSelectedItemPosition()];
		
		ArrayList<String> areasOfStudyList = new ArrayList<String>();
		
		// An empty entry stands for no choice and is dropped, so the stored list holds zero, one
		// or two areas.
		if(!areaOfStudy.equals("")) {
			areasOfStudyList.add(areaOfStudy);
		}
		if(!areaOfStudy2.equals("")) {
			areasOfStudyList.add(areaOfStudy2);
		}
		
		PreferencesUtil.setAreaOfStudy(getActivity(), areasOfStudyList);
		// The selected start-year text is turned into an int, while gender is stored by its
		// position rather than by its label.
		PreferencesUtil.setStartYear(getActivity(), Integer.parseInt((String)mStartYearSpinner.getSelectedItem()));
		PreferencesUtil.setGender(getActivity(), mGenderSpinner.getSelectedItemPosition());
		// The degree type is written only when its spinner was shown for a future student;
		// otherwise this step writes no degree type.
		if(mDegreeTypeSpinner.getVisibility() == View.VISIBLE) {
			PreferencesUtil.setDegreeType(getActivity(), (String)mDegreeTypeSpinner.getSelectedItem());
		}
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		
		ft.replace(R.id.setup_tab_content, SetupFragmentFive.newInstance());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The back-stack entry lets Back return to this step from SetupFragmentFive.
		ft.addToBackStack(null);
		ft.commit();
	}
}
