/*
 * Reads the stored profile fields from PreferencesUtil, sends them to the server through
 * ServerRunner.createUser on a background AsyncTask, saves the returned hash and loc id, and
 * reports the outcome to the caller's listener on the main thread. The server callbacks only set
 * fields on the task, and onPostExecute reads those fields to choose which listener methods to
 * call.
 */
package com.valtevo.lostoncampus.util;

import android.content.Context;
import android.os.AsyncTask;

import com.valtevo.lostoncampus.server.ServerRunner;

import java.util.ArrayList;

public class UserUtil {

    public static void sendUserSetup(final Context pContext, final ISendUserSetupListener pListener) {
        final String firstName = PreferencesUtil.getFirstName(pContext);
        final String lastName = PreferencesUtil.getLastName(pContext);
        final String email = PreferencesUtil.getEmail(pContext);
        final int gender = PreferencesUtil.getGender(pContext);
        final long campusId = PreferencesUtil.getCampusId(pContext);
        final String studentType = PreferencesUtil.getUserType(pContext);
        final ArrayList<String> areasOfStudy = PreferencesUtil.getAreaOfStudy(pContext);
        // Only the first two areas of study are sent, with "" filling any gap: for ["Biology"],
        // firstArea is "Biology" and secondArea is "".
        final String firstArea = areasOfStudy.size() == 0 ? "" : areasOfStudy.get(0);
        final String secondArea = areasOfStudy.size() <= 1 ? "" : areasOfStudy.get(1);
        final int enrolledYear = PreferencesUtil.getStartYear(pContext);

        // The fields below carry each callback's outcome from the background thread to
        // onPostExecute, which AsyncTask runs on the main thread.
        final AsyncTask<Void, Void, Void> createUserTask = new AsyncTask<Void, Void, Void>() {
            boolean mIsException;
            Exception mException;
            boolean mServerSuccess;
            boolean isServerError = false;
            int mErrorCode;
            String[] mErrorMessage;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The numeric campus id and enrolled year are passed as decimal strings.
                    ServerRunner.createUser(
                            pContext,
                            firstName,
                            lastName,
                            email,
                            gender,
                            ""+campusId,
                            studentType,
                            firstArea,
                            secondArea,
                            ""+enrolledYear,
                            new ServerRunner.ICreateUserListener() {
                                @Override
                                public void onUserCreated(String pHash, long pLocId) {
                                    // The hash and loc id are saved to preferences before the
                                    // success flag is set.
                                    PreferencesUtil.setKeyHash(pContext, pHash);
                                    PreferencesUtil.setLocId(pContext, pLocId);
                                    mServerSuccess = true;
                                }

                                @Override
                                public void onServerError(int pErrorCode, String[] pErrorMessage) {
                                    isServerError = true;
                                    mErrorCode = pErrorCode;
                                    mErrorMessage = pErrorMessage;
                                }

                                @Override
                                public void onException(Exception pException) {
                                    mIsException = true;
                                    mException = pException;
                                }
                            }
                    );
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Success takes precedence over an exception, but the server-error check is a
                // separate if, so onSetupServerError can be called after either of the first two.
                if (mServerSuccess) {
                    pListener.onSetupComplete();
                }
                else if (mIsException) {
                    pListener.onSetupException(mException);
                }
                if (isServerError) {
                    pListener.onSetupServerError(mErrorCode, mErrorMessage);
                }
                super.onPostExecute(result);
            }
        };
        // Returns right away; the result reaches pListener only later, on the main thread.
        createUserTask.execute();
    }

    /**
     * Its methods are called from onPostExecute, so implementations run on the main thread.
     */
    public interface ISendUserSetupListener {
        void onSetupComplete();
        void onSetupException(Exception pException);
        void onSetupServerError(int pErrorCode, String[] pErrorMessage);
    }
}
