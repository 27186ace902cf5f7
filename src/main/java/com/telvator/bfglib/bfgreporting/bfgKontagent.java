/*
 * Sends analytics and revenue events from the app to Kontagent sessions, driven mostly by
 * notifications. The first sharedInstance call creates the singleton and subscribes it to three
 * notifications. A startup-settings update runs setup, which creates one session per configured
 * api key and starts any that are not running. Custom events pass through validation, truncation
 * and a standard-parameter JSON before going to every session, and a purchase verification turns a
 * price into cents and sends a revenue event. An app pause stops the sessions, and destroy
 * unsubscribes and drops all state.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Vector;

public class bfgKontagent  {
    private static final String TAG = "bfgKontagent";

    /**
     * Null until sharedInstance or initialize runs, and reset to null by destroy, after which the
     * static logCustomEvent does nothing.
     */
    private static bfgKontagent z_sharedInstance = null;

    private static final String KT_SETTING_API_KEY1 = "api_key1";
    private static final String KT_SETTING_API_KEY2 = "api_key2";
    private static final String KT_SETTING_APP = "app_version";

    /**
     * Details strings longer than this are cut to their first 32 characters before sending, with a
     * warning logged.
     */
    private static final int KT_MAX_STRING = 32;
    /**
     * A custom or revenue event whose data JSON, including the standard parameters, is longer than
     * this is not sent at all.
     */
    private static final int KT_MAX_DATA_JSON = 2000;

    /**
     * Inclusive level range 0 to 255; a level outside it is sent as "0".
     */
    private static final int KT_MIN_LEVEL_VALUE = 0;
    private static final int KT_MAX_LEVEL_VALUE = 0xff;

    /**
     * Order of this list sets the order in which sessions are created and receive events.
     */
    private static final String KT_API_KEY_LIST[] = {KT_SETTING_API_KEY1, KT_SETTING_API_KEY2};

    /**
     * Set only in setup; custom events are refused while it is null.
     */
    private String currBFGUDID;
    /**
     * Null until setup first runs with the feature enabled; built only once, so keys added to the
     * settings later create no sessions until destroy resets it.
     */
    private Vector<ISession> mKTSessions;

    /**
     * Observers are registered only when the instance is first created, so repeated calls don't
     * subscribe it twice.
     */
    public static bfgKontagent sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgKontagent();
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
            NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_pause_app", "bfg_app_pause", null);
        }

        return z_sharedInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    /**
     * Observers are removed before the sessions stop so that no notification reaches the instance
     * while it is being torn down.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);

            if (z_sharedInstance.mKTSessions != null) {
                for (ISession ktSession : z_sharedInstance.mKTSessions) {
                    ktSession.stop();
                }
                z_sharedInstance.mKTSessions = null;
            }
            z_sharedInstance = null;
        }
    }

    /**
     * Events logged before initialization or after destroy are dropped silently.
     */
    public static void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        if (z_sharedInstance != null) {
            z_sharedInstance._logCustomEvent(name, value, level, details1, details2,details3, data);
        }
    }


    /**
     * Reads from the "kontagent" settings table and returns the default when the table or the key
     * is missing; callers cast the result to the type they expect.
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        Hashtable<String, Object> ktSettings = (Hashtable)bfgSettings.get("kontagent");
        Object retValue = defaultValue;

        if ((ktSettings != null) && (ktSettings.get(key) != null)) {
            retValue = ktSettings.get(key);
        }

        return retValue;
    }

    private void setup() {
        // Without the feature enabled or a device id, nothing is built; a later settings update
        // calls setup again.
        if ((isEnabled()) && (bfgUtils.bfgUDID() != null)) {
            currBFGUDID = bfgUtils.bfgUDID();

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("data", bfgUtils.standardizePostPayload(true, null));
            params.put("v_maj", (String) getKTSetting(KT_SETTING_APP, "Default"));

            if (mKTSessions == null) {
                mKTSessions = new Vector<ISession>();
                ISession ktSession = null;
                String apiKey = null;

                // Create a session for each configured api key.
                for (String apiSettingsKey : KT_API_KEY_LIST) {
                    apiKey = (String) getKTSetting(apiSettingsKey, null);
                    if (apiKey != null) {
                        String mode = "production";
                        ktSession = Kontagent.createSession(bfgManager.getParentViewController(), apiKey, null, mode, "TRUE");
                        mKTSessions.add(ktSession);
                    }
                }
            }

            // Start each session that isn't running yet and send the device information
            for (ISession ktSession : mKTSessions) {
                // Skipping started sessions keeps repeated settings updates from resending device
                // information; sessions stopped on pause are restarted here and send it again.
                if (!ktSession.isStarted()) {
                    ktSession.setCustomId(currBFGUDID);
                    ktSession.start();
                    ktSession.sendDeviceInformation(params);
                }
            }
        }
    }

    public void stopSessions() {
        if (mKTSessions != null) {
            for (ISession ktSession : mKTSessions) {
                ktSession.stop();
            }
        }
    }

    /**
     * Checked on every event, so a changed date window or removed keys take effect at once without
     * rebuilding sessions.
     */
    public boolean isEnabled() {
        String beginDateString = (String)getKTSetting("start_datetime", null);
        String endDateString = (String)getKTSetting("end_datetime", null);

        String apiKey1 = (String)getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String)getKTSetting(KT_SETTING_API_KEY2, null);

        return bfgUtils.isDateEnabled(beginDateString, endDateString) &&
               ((apiKey1 != null) || (apiKey2 != null));
    }

    /**
     * Adds the shared fields to the given table in place; a null table is ignored. If the
     * advertising id lookup throws, the exception is swallowed and IFA is left out.
     */
    protected void addStandardParamsToTable(Hashtable<String, Object> baseParams) {
        if (baseParams != null) {
            AdvertisingIdClient.Info adinfo = null;
            try {
                adinfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
            } catch(Exception e) {
            }

            if (null != adinfo) {
                baseParams.put("IFA", adinfo.getId());
            }
            String playSessionId = (String)bfgSettings.get("session_id", "");
            baseParams.put("playSessionId", playSessionId);

            baseParams.put("appVersion", bfgUtils.getAppVersion());

            baseParams.put("platform", "android");

            baseParams.put("build", Build.VERSION.RELEASE);

            if (currBFGUDID != null) baseParams.put("bfgudid", currBFGUDID);

            String raveID = bfgReporting.sharedInstance().getRaveId();
            // raveID is added only when it is non-null and non-empty.
            if(raveID!=null && !raveID.equals("")) baseParams.put("raveID", raveID);
        }
    }

    /**
     * The caller's table is cloned so the standard fields never leak back into it; the clone is
     * shallow, so nested values stay shared.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> data) {
        Hashtable<String, Object> standard = null;

        if (data == null) {
            standard = new Hashtable<String, Object>();
        } else {
            standard = (Hashtable<String, Object>) data.clone();
        }
        addStandardParamsToTable(standard);
        return bfgSettings.writeToJSON(standard);
    }

    protected void addEventParamsData(Hashtable<String, String> eventParams, String dataJson) {
        if ((eventParams != null) && (dataJson != null)) {
            eventParams.put("data", dataJson);
        }
    }

    /**
     * Unlike custom events, this needs no device id; it is sent only when sessions exist and the
     * JSON fits the length limit.
     */
    private void logRevenueEvent(int priceInCents) {
        if (isEnabled()) {
            String dataJson = generateStandardParamsJSON(null);

            if (!verifyDataJSON(dataJson)) {
                Log.e(TAG, "Kontagent revenue event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
            } else if (mKTSessions != null) {
                Hashtable<String, String> eventParams = new Hashtable<String, String>();
                addEventParamsData(eventParams, dataJson);

                for (ISession ktSession : mKTSessions) {
                    ktSession.revenueTracking(priceInCents, eventParams);
                }
            }
        }
    }


    private void _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        if (isEnabled()) {
            // The JSON is built before validation, so the length check also counts the standard
            // parameters.
            String dataJson = generateStandardParamsJSON(data);

            if (verifyEventParams(name, value, level, details1, details2, details3, dataJson)) {
                // Gaps in the details are filled from the right. Example: details1 = null,
                // details2 = null, details3 = "x" gives details2 = "", then details1 = "", so st1,
                // st2 and st3 are all sent. details2 is filled first so the next check sees it.
                if ((details3 != null) && (details2 == null)) {
                    details2 = "";
                }
                if ((details2 != null) && (details1 == null)) {
                    details1 = "";
                }

                Hashtable<String, String> eventParams = new Hashtable<String, String>();

                if (value != null) {
                    eventParams.put("v", Integer.toString(value.intValue()));
                }
                if (level != null) {
                    // Example: a level of 300 is sent as "0", while 255 is sent as "255".
                    eventParams.put("l", (level >= KT_MIN_LEVEL_VALUE && level <= KT_MAX_LEVEL_VALUE) ? Integer.toString(level.intValue()) : "0");
                 }
                if (details1 != null) {
                    // Example: a 40-character details1 is sent as its first 32 characters; shorter
                    // strings go out unchanged.
                    eventParams.put("st1", details1.substring(0, Math.min(details1.length(), KT_MAX_STRING)));
                }
                if (details2 != null) {
                    eventParams.put("st2", details2.substring(0, Math.min(details2.length(), KT_MAX_STRING)));
                }
                if (details3 != null) {
                    eventParams.put("st3", details3.substring(0, Math.min(details3.length(), KT_MAX_STRING)));
                }

                addEventParamsData(eventParams, dataJson);

                for (ISession ktSession : mKTSessions) {
                    ktSession.customEvent(name, eventParams);
                }

            }
        }
    }

    /**
     * A null JSON passes, since no data field is added for it.
     */
    protected boolean verifyDataJSON(String dataJson) {
        return (dataJson == null || dataJson.length() <= KT_MAX_DATA_JSON);
    }

    /**
     * Only a missing name, a missing device id or oversized JSON rejects the event; a bad level or
     * long details only log a message, because _logCustomEvent corrects them.
     */
    private boolean verifyEventParams(String name, Integer value, Integer level, String details1, String details2, String details3, String dataJson) {
        boolean bRet = false;

        if (name == null) {
            Log.e(TAG, "Kontagent custom event: Not sent -  No name specified.");
        } else if (currBFGUDID == null) {
            Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
        } else if (!verifyDataJSON(dataJson)) {
            Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than " + KT_MAX_DATA_JSON + " characters.");
        } else {
            // Warn about values that will be adjusted before sending
            if ((level != null) && ((level < KT_MIN_LEVEL_VALUE) || (level > KT_MAX_LEVEL_VALUE))) {
                Log.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
            }
            if (((details1 != null && details1.length() > KT_MAX_STRING) ||
                 (details2 != null && details2.length() > KT_MAX_STRING) ||
                 (details3 != null && details3.length() > KT_MAX_STRING) )) {
                Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
            }
            bRet = true;
        }
        return bRet;
    }

    // Startup settings listener
    public void notification_startup_settings_updated(NSNotification notification) {
        setup();
    }

    // Verification Listener
    public void notification_verification_succeeded(NSNotification notification) {
        // The notification object carries the product id used to look up store pricing.
        String productid = (String)notification.getObject();

        Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
        String price = (pInfo != null ? (String)pInfo.get("price") : null);
        String priceMicros = (pInfo != null ? (String)pInfo.get("priceMicros") : null);

        // The settings override wins over store prices, and priceMicros is preferred over price;
        // if none is present, no revenue event is sent.
        String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);

        if (settingsPriceOverride != null) {
            // The override is read in whole units and rounded to the cent. Example: "4.99" gives
            // 499 cents.
            int priceInCents = (int) Math.round(100.0 * Double.parseDouble(settingsPriceOverride));
            logRevenueEvent(priceInCents);
        } else if (priceMicros != null) {
            // priceMicros holds millionths of the price unit. Example: "1990000" gives 1.99, which
            // becomes 199 cents.
            int priceInCents = (int) Math.round(100.0 * (Double.parseDouble(priceMicros)/1000000.0));
            logRevenueEvent(priceInCents);
        } else if (price != null) {
            // price is parsed as a plain decimal number. Example: "0.99" gives 99 cents. A string
            // that is not a number makes parseDouble throw NumberFormatException.
            int priceInCents = (int) Math.round(100.0 * Double.parseDouble(price));
            logRevenueEvent(priceInCents);
        }
    }
    public void notification_pause_app(NSNotification notification) {
        // The session list is kept, so the next setup run restarts these sessions.
        stopSessions();
    }

}
