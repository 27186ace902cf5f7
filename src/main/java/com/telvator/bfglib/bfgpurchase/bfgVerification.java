/*
 * Abstract base for purchase verification. Subclasses supply client_verification, setup, retry and
 * _finishAndCleanup, while this class holds shared state and turns a result into notifications
 * posted through NSNotificationCenter. parseResponse reads the server JSON, Base64-decodes its
 * receipts field and tries the stored keys with bfgCrypto, then passes the outcome to
 * sendFinalNotifications. That method first posts the verification result. Then, unless VMODE is
 * 1, it either posts purchase notifications or hands a Google consumable SKU to consumePurchase,
 * and it clears the current purchase and product ID afterwards.
 */
package com.telvator.bfglib.bfgpurchase;

import android.util.Base64;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class bfgVerification {

	
	private static final String TAG = "bfgVerification";
	/**
	 * Stays 0 until setVMode matches the stored vmode setting to one of three derived values,
	 * giving 1, 2 or 3.
	 */
	protected int VMODE = 0;
	/**
	 * Keys tried by parseResponse. Keys one to three must be set by a subclass before parsing, or
	 * the response is rejected.
	 */
	protected byte[] keyOne;
	protected byte[] keyTwo;
	protected byte[] keyThree;
	protected byte[] keyFour;
	/**
	 * Product ID carried in the notifications; sendFinalNotifications resets it to null.
	 */
	protected String _pid_to_server = null;
	protected String _server_tx_time;
	protected String _current_sku;
	
	protected Purchase _current_purchase = null;
	protected byte[] _responseData;
	protected boolean _retries_running = false;
	protected boolean _verification_in_progress;

	public static final String NOTIFICATION_VERIFICATION_STARTED   = "NOTIFICATION_VERIFICATION_STARTED";
	public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";		
	public static final String NOTIFICATION_VERIFICATION_FAILED    = "NOTIFICATION_VERIFICATION_FAILED";

	protected void sendVerificationStartedNotification(String productid)
	{
		// Each send method posts only when a default center exists; otherwise the notification is
		// dropped without error.
		if (NSNotificationCenter.defaultCenter() != null)
		{
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(bfgVerification.NOTIFICATION_VERIFICATION_STARTED, productid), 0);
		}
	}
	
	protected void sendVerificationNotification(boolean bMsg, String productid)
	{
		if (NSNotificationCenter.defaultCenter() != null)
		{					
			String s = (bMsg) ? bfgVerification.NOTIFICATION_VERIFICATION_SUCCEEDED : bfgVerification.NOTIFICATION_VERIFICATION_FAILED;
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(s, productid), 0);
		}
	}	
	
	protected void sendPurchaseNotification(boolean bMsg, String productid)
	{
		if (NSNotificationCenter.defaultCenter() != null)
		{	
			String s = (bMsg) ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED";			
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(s, productid), 0);
		}
	}
	
	protected void sendPurchaseNotificationWithReceipt(boolean bMsg, Purchase purch)
	{
		if (NSNotificationCenter.defaultCenter() != null)
		{	
			// Only success posts; a failed verification sends nothing with the receipt.
			if (bMsg)
			{
				String s = "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT";			
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(s, purch), 0);				
			}
		}
	}	
	
	protected void storeServerTime(String server_time)
	{
		// server_time must be a decimal integer string, or parseInt throws after the raw value is
		// already saved. For example, "1000" ends up stored as "400".
		_server_tx_time = server_time;
		
		// Store the server time backed off by 600.
		int original_time = Integer.parseInt(_server_tx_time);
		_server_tx_time = Integer.toString( original_time - 600 );
	}
		
	public void setVMode() 
	{
		// An absent setting yields "not_set". If no derived value matches, VMODE keeps its
		// previous value.
		String vmode = bfgSettings.getString("vmode", "not_set");
		bfgCrypto cryptor = new bfgCrypto();
		// Each mode value is derived by bfgCrypto from the app identifier bytes and compared as a
		// String.
		String keyOne      = new String(cryptor.genVmodeOne(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		String keyTwo      = new String(cryptor.genVmodeTwo(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));
		String keyThree      = new String(cryptor.genVmodeThree(bfgUtils.getAppIdentifier().getBytes(), bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY));		

		if (vmode.equals(keyOne)) {		
			VMODE = 1;
		} else if (vmode.equals(keyTwo)) { 
			VMODE = 2;
		} else if (vmode.equals(keyThree)) {
			VMODE = 3;
		}
	}
	
	
	protected void sendFinalNotifications(boolean bResult)
	{
		sendVerificationNotification(bResult, _pid_to_server);

		// With VMODE 1, purchase notifications and consumption are skipped, and only the
		// verification result is posted.
		if (VMODE != 1)
		{
			// Non-Google stores, and Google SKUs not in the consumable list, get purchase
			// notifications; a Google consumable is consumed instead.
			if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle == false
					|| ((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._consumableSKUs.contains(_pid_to_server) == false) {
				sendPurchaseNotification(bResult, _pid_to_server);
				sendPurchaseNotificationWithReceipt(bResult, _current_purchase);
			} else {
				// A failed consumable is released from the jailed SKU list before it is consumed.
				if (!bResult) {
					((bfgPurchaseGoogle)bfgPurchase.sharedInstance())._jailedSKUs.remove(_pid_to_server);
				}
				bfgPurchase.sharedInstance().consumePurchase(_pid_to_server);
			}
		}
			
		// Cleared on every path, so the next verification starts without a stale purchase or
		// product ID.
		_current_purchase = null;
		_pid_to_server = null;
	}	
		
	protected abstract boolean client_verification( Purchase pur, String sku );	
	protected abstract void _finishAndCleanup();	
	protected abstract void setup();	
	protected abstract void retry();	
	
	
	protected boolean parseResponse( String content )
	{
		boolean result = false;

		JSONObject oResponse = null;
		String raw_encrypted = null;

		try {
			oResponse = new JSONObject(content);
			raw_encrypted = oResponse.getString("receipts");
		} catch (JSONException e) {
			// Malformed response; rejected by the check below.
		}
	
		// Unparseable JSON, a missing receipts field or an unset key one to three return false
		// without any notification.
		if ( (oResponse == null) || (raw_encrypted == null) || (keyOne == null) || (keyTwo == null) || (keyThree == null) )
		{
			return result;
		}
			

		String k_one       = new String(keyOne);
		String k_two       = new String(keyTwo);
		String k_three     = new String(keyThree);
		String k_four     = new String(keyFour);

		byte [] encData = Base64.decode(raw_encrypted, Base64.DEFAULT);

		boolean bResult = false;
		// Keys one, three and four are tried in that order, and the first one that decrypts gives
		// a successful result.
		if (bfgCrypto.decryptData(encData, k_one.toCharArray()) != null)
		{
			bResult = true;
		}
		else if (bfgCrypto.decryptData(encData, k_three.toCharArray()) != null)
		{
			bResult = true;
		}
		else if (bfgCrypto.decryptData(encData, k_four.toCharArray()) != null)
		{
			bResult = true;
		}
		else if (bfgCrypto.decryptData(encData, k_two.toCharArray()) == null)
		{
			// If key two also fails, no key decrypted the data, so false is returned and no
			// notification is sent.
			return result;
		}

		// A response that only decrypts with key two is a failed verification.
		sendFinalNotifications(bResult);
		// true means a result was decided and notified, not that verification succeeded; the
		// outcome itself went out in the notifications.
		result = true;
		
        return result;
	}
	
}
