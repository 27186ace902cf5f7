/*
 * Shows server-provided prompts as an Android alert dialog, one at a time, and records which
 * prompts the user has already seen. When startup settings are updated, dataUpdated compares the
 * "prompts" list from bfgSettings against a shown-record read through bfgUtils.getPasteboardItem.
 * It picks the first prompt that is new or was modified after it was last shown, and posts
 * displayAlert. displayAlert builds the dialog on the top activity, or waits for the
 * branding-completed notification while the branding screen is on top. Every button press or
 * dismissal goes through alertView, which logs the response, follows the button link and writes
 * the shown-record back; m_alertView stays non-null while a dialog is open, which blocks new
 * scans.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {
	/**
	 * Singleton created by initialize and cleared by destroy; sharedInstance returns null before
	 * initialize is called.
	 */
	private static bfgNotificationUI z_sharedInstance = null;
	/**
	 * Name of the stored shown-record, which maps each message id string to a table of
	 * getBundleKey key to the modifiedDateTime string the prompt had when it was shown.
	 */
	private static final String z_NotificationsShown = "notificationsshown.pb";
	
	private static final String z_NotificationsMessageID = "messageId";
	private static final String z_NotificationsModifedTime = "modifiedDateTime";
	private static final String z_NotificationsShowOnce = "showOncePerUser";
	
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
	
	/**
	 * Non-null only from creation of the dialog until alertView runs; dataUpdated does nothing
	 * while it is set.
	 */
	AlertDialog m_alertView;
	/**
	 * The prompt chosen by the last scan; displayAlert and alertView both read their fields from
	 * it.
	 */
	Hashtable<String, Object> m_alertData;	
	Runnable m_displayAlertRunner;
	
	public bfgNotificationUI() {
		// Registers dataUpdated for settings updates so each update triggers a new scan; destroy
		// removes this observer.
		NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

		// Built once and reused so that displayAlert can be posted through bfgManager.post instead
		// of running inside the notification callback.
		m_displayAlertRunner = new Runnable() {
			public void run() {
				displayAlert();
			}
		};		
	}
	
	public static bfgNotificationUI sharedInstance() {
		return z_sharedInstance;
	}
	
	public static void initialize() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgNotificationUI();
		}
	}
	
	/**
	 * Unregisters the instance from every notification and drops its state; a later initialize
	 * call creates a fresh instance.
	 */
	public static void destroy() {
		if (z_sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
			
			z_sharedInstance.m_alertData = null;
			z_sharedInstance.m_alertView = null;
			z_sharedInstance.m_displayAlertRunner = null;
			
			z_sharedInstance = null;
		}
	}
	
	/**
	 * Show-once prompts share one fixed key across all apps, while other prompts are recorded per
	 * app identifier. For example, a prompt with showOncePerUser false seen in app "A" still
	 * counts as unseen in app "B".
	 */
	private String getBundleKey(boolean bShowOnce) {
		if (bShowOnce) {
			return z_NotificationsShowOnce;
		} else {
			return bfgUtils.getAppIdentifier();
		}
	}

	public void dataUpdated(NSNotification pNotification) {
		// Skips the scan while a dialog is open, so the prompt on screen is never replaced.
		if (m_alertView == null) {
			// Cleared first so that a choice from an earlier scan is not shown when no prompt
			// qualifies this time.
			m_alertData = null;
			
			// Read prompt data from settings.
			Vector<Hashtable<String, Object>> notifications = (Vector<Hashtable<String, Object>>)bfgSettings.get("prompts");
			if (notifications == null) {
				return;
			}
			
			// Read notifications-shown which tracks if /how often notifications have been shown.
			Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(z_NotificationsShown);
			
			// Find a notification that is new.
			for (int i = 0; i < notifications.size(); i++) {
				Hashtable<String, Object> alertData = notifications.elementAt(i);
				Object theNotificationMsgID = alertData.get(z_NotificationsMessageID);
				// The message id is turned into a string so that it matches the key alertView
				// writes.
				Hashtable<String, Object> theNotificationShown = (Hashtable<String, Object>)notificationsShown.get(theNotificationMsgID.toString());
				if (theNotificationShown == null) {
					m_alertData = alertData;
					break;
				} else {
					boolean showOnce = bfgUtils.readBooleanFromDictionary(alertData, z_NotificationsShowOnce, false);
					String shownDateString = (String)theNotificationShown.get(getBundleKey(showOnce));
					// No time is recorded under this app or show-once key, so the prompt counts as
					// never shown here.
					if (shownDateString == null) {
						m_alertData = alertData;
						break;
					}
					
					try {
						DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
	
						Date shownDate = dateFormatter.parse(shownDateString);
						Date newDate = dateFormatter.parse((String)alertData.get(z_NotificationsModifedTime));
						
						// The prompt is shown again only if its recorded time is earlier than its
						// current modifiedDateTime. Equal times mean it is unchanged, and the scan
						// moves on to the next prompt.
						if (shownDate.compareTo(newDate) < 0) {
							m_alertData = alertData;
							break;
						}
					} catch (Exception e) {
						Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
						// Dates that can't be compared count as a new notification.
						m_alertData = alertData;
						break;
					}
				}
			}
			
			// Only the first qualifying prompt in list order is shown; later ones wait for a later
			// scan.
			if (m_alertData != null) {
				// Show the alert.
				bfgManager.post(m_displayAlertRunner);
			}
		}
	}
	
	/**
	 * Runs 500 ms after branding completes. It removes its own observer so that it fires once,
	 * then rescans, because displayAlert cleared m_alertData when it deferred. The notification
	 * argument is unused.
	 */
	public void _handleBrandingSequenceComplete(NSNotification pNotification) {
		final bfgNotificationUI ui = this;
		bfgManager.postDelayed(new Runnable() {
			public void run()
            {
				NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED", null);
				bfgNotificationUI.this.dataUpdated(null);
            }
		}, 500);
	}
	
	public void displayAlert() {
		if (m_alertData != null) {
			Activity parentActivity = bfgManager.sharedInstance().getTopMostViewController();
			// With no activity to attach to, the choice is dropped until the next settings update.
			if (parentActivity == null) {
				m_alertData = null;
				return;
			} else if (parentActivity instanceof bfgBrandingViewController) {
				m_alertData = null;
				NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			} else if (parentActivity.isFinishing()) {
				m_alertData = null;
				return;
			} else {
				// Each of title, message and cancel button is added only when the prompt supplies
				// it.
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				
				String strTitle = (String)m_alertData.get("title");
				String strMessage = (String)m_alertData.get("message");
				String strCancel = (String)m_alertData.get("cancelButtonTitle");
				if (strTitle != null) {
					builder.setTitle(strTitle);
				}
				
				if (strMessage != null) {
				    builder.setMessage(strMessage);
				}
				
				if (strCancel != null) {
				    builder.setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
				        	// The cancel button reports index 0, which alertView treats as a "no"
				        	// response.
				        	alertView(dialog, 0);
				        }
				    });
				}
				
				// otherButtonTitle maps a button label to its link data. Only the first key in
				// Hashtable iteration order becomes the positive button, and alertView reads the
				// same first key, so the label and the link match.
				Hashtable<String, Object> otherButtonTitle = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
				if (otherButtonTitle != null) {
					Set<String> setKeys = otherButtonTitle.keySet();
					if (setKeys.size() > 0) {
						builder.setPositiveButton(setKeys.toArray()[0].toString(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is DialogInterface.BUTTON_POSITIVE (-1) here, so alertView
								// takes its default "yes" branch.
								alertView(dialog, which);
							}
						});
					}					
				}
	
				// Stored before show so that onDismiss can tell this dialog apart from others.
				m_alertView = builder.create();
				m_alertView.setOwnerActivity(parentActivity);
				m_alertView.setOnDismissListener(this);
				
				// Logs the impression and broadcasts the opened notification before the dialog
				// appears.
				bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_SHOWN_ID, m_alertData.get("messageId").toString());
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0);
				m_alertView.show();
			}
		}
	}
		
	
	@SuppressWarnings("unchecked")
	private void alertView(DialogInterface alertView, int buttonIndex) {
		switch (buttonIndex) {
		case 0:
		{
			Hashtable<String, String> dictionary = new Hashtable<String, String>();
			dictionary.put("button", "no");
			bfgReporting.sharedInstance().logEvent("notification_shown", dictionary);
			bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "cancel");
		}
		break;
		
		default:
		{
			String strLink = null;
			String strLinkType = null;

			Hashtable<String, Object> buttonData = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");

			Set<String> keySet = buttonData.keySet();
			Iterator<String> iterator = keySet.iterator();

			// Takes the first key, the same one displayAlert used for the positive button's label.
			if (iterator.hasNext()) {
				String buttonDataName = iterator.next();
				Hashtable<String, Object> linkData = (Hashtable<String, Object>)buttonData.get(buttonDataName);
				if (linkData != null) {
					strLink = (String)linkData.get("link");
					strLinkType = (String)linkData.get("linkType");
				}
			}
			
			if (strLink != null) {
				// If the linkType in the notification is "internal", we'll
				// display an internal web browser. Otherwise, the URL will be opened
				// externally.
				if (strLinkType != null && strLinkType.compareToIgnoreCase("internal") == 0) {
					bfgManager.sharedInstance().showWebBrowser(strLink);
				} else {
					// serving external links only, so break the session
					bfgManager.sharedInstance().setSessionEndEvent("notification");
					bfgManager.sharedInstance().navigateToURL(strLink);
				}				
			}
			
			Hashtable<String, String> dictionary = new Hashtable<String, String>();
			dictionary.put("button", "yes");
			bfgReporting.sharedInstance().logEvent("notification_shown", dictionary);
			bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_NOTIFICATION_RESPONSE, "yes");
		
		}
		break;
		}
		
		// Cleared before the dialog's own dismissal runs onDismiss. onDismiss then sees null and
		// does not record the response a second time.
		m_alertView = null;
		
		// Update the shown information.
		Hashtable<String, Object> notificationsShown = bfgUtils.getPasteboardItem(z_NotificationsShown);
		
		// See how often we've shown this notification so far.
		Object theNotificationMsgID = m_alertData.get("messageId");
		Object pasteboardItem = notificationsShown.get(theNotificationMsgID.toString());
		Hashtable<String, Object> theNotificationShown;

		// Edits a copy of the existing per-message table so the other keys survive. A missing or
		// non-table entry starts an empty table.
		if ((pasteboardItem != null) && (pasteboardItem instanceof Hashtable)) {
			Hashtable<String, Object> tableTemp = (Hashtable<String, Object>)pasteboardItem;
			theNotificationShown = (Hashtable<String, Object>)tableTemp.clone();
		} else {
			theNotificationShown = new Hashtable<String, Object>();
		}
		
		boolean showOnce = bfgUtils.readBooleanFromDictionary(m_alertData, z_NotificationsShowOnce, false);
		Object modifiedTime = m_alertData.get(z_NotificationsModifedTime);
		
		// Include an entry in the notifications-shown data for this prompt.
		theNotificationShown.put(getBundleKey(showOnce), modifiedTime);
		
		// Write back the notifications-shown data, but first clean out old entries.
		notificationsShown.remove(theNotificationMsgID.toString());
		// The entry is rewritten under the same key the scan builds with toString.
		notificationsShown.put(theNotificationMsgID.toString(), theNotificationShown);
		
		// The record is saved first, and only then is the closed notification posted.
		bfgUtils.setPasteboardItem(z_NotificationsShown, notificationsShown);
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Handles dismissal without a button, such as back or a touch outside, as a cancel. Button
		// presses have already cleared m_alertView, so they are skipped here.
		if (m_alertView != null) {
			if (m_alertView == dialog) {
				alertView(dialog, 0);
			}
		}
	}
}
