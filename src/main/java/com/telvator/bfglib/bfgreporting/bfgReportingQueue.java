package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Posts reports to the reporting server one at a time, in order. A report that cannot be sent
 * stays queued (kept in the settings, so it outlives the app) and goes out with the next send.
 */
public class bfgReportingQueue implements bfgURLConnectionListener {

	private static final String TAG = "bfgReportingQueue";

	private static final String QUEUE_SETTING = "reporting_queue";
	private static final String SERVER_SETTING = "mobile_service";
	private static final String SERVER_DEFAULT = "https://sdkservices.telvator.com";
	/**
	 * VAR_SERVER is replaced by the base from the "mobile_service" setting. The trailing "?" lets
	 * the standard parameters follow directly.
	 */
	static final String LOG_SESSION_PATH = "VAR_SERVER/3/log_session.php?";
	static final String SURVEY_PATH = "VAR_SERVER/3/survey.php?";

	private final bfgURLConcreteConnectionProvider mConnectionProvider;
	// the post in flight, null when idle
	private bfgURLConnectionInterface mConnection;
	private int mResponseCode;

	public bfgReportingQueue(bfgURLConcreteConnectionProvider connectionProvider) {
		mConnectionProvider = connectionProvider;
	}

	// each entry is the path, a newline, then the JSON body
	private Vector<String> queue() {
		// The queue lives only in the settings. Each call reads a fresh copy, which must be saved
		// back to keep changes.
		return bfgSettings.getStringVector(QUEUE_SETTING, new Vector<String>());
	}

	private void saveQueue(Vector<String> queue) {
		// An empty queue is stored as null rather than as an empty list.
		bfgSettings.set(QUEUE_SETTING, queue.isEmpty() ? null : queue);
		bfgSettings.write();
	}

	/** Queues a report for the path; the next send posts it. */
	void add(String path, String body) {
		Vector<String> queue = queue();
		// The path ends at the first newline, so a path must hold none. The body may contain
		// newlines.
		queue.add(path + "\n" + body);
		saveQueue(queue);
	}

	void addLogSessionData(Hashtable<String, Object> sessionData) {
		add(LOG_SESSION_PATH, bfgUtils.standardizePostPayload(false, sessionData));
	}

	/** Sends every queued report, the sessions' data among them. */
	public void sendLogSessionData() {
		sendNext();
	}

	public void sendSurveyData(String confused, String noReward, String techIssue, String comments) {
		Hashtable<String, Object> survey = new Hashtable<String, Object>();
		survey.put("confused", confused);
		survey.put("no_reward", noReward);
		survey.put("tech_issue", techIssue);
		if (comments != null) {
			survey.put("comments", comments);
		}
		add(SURVEY_PATH, bfgUtils.standardizePostPayload(true, survey));
		sendNext();
	}

	private void sendNext() {
		Vector<String> queue = queue();
		// One post at a time. A send while one is in flight does nothing, and the finish handler
		// carries on with the queue.
		if (mConnection != null || queue.isEmpty()) {
			return;
		}
		String entry = queue.firstElement();
		int split = entry.indexOf('\n');
		String url = bfgUtils.standardizeGetURL(SERVER_SETTING, SERVER_DEFAULT, entry.substring(0, split));
		// Reset so that a finish without a response code counts as refused.
		mResponseCode = 0;
		mConnection = mConnectionProvider.makeURLConnection(url, this);
		mConnection.setPostData(entry.substring(split + 1).getBytes(Charset.forName("UTF-8")), "application/json");
		mConnection.start();
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, int response) {
		mResponseCode = response;
	}

	@Override
	public void connection(bfgURLConnectionInterface connection, byte[] data) {
	}

	// the report stays queued for the next send
	@Override
	public void connection(bfgURLConnectionInterface connection, String error) {
		Log.w(TAG, "Report not sent, kept for the next send: " + error);
		// Nothing retries by itself. The entry stays at the head until the next send.
		mConnection = null;
	}

	@Override
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
		mConnection = null;
		// Any code outside 200-299, 0 included, keeps the entry at the head, and the entries
		// behind it wait too.
		if (mResponseCode / 100 != 2) {
			Log.w(TAG, "Report refused (" + mResponseCode + "), kept for the next send");
			return;
		}
		Vector<String> queue = queue();
		if (!queue.isEmpty()) {
			// The head is the entry just posted: only one post is in flight, and add appends at
			// the end.
			queue.remove(0);
			saveQueue(queue);
		}
		// Carries on until the queue is empty or a post fails.
		sendNext();
	}
}
