/*
 * Shows the sign-up dialog on the given activity and checks the typed address on the main thread.
 * A valid address goes to sendSignup, which builds a form-encoded body and posts it from an
 * AsyncTask. The background step reports only whether the server answered with a 2xx code. The
 * result step, back on the main thread, stores the flag, logs the count and posts the
 * notification. getNewsletterSent reads that stored flag.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The newsletter sign-up form. The address is posted to the mobile service together with the
 * member id ("MID") the startup settings stored; a sign-up the server accepts is remembered in
 * "newsletter_subscribed" and posted as BFGSPLASH_NOTIFICATION_COMPLETED.
 */
public class bfgSplash {
	public static final String BFGSPLASH_NOTIFICATION_COMPLETED = "BFGSPLASH_NOTIFICATION_COMPLETED";

	private static final String TAG = "bfgSplash";

	public static boolean getNewsletterSent() {
		Object subscribed = bfgSettings.get("newsletter_subscribed");
		// The value is read through its text, so a stored string or Boolean both work; false is
		// the default passed to stringToBoolean.
		return subscribed != null && bfgUtils.stringToBoolean(subscribed.toString(), false);
	}

	/**
	 * An empty or malformed address keeps the form open with an error line; cancel sends nothing.
	 */
	public static void displayNewsletter(Activity activity) {
		// Nothing is shown for a missing or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		View form = activity.getLayoutInflater().inflate(bfgUtils.getResourceId(activity, "layout", "bfg_newsletter"), null);
		final EditText email = (EditText)form.findViewById(bfgUtils.getResourceId(activity, "id", "newsletter_email"));
		final TextView error = (TextView)form.findViewById(bfgUtils.getResourceId(activity, "id", "newsletter_error"));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(bfgUtils.getStringFromRes("newsletter_title"));
		builder.setView(form);
		// The click is set on the button after show(), so a refused address does not dismiss.
		builder.setPositiveButton(bfgUtils.getStringFromRes("newsletter_send"), null);
		builder.setNegativeButton(bfgUtils.getStringFromRes("cancel"), null);
		final AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);
		dialog.show();
		bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventiSplashShown);

		// getButton yields the button only after show(), so the listener can only be attached
		// here.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = email.getText().toString().trim();
				if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
					error.setText(bfgUtils.getStringFromRes("newsletter_invalid_email"));
					error.setVisibility(View.VISIBLE);
					return;
				}
				dialog.dismiss();
				sendSignup(address);
			}
		});
	}

	private static void sendSignup(String address) {
		String url = bfgUtils.standardizeGetURL("mobile_service", "https://sdkservices.telvator.com", "VAR_SERVER/3/newsletter.php?");
		String body;
		try {
			body = "email=" + URLEncoder.encode(address, "UTF-8");
			String mid = bfgSettings.getString("MID", null);
			// MID is appended only when the settings hold one.
			if (mid != null) {
				body += "&MID=" + URLEncoder.encode(mid, "UTF-8");
			}
		} catch (Exception e) {
			// If encoding fails, nothing is sent and nothing is reported.
			return;
		}

		new AsyncTask<String, Void, Boolean>() {
			// request[0] is the URL and request[1] the body, in the order given to execute().
			protected Boolean doInBackground(String... request) {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection)new URL(request[0]).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(request[1].getBytes("UTF-8"));
					out.close();
					int code = connection.getResponseCode();
					// Only a 2xx answer counts, so 302 or 500 give false, as does any exception.
					return code >= 200 && code < 300;
				} catch (Exception e) {
					Log.e(TAG, "Newsletter sign-up request failed: " + e);
					return false;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			protected void onPostExecute(Boolean accepted) {
				if (!accepted) {
					Log.w(TAG, "Newsletter sign-up was not accepted");
					return;
				}
				// If the SDK was torn down while the request ran, the result is dropped without
				// touching settings, reporting or notifications.
				if (bfgManager.sharedInstance() == null) {
					return;
				}
				// Stored as a string, which getNewsletterSent reads back through stringToBoolean.
				bfgSettings.set("newsletter_subscribed", "true");
				bfgSettings.write();
				bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_DROIDSPLASH_EMAIL_SENT_COUNT);
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGSPLASH_NOTIFICATION_COMPLETED, null), 0);
			}
		}.execute(url, body);
	}
}
