/*
 * Checks whether the main expansion file is present with the size stored in the game preferences,
 * and if not asks the expansion downloader library to start ExpansionDownloaderService, with a
 * notification that reopens the parent activity. When a download is started it keeps a client
 * stub, which the owning activity connects in OnResume and disconnects in OnStop. Once the service
 * binds, OnServiceConnected builds a service proxy and hands it the stub's messenger so download
 * events reach the supplied IDownloaderClient. The version code and size used for the file name
 * and check come from FriendsApplication's game preferences.
 */
package com.ralverex.expansion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.ralverex.FriendsApplication;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class ExpansionFileController
{
	private static final String Tag = ExpansionFileController.class.getSimpleName();

	private final Activity _parentActivity;
	private final IDownloaderClient _downloaderClient;
	/**
	 * Stays null until StartDownload decides a download is needed; OnResume and OnStop skip it
	 * while null.
	 */
	private IStub _downloaderClientStub;
	private IDownloaderService _remoteService;

	public ExpansionFileController(Activity parentActivity, IDownloaderClient downloaderClient)
	{
		_parentActivity = parentActivity;
		_downloaderClient = downloaderClient;
	}

	public boolean OnCreate()
	{
		// True only when the file is missing and the download service was started; a present file
		// or a failed start both give false.
		return !IsExpansionFileDelivered()
			? StartDownload()
			: false;
	}

	public boolean IsExpansionFileDelivered()
	{
		// The true argument selects the main expansion file, named from the version code held in
		// preferences.
		String filename = Helpers.getExpansionAPKFileName(_parentActivity,
			true,
			FriendsApplication.GetGamePreferences().GetObbMainVersionCode());

		// A file counts as delivered only if it exists with the expected size from preferences.
		boolean fileExists = Helpers.doesFileExist(_parentActivity,
			filename,
			FriendsApplication.GetGamePreferences().GetObbMainSize(),
			false);

		Log.i(Tag, "IsExpansionFileDelivered = " + Boolean.toString(fileExists));
		return fileExists;
	}

	/**
	 * Used only for logging; any status without a case, such as an unexpected code, is printed as
	 * its number.
	 */
	private static String GetDownloadStatusString(int downloadStatus)
	{
		String result;
		switch (downloadStatus)
		{
			case DownloaderClientMarshaller.LVL_CHECK_REQUIRED:
				result = "LVL_CHECK_REQUIRED";
				break;

			case DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED:
				result = "NO_DOWNLOAD_REQUIRED";
				break;

			case DownloaderClientMarshaller.DOWNLOAD_REQUIRED:
				result = "DOWNLOAD_REQUIRED";
				break;

			default:
				result = Integer.toString(downloadStatus);
				break;
		}

		return result;
	}

	private boolean StartDownload()
	{
		boolean result = false;

		// Build an Intent to start this activity from the Notification
		Intent launchIntent = _parentActivity.getIntent();
		// A fresh intent to the same activity class, carrying the launch intent's action and
		// categories, so tapping the notification re-enters the app the way it was first launched;
		// CLEAR_TOP reuses an existing instance instead of stacking a new one.
		Intent intentToLaunchThisActivityFromNotification = new Intent(_parentActivity, _parentActivity.getClass());
		intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

		// getCategories returns null when the launch intent has no categories.
		if (launchIntent.getCategories() != null)
		{
			for (String category : launchIntent.getCategories())
			{
				intentToLaunchThisActivityFromNotification.addCategory(category);
			}
		}

		// Build PendingIntent used to open this activity from Notification
		PendingIntent pendingIntent =
			PendingIntent.getActivity(_parentActivity, 0,
				intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

		// Request to start the download
		try
		{
			// The library returns NO_DOWNLOAD_REQUIRED when its own check finds the files;
			// LVL_CHECK_REQUIRED and DOWNLOAD_REQUIRED are both treated below as a started
			// download.
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(_parentActivity,
				pendingIntent,
				ExpansionDownloaderService.class);

			Log.i(Tag, "StartDownload. startResult = " + GetDownloadStatusString(startResult));

			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// Download is required; get downloader stub.
				_downloaderClientStub =
					DownloaderClientMarshaller.CreateStub(_downloaderClient, ExpansionDownloaderService.class);

				result = true;
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			// On this failure result stays false and the stub stays null, so the lifecycle methods
			// do nothing.
			e.printStackTrace();
		}

		return result;
	}

	public void OnResume()
	{
		if (_downloaderClientStub != null)
		{
			_downloaderClientStub.connect(_parentActivity);
		}
	}

	public void OnStop()
	{
		if (_downloaderClientStub != null)
		{
			_downloaderClientStub.disconnect(_parentActivity);
		}
	}

	/**
	 * Expects StartDownload to have created the stub, because the stub's messenger is what the
	 * service will send progress to.
	 */
	public void OnServiceConnected(Messenger messenger)
	{
		_remoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
		_remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
	}

	/**
	 * Gives the storage path of the main expansion file, using the same version code as
	 * IsExpansionFileDelivered so both refer to one file.
	 */
	public static String GetMainExpansionFilePath(Context context)
	{
		String fileName = Helpers.getExpansionAPKFileName(context,
			true,
			FriendsApplication.GetGamePreferences().GetObbMainVersionCode());

		return Helpers.generateSaveFileName(context, fileName);
	}
}
