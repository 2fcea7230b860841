/*
 * Serves as the app's home screen. onCreate sends a user with no stored first name to Setup;
 * otherwise it styles the title, wires the icon grid to the feature screens, registers for push
 * messages and checks the server for a newer app version. Each onResume reconciles the current
 * campus's points of interest with the local database: a full download behind a progress dialog if
 * the campus is not stored yet, otherwise an update request. ServerPoiRunner reports back through
 * the listener methods below. Every one of those outcomes ends in onCheckPoiFinish, which asks the
 * Application to refresh vote counts.
 */
package com.valtevo.lostoncampus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.valtevo.lostoncampus.comments.CommentsActivity;
import com.valtevo.lostoncampus.favs.FavsActivity;
import com.valtevo.lostoncampus.find.FindFragment;
import com.valtevo.lostoncampus.internships.InternshipActivity;
import com.valtevo.lostoncampus.map.CampusMapActivity;
import com.valtevo.lostoncampus.options.PreferenceActivity;
import com.valtevo.lostoncampus.push.NewPushUtils;
import com.valtevo.lostoncampus.server.ServerRunner;
import com.valtevo.lostoncampus.server.poi.IGetPoiListener;
import com.valtevo.lostoncampus.server.poi.IUpdatePoiListener;
import com.valtevo.lostoncampus.server.poi.ServerPoiRunner;
import com.valtevo.lostoncampus.setup.Setup;
import com.valtevo.lostoncampus.textbooks.TextbooksActivity;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;
import com.valtevo.lostoncampus.util.LocationUtil;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both POI listener interfaces so that ServerPoiRunner can report download and update
 * outcomes straight back to this activity.
 */
public class HomeActivity extends SherlockFragmentActivity implements IGetPoiListener, IUpdatePoiListener {

    public interface IOnRetrievePoiListener {
        public void onSuccess();
        public void onRetrievePoiFail(int pErrorCode);
    }

    public interface OnDatabaseInsertProgressUpdateListener {
        public void onUpdate(int pProgress, int pTotal);
    }

    public static final int ERROR_CODE_IO = 0;
    /**
     * Kept as a field so that the "Later" button's listener can reach the dialog that was created
     * after it.
     */
    private AlertDialog mUpdateDialog;
    /**
     * Created only by createRetrievePoiDialog, which runs only on the full-download branch of
     * checkCampusPoi; the onGetPoi callbacks are the ones that use it.
     */
    private ProgressDialog mRetrievePoiDialog;
    /**
     * Only the map and find icons are added to this list.
     */
    public ArrayList<ImageView> mButtons = new ArrayList<ImageView>();
    /**
     * Set only inside the posted runnable, so it becomes true only after the UI thread has run the
     * first message change.
     */
    private boolean mDialogMessageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty first name is taken to mean setup has not been done. finish() keeps Back from
        // returning to this screen, and the return skips layout and all registration work.
        if (PreferencesUtil.getFirstName(this).equals("")) {
            startActivity(new Intent(this, Setup.class));
            finish();
            return;
        }
        setContentView(R.layout.home_main);
        SpannableString s = new SpannableString(this.getString(R.string.app_name));
        // The typeface span covers the whole title. EXCLUSIVE_EXCLUSIVE means text inserted at
        // either edge is not styled.
        s.setSpan(new GothamTypefaceSpan(this), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(s);
        LocationUtil.pingLocation((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));

        ImageView map = (ImageView) findViewById(R.id.icon_map);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, CampusMapActivity.class);
                startActivity(i);
            }
        });
        mButtons.add(map);

        ImageView find = (ImageView) findViewById(R.id.icon_find);
        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, FindFragment.class);
                startActivity(i);
            }
        });
        mButtons.add(find);

        ImageView comments = (ImageView) findViewById(R.id.icon_heresay);
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, CommentsActivity.class);
                startActivity(i);
            }
        });

        ImageView favs = (ImageView) findViewById(R.id.icon_favs);
        favs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, FavsActivity.class);
                startActivity(i);
            }
        });

        ImageView textbooks = (ImageView) findViewById(R.id.icon_textbooks);
        textbooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, TextbooksActivity.class);
                startActivity(i);
            }
        });

        ImageView internships = (ImageView) findViewById(R.id.icon_internships);
        internships.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomeActivity.this, InternshipActivity.class);
                startActivity(i);
            }
        });

        ImageView feedback = (ImageView) findViewById(R.id.icon_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Push registration runs only when Play Services is usable. The stored id is sent to the
        // backend on a worker thread, and an empty stored id also starts a fresh registration in
        // the background.
        if (NewPushUtils.checkPlayServices(this)) {
            String regid = NewPushUtils.getRegistrationId(this);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    NewPushUtils.sendRegistrationIdToBackend(HomeActivity.this, regid);
                    return null;
                }
            };
            task.execute();

            if (regid.equals("")) {
                NewPushUtils.registerInBackground(this, regid);
            }
        } else {
            Log.i("LostOnCampus", "No valid Google Play Services APK found.");
        }
        // Runs on every creation that gets past the setup redirect.
        checkForUpdate();
    }

    /**
     * Fetches the server's version JSON on a worker thread and reads its integer "android" field.
     * The result is then compared with the installed version code on the UI thread. For example,
     * installed 12 against server 13 shows the dialog, while server 12 or 11 shows nothing.
     */
    private void checkForUpdate() {
        new AsyncTask<Void, Void, Void>() {
            // Stays at -1 when the request or parsing fails, and onPostExecute treats -1 as "no
            // information".
            int version = -1;

            @Override
            protected Void doInBackground(Void... pParams) {
                try {
                    version = new JSONObject(ServerRunner.getFromServer("http://api.unimap.example/version")).getInt("android");
                } catch (MalformedURLException me) {
                    me.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    // An OutOfMemoryError is caught alongside the checked exceptions, so the task
                    // still finishes normally with version left at -1.
                    oome.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the UI thread, so building and showing the dialog from
                // here is allowed.
                int appVersion = Util.getAppVersion(HomeActivity.this);
                if (version != -1 && appVersion < version)
                    onUpdateAvailable();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Offers the update. "Update" opens the store listing for this app's package name through an
     * ACTION_VIEW intent, and "Later" dismisses through the stored field.
     */
    private void onUpdateAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("A new version of " + this.getString(R.string.app_name) + " is available!")
                .setTitle("Update Available");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUpdateDialog.dismiss();
            }
        });
        mUpdateDialog = builder.create();
        mUpdateDialog.show();
    }

    @Override
    protected void onStart() {
        // Analytics start and stop are paired with onStart and onStop so that the tracked session
        // matches this activity's visible time.
        EasyTracker.getInstance().activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance().activityStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Runs every time the activity returns to the foreground, including after coming back from
        // the other screens, so the campus data check repeats each time.
        checkCampusPoi();
        super.onResume();
    }

    private void checkCampusPoi() {
        // The reset check comes before the lookup so that any clearing is already in place when
        // isCampusInDatabase is asked about the current campus.
        if (PreferencesUtil.resetCampusInDatabase(this))
            PreferencesUtil.clearCampusInDatabase(this);

        long campusId = PreferencesUtil.getCampusId(this);
        // The first branch shows a non-cancelable dialog and answers through onGetPoiSuccess,
        // onGetPoiDbInsert or onGetPoiFail. The second branch answers through onUpdatePoiSuccess
        // or onUpdatePoiFail.
        if (!PreferencesUtil.isCampusInDatabase(this, campusId)) {
            createRetrievePoiDialog();
            ServerPoiRunner.getPoiForCampus(HomeActivity.this, campusId, this);
        } else {
            ServerPoiRunner.updatePoiForCampus(HomeActivity.this, campusId, this);
        }
    }

    private void checkCampusVotes() {
        // The vote refresh state lives in the Application, so it outlives this activity and other
        // screens can read it.
        LostOnCampusApplication app = (LostOnCampusApplication) this.getApplication();
        app.updatePoiLove(HomeActivity.this);
    }

    /**
     * This is the single meeting point for all four POI outcomes, so votes refresh after any
     * download or update, whether it succeeded or failed.
     */
    private void onCheckPoiFinish() {
        checkCampusVotes();
    }

    private void createRetrievePoiDialog() {
        mRetrievePoiDialog = new ProgressDialog(this);
        // The dialog starts as an indeterminate horizontal bar. onGetPoiDbInsert switches it to a
        // determinate bar once insert counts arrive.
        mRetrievePoiDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mRetrievePoiDialog.setIndeterminate(true);
        mRetrievePoiDialog.setMessage("Downloading campus locations...");
        mRetrievePoiDialog.setCancelable(false);
        mRetrievePoiDialog.show();
    }

    @Override
    public void onGetPoiSuccess() {
        Log.e("Loc", "Getting Poi Success");
        mRetrievePoiDialog.dismiss();
        onCheckPoiFinish();
    }

    @Override
    public void onGetPoiDbInsert(int pProgress, int pTotal) {
        // The message change is posted to the UI thread. Callbacks that arrive before that
        // runnable has executed still see false, and each of them posts the same change again.
        if (!mDialogMessageChanged) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRetrievePoiDialog.setMessage("Populating database...");
                    mDialogMessageChanged = true;
                }
            });
        }

        // Indeterminate mode is turned off before max and progress are set, so the values show as
        // a filled bar. For example, pProgress 250 with pTotal 1000 shows a quarter-full bar.
        mRetrievePoiDialog.setIndeterminate(false);
        mRetrievePoiDialog.setMax(pTotal);
        mRetrievePoiDialog.setProgress(pProgress);
    }

    @Override
    public void onGetPoiFail(int pErrorCode) {
        mRetrievePoiDialog.dismiss();
        // An out-of-memory code asks for a garbage collection first. Both branches then continue
        // to onCheckPoiFinish.
        if (pErrorCode == ServerRunner.ERROR_CODE_OOM) {
            System.gc();
            onCheckPoiFinish();
        } else {
            onCheckPoiFinish();
        }
    }

    @Override
    public void onUpdatePoiSuccess() {
        onCheckPoiFinish();
    }

    @Override
    public void onUpdatePoiFail(int pErrorCode) {
        // A failed update still refreshes votes against whatever POI data is already stored.
        onCheckPoiFinish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.home_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the preferences item is handled here. Any other id takes its handled flag from the
    	// superclass.
    	boolean handled = true;
        switch (item.getItemId()) {
	        case R.id.preferences:
	        	Intent i = new Intent(HomeActivity.this, PreferenceActivity.class);
	        	startActivity(i);
	        	break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
