package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * The rate prompt, the main menu rate button and the feedback form. The prompt is shown only while
 * the "ratings_prompt" setting is 1 and the game has not been rated yet; rating opens the store
 * link from "rating_url", or "review_url" when no rating link is set.
 */
public class bfgRating {
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

	// Set once the store's rating page was opened, so neither the prompt nor the button returns.
	private static final String z_RatedSetting = "rated";

	private static bfgRating z_sharedInstance = null;

	/**
	 * Non-null while the prompt is open. The dismiss listener clears it, so at most one prompt
	 * shows at a time.
	 */
	AlertDialog m_ratePrompt;

	/**
	 * Null until initialize() runs, and again after destroy().
	 */
	public static bfgRating sharedInstance() {
		return z_sharedInstance;
	}

	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgRating();
		}
	}

	public static void destroy() {
		if (z_sharedInstance != null) {
			// Dropping the reference does not dismiss a prompt still on screen.
			z_sharedInstance.m_ratePrompt = null;
			z_sharedInstance = null;
		}
	}

	public void enableRatingsPrompt() {
		bfgSettings.set("ratings_prompt", 1);
		bfgSettings.write();
	}

	public void disableRatingsPrompt() {
		bfgSettings.set("ratings_prompt", 0);
		bfgSettings.write();
	}

	/**
	 * True while there is a link to rate on and the game has not been rated through it.
	 */
	public boolean canShowMainMenuRateButton() {
		return ratingURL() != null && !bfgSettings.getBoolean(z_RatedSetting, false);
	}

	public void mainMenuRateApp() {
		bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventRateButtonMainMenuTapped);
		bfgReporting.sharedInstance().logDataIncrement(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_COUNT);
		rateApp();
	}

	/**
	 * Shows the rate prompt when it is enabled and no prompt is open. Its opening and its closing,
	 * by a button or otherwise, are posted so the game can pause meanwhile.
	 */
	public void userDidSignificantEvent(Activity activity) {
		// A missing setting counts as 1, so the prompt stays on until disableRatingsPrompt stores
		// 0. canShowMainMenuRateButton also stops it once rated or when no link is set.
		if (m_ratePrompt != null || activity == null || activity.isFinishing()
				|| bfgSettings.getInteger("ratings_prompt", 1) != 1 || !canShowMainMenuRateButton()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(bfgUtils.getStringFromRes("rate_prompt_title"));
		builder.setMessage(bfgUtils.getStringFromRes("rate_prompt_message"));
		builder.setPositiveButton(bfgUtils.getStringFromRes("rate_prompt_rate"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logPromptAnswer("rate");
				rateApp();
			}
		});
		builder.setNegativeButton(bfgUtils.getStringFromRes("rate_prompt_later"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logPromptAnswer("later");
			}
		});

		m_ratePrompt = builder.create();
		m_ratePrompt.setOwnerActivity(activity);
		// Dismissal follows either button, a back press or an outside tap, so CLOSED is posted
		// once for every OPENED.
		m_ratePrompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				m_ratePrompt = null;
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
			}
		});

		bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventRatePromptShown);
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
		m_ratePrompt.show();
	}

	/**
	 * A form of three checkboxes and a comment; Send passes the answers to the survey report.
	 */
	public void mainMenuGiveFeedback(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		final View form = activity.getLayoutInflater().inflate(bfgUtils.getResourceId(activity, "layout", "bfg_feedback"), null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(bfgUtils.getStringFromRes("feedback_title"));
		builder.setView(form);
		builder.setPositiveButton(bfgUtils.getStringFromRes("feedback_send"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The bfg_feedback layout must provide feedback_comments and the three checkbox
				// ids looked up here.
				EditText comments = (EditText)form.findViewById(bfgUtils.getResourceId(form.getContext(), "id", "feedback_comments"));
				bfgReporting.sharedInstance().sendSurveyData(isChecked(form, "feedback_confused"), isChecked(form, "feedback_no_reward"),
						isChecked(form, "feedback_tech_issue"), comments.getText().toString());
			}
		});
		// Cancel only dismisses; nothing is sent.
		builder.setNegativeButton(bfgUtils.getStringFromRes("cancel"), null);
		builder.create().show();
	}

	private static boolean isChecked(View form, String name) {
		return ((CheckBox)form.findViewById(bfgUtils.getResourceId(form.getContext(), "id", name))).isChecked();
	}

	private static String ratingURL() {
		// An empty rating_url counts as unset and falls back to review_url; an empty result is
		// returned as null.
		String url = bfgSettings.getString("rating_url", null);
		if (url == null || url.length() == 0) {
			url = bfgSettings.getString("review_url", null);
		}
		return (url == null || url.length() == 0) ? null : url;
	}

	/**
	 * The session end event is set before navigating, since a failed navigation replaces it.
	 */
	private void rateApp() {
		bfgManager.sharedInstance().setSessionEndEvent(bfgReporting.BFG_SESSION_END_EVENT_RATE);
		// Rated is stored only when navigation succeeded, so a failed attempt leaves the prompt
		// and button available.
		if (bfgManager.sharedInstance().navigateToURL(ratingURL())) {
			bfgSettings.set(z_RatedSetting, true);
			// Written at once, so the flag survives a restart.
			bfgSettings.write();
		}
	}

	private void logPromptAnswer(String answer) {
		Hashtable<String, String> dictionary = new Hashtable<String, String>();
		dictionary.put("button", answer);
		// The same answer goes both to the event and to the logged data.
		bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventRatePromptTapped, dictionary);
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_RATE_PROMPT_TYPE, answer);
	}
}
