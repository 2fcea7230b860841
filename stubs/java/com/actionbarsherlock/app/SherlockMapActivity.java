// Stand-in for ActionBarSherlock's maps plugin (com.actionbarsherlock.app.SherlockMapActivity).
package com.actionbarsherlock.app;

/**
 * A Sherlock activity that shows a map.
 */
public abstract class SherlockMapActivity extends SherlockActivity {

	/**
	 * @return true if the map shows route information
	 */
	protected abstract boolean isRouteDisplayed();
}
