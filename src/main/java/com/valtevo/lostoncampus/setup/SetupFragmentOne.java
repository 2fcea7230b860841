/*
 * First setup screen: it shows the app name in the Gotham Black font and a sign-up button that
 * swaps the setup container to SetupFragmentTwo. When the fragment is created, it hands the system
 * LocationManager to LocationUtil.pingLocation.
 */
package com.valtevo.lostoncampus.setup;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.Font;
import com.valtevo.lostoncampus.util.LocationUtil;

public class SetupFragmentOne extends SherlockFragment {
	
	public static SetupFragmentOne newInstance(){
		SetupFragmentOne frag = new SetupFragmentOne();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate, once per fragment instance and before any view exists, so the fragment
		// must already be attached to its activity.
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        LocationUtil.pingLocation(locationManager);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_main, null);
		
		TextView tv = (TextView)v.findViewById(R.id.title);
		tv.setTypeface(Font.GOTHAM_BLACK(getActivity()));
		tv.setText(R.string.app_name);
		
		ImageView signup = (ImageView)v.findViewById(R.id.signup);
		signup.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.setup_tab_content, SetupFragmentTwo.newInstance());
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// The back-stack entry lets Back return to this screen from SetupFragmentTwo.
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		
		return v;
	}
}
