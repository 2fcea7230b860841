/*
 * Hosts the setup flow: hides the action bar and places the first setup fragment into the tab
 * content container.
 */
package com.valtevo.lostoncampus.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valtevo.lostoncampus.R;

public class Setup extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_fragment_main);
		getSupportActionBar().hide();
		// Only on a fresh start; after recreation the fragment manager restores the shown
		// fragment, and adding again would stack a duplicate.
		if(savedInstanceState == null){
			Fragment f = SetupFragmentOne.newInstance();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.setup_tab_content, f);
			ft.commit();
		}
		
	}
}
