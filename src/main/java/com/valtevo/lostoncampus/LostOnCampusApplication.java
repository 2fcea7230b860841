/*
 * Holds state shared across the whole process: a lazily built static thread pool, a lazily built
 * static image loader, database adapter access, and the progress of vote ("love") refreshes.
 * Screens can poll that progress through the two flags or observe it through a single listener.
 */
package com.valtevo.lostoncampus;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.skripiio.imagespark.ImageSpark;
import com.valtevo.lostoncampus.database.DatabaseAdapter;
import com.valtevo.lostoncampus.server.votes.IRetrieveVoteListener;
import com.valtevo.lostoncampus.server.votes.ServerVoteRunner;
import com.valtevo.lostoncampus.util.PreferencesUtil;
import com.valtevo.lostoncampus.util.UpdateUtil;
import com.valtevo.lostoncampus.util.Util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LostOnCampusApplication extends Application {

    private static final int THREAD_POOL_CORE_SIZE = 5;
    private static final int THREAD_POOL_MAX_SIZE = 10;
    private static final int THREAD_POOL_KEEP_ALIVE_IN_MILLISECONDS = 100;

    /**
     * These static fields are shared by every caller in the process and are built on first use by
     * getExecutor.
     */
    private static ArrayBlockingQueue<Runnable> mQueue;
    private static ThreadPoolExecutor mThreadPool;

    private static ImageSpark mImageLoader;

    /**
     * isUpdatingLove is true from the start of updatePoiLove until either callback arrives.
     * isLoveInstantiated turns true after the first success and is never reset in this class.
     */
    private boolean isUpdatingLove = false;
    private boolean isLoveInstantiated = false;

    /**
     * Holds only one listener, so each call to setLoveListener replaces the previous one.
     */
    private LoveListener mLoveListener;

    public interface OnPointLoadedListener {
        public void onPointLoaded(int pResourceDrawingId, int pDrawingId);
    }

    public interface LoveListener {
        public void onLoveUpdated();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UpdateUtil.checkUpdates(this);
    }

    /**
     * The pool keeps 5 core threads and a fair queue that holds up to 1000 tasks. Threads beyond
     * the core, up to 10, are created only once that queue is full, and they stop after 100 ms
     * idle. When 10 threads are busy and 1000 tasks are queued, further submissions are rejected.
     */
    public static ThreadPoolExecutor getExecutor() {
        if (mQueue == null || mThreadPool == null) {
            mQueue = new ArrayBlockingQueue<Runnable>(1000, true);
            mThreadPool = new ThreadPoolExecutor(THREAD_POOL_CORE_SIZE, THREAD_POOL_MAX_SIZE, THREAD_POOL_KEEP_ALIVE_IN_MILLISECONDS, TimeUnit.MILLISECONDS, mQueue);
        }
        return mThreadPool;
    }

    public static ImageSpark getImageLoader(Context pContext) {
        if (mImageLoader == null) {
            // The loader keeps the application context rather than the caller's context, because
            // this static cache lives for the whole process.
            mImageLoader = new ImageSpark(pContext.getApplicationContext(), BitmapFactory.decodeResource(pContext.getResources(), R.drawable.loading_image), "LostOnCampus", 20);
        }
        return mImageLoader;
    }

    public DatabaseAdapter getDatabaseAdapter() {
        return Util.getDatabaseAdapter(this);
    }

    public boolean isUpdatingLove() {
        return isUpdatingLove;
    }

    public boolean isLoveInstantiated() {
        return isLoveInstantiated;
    }

    public void setLoveListener(LoveListener pLoveListener) {
        mLoveListener = pLoveListener;
    }

    public void updatePoiLove(Context pContext) {
        isUpdatingLove = true;
        // The campus id is read through the caller's context, while the request itself receives
        // the application context.
        ServerVoteRunner.getCampusVotes(getApplicationContext(), PreferencesUtil.getCampusId(pContext), new IRetrieveVoteListener() {
            @Override
            public void onSuccess() {
                Log.e("LostOnCampus", "Updating Love Finished");
                isUpdatingLove = false;
                isLoveInstantiated = true;
                if (mLoveListener != null) {
                    mLoveListener.onLoveUpdated();
                }
            }

            @Override
            public void onRetrieveLoveFail(int pErrorCode) {
                Log.e("LostOnCampus", "Retrieve Love Failed: " + pErrorCode);
                // A failure only clears the busy flag. It neither marks love as instantiated nor
                // notifies the listener.
                isUpdatingLove = false;
            }
        });
    }
}
