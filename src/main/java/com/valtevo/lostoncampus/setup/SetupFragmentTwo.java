/*
 * One setup step that asks who the user is. Each of four buttons stores a user type through
 * PreferencesUtil, then replaces this fragment with SetupFragmentThree. The button passes
 * "isFutureStudent", which is true only for the Future Student button. The replacement goes on the
 * back stack, so Back returns to this choice.
 */
package com.valtevo.lostoncampus.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.PreferencesUtil;

public class SetupFragmentTwo extends SherlockFragment {
	
	public static SetupFragmentTwo newInstance(){
		SetupFragmentTwo frag = new SetupFragmentTwo();
		return frag;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the container's layout parameters are not applied to the
		// layout's root.
		View v = inflater.inflate(R.layout.setup_main2, null);
		
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setTypeface(Font.GOTHAM_BLACK(getActivity()));
		
		setUserTypeButton((Button)v.findViewById(R.id.student), "Student", false);
		setUserTypeButton((Button)v.findViewById(R.id.future_student), "Future Student", true);
		setUserTypeButton((Button)v.findViewById(R.id.visitor), "Visitor", false);
		setUserTypeButton((Button)v.findViewById(R.id.staff), "Staff", false);
		
		return v;
	}
	
	/**
	 * Each click saves the type, builds the next step, sets its argument and then commits the
	 * transaction. The arguments are set before the fragment is added, while that is still
	 * allowed.
	 */
	private void setUserTypeButton(Button pButton, final String pUserType, final boolean pIsFutureStudent) {
		pButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				PreferencesUtil.setUserType(getActivity(), pUserType);
				
				Fragment nextFragment = SetupFragmentThree.newInstance();
				Bundle args = new Bundle();
				args.putBoolean("isFutureStudent", pIsFutureStudent);
				nextFragment.setArguments(args);
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				// Whatever fragment is in R.id.setup_tab_content is replaced by the next step.
				ft.replace(R.id.setup_tab_content, nextFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
	}
}
