/*
 * Runs a history sync off the UI thread. It computes burn values for a list of hourly history
 * records, saves them under a profile, deletes history later than the current time and broadcasts
 * that history changed. Afterwards, on the UI thread, it hides the caller's progress dialog and
 * shows a finished toast.
 */
package com.selmemex.max.splash;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.DialogHelper;
import com.mibevik.wristband.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyAsyncTask extends AsyncTask<Object, Object, Object> {

	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	Context context;
	private int profileID = -1;
	private ProgressDialog dialog_sync;

	public MyAsyncTask(Context context, List<HistoryHour> historyHourList, int profileID, ProgressDialog dialog_sync) {
		this.historyHourList = historyHourList;
		this.context = context;
		this.profileID = profileID;
		this.dialog_sync = dialog_sync;
	}

	@Override
	protected List<HistoryHour> doInBackground(Object... params) {
		// The field is replaced by the list that calculateAllBurn returns, so the save, the return
		// value and the clear in onPostExecute all use that result.
		historyHourList = CalculateHelper.calculateAllBurn(context, historyHourList);
		BluetoothActivity.saveHistoryHour(context, historyHourList, profileID);
		// Deletion runs after saving and removes any entries timed after this moment.
		DatabaseProvider.deleteHistoryAfterNow(context, Calendar.getInstance());
		BluetoothActivity.sendHistoryDataChangeBroadcast(context);
		return historyHourList;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		// Empties whichever list the field holds once the work is done.
		historyHourList.clear();

		DialogHelper.hideDialog(dialog_sync);
		Toast.makeText(context, context.getString(R.string.sync_finished), Toast.LENGTH_SHORT).show();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}
}
