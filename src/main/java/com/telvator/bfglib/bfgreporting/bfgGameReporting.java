package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgPlacements;

import java.util.Hashtable;

/**
 * Game events reported by the host game. Each call records into the session's log data at the
 * index its name gives and logs the matching placement tracking point.
 */
public class bfgGameReporting {

	/**
	 * Made lazily, and sharedInstance is not synchronized.
	 */
	private static bfgGameReporting z_sharedInstance = null;

	public static bfgGameReporting sharedInstance() {
		if (z_sharedInstance == null) {
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	// counts once more at countEntry and, when given, adds the id to idsEntry's list
	private void record(int countEntry, int idsEntry, String id) {
		// A negative idsEntry means the event keeps no list of ids. The id is appended before the
		// count is raised.
		if (idsEntry >= 0) {
			bfgReporting.sharedInstance().logDataAppendUnique(idsEntry, id);
		}
		bfgReporting.sharedInstance().logDataIncrement(countEntry);
	}

	private void placement(String trackingPoint) {
		bfgPlacements.sharedInstance().logPlacement(trackingPoint);
	}

	public void logMainMenuShown() {
		record(bfgReporting.BFG_LOG_DATA_MAINMENU_SHOWN_COUNT, -1, null);
		placement(bfgPlacements.BFG_PLACEMENT_MAINMENU_SHOWN);
	}

	/**
	 * This event has a session entry but no placement tracking point.
	 */
	public void logRateMainMenuCanceled() {
		record(bfgReporting.BFG_LOG_DATA_RATE_MAINMENU_CANCEL_COUNT, -1, null);
	}

	public void logOptionsShown() {
		record(bfgReporting.BFG_LOG_DATA_OPTIONS_SHOWN_COUNT, -1, null);
		placement(bfgPlacements.BFG_PLACEMENT_OPTIONS_SHOWN);
	}

	public void logPurchaseMainMenuShown() {
		record(bfgReporting.BFG_LOG_DATA_PURCHASE_MAIN_SHOWN_COUNT, -1, null);
		placement(bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED);
	}

	// the session data has no entry for closing; only the tracking point is logged
	public void logPurchaseMainMenuClosed() {
		placement(bfgPlacements.BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED);
	}

	public void logGameCompleted() {
		// Completion is stored as the value "1", not counted like the other events.
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_GAME_COMPLETED, "1");
		placement(bfgPlacements.BFG_PLACEMENT_GAME_COMPLETED);
	}

	// the session data has no entry for hints; only the tracking point is logged
	public void logGameHintRequested() {
		placement(bfgPlacements.BFG_PLACEMENT_GAME_HINT);
	}

	public void logPurchasePayWallShown(String paywallId) {
		record(bfgReporting.BFG_LOG_DATA_PAYWALL_SHOWN_COUNT, bfgReporting.BFG_LOG_DATA_PAYWALLS_SHOWN_IDS, paywallId);
		// Besides its place in the list, the id is kept as the last paywall shown.
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_LAST_PAYWALL_SHOWN_ID, paywallId);
		placement(bfgPlacements.BFG_PLACEMENT_END_PAYWALL_OPENED);
	}

	/**
	 * Closing the end paywall has no session entry, so only the tracking point is logged.
	 */
	public void logPurchasePayWallClosed() {
		placement(bfgPlacements.BFG_PLACEMENT_END_PAYWALL_CLOSED);
	}

	// type tells which IAP button was tapped; it is kept as the session's purchased type
	public void logIAPButtonTapped(int type) {
		// The type is stored as decimal text, so 3 becomes "3" in both the session data and the
		// event's parameters.
		String typeString = Integer.toString(type);
		bfgReporting.sharedInstance().logData(bfgReporting.BFG_LOG_DATA_PURCHASED_TYPE, typeString);
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("type", typeString);
		bfgReporting.sharedInstance().logEvent(bfgReporting.BFGReportingEventIAPButtonTapped, parameters);
	}

	public void logLevelStart(String levelId) {
		record(bfgReporting.BFG_LOG_DATA_LEVELS_START_COUNT, bfgReporting.BFG_LOG_DATA_LEVELS_START_IDS, levelId);
		placement(bfgPlacements.BFG_PLACEMENT_LEVEL_STARTED);
	}

	public void logLevelFinished(String levelId) {
		record(bfgReporting.BFG_LOG_DATA_LEVELS_FINISHED_COUNT, bfgReporting.BFG_LOG_DATA_LEVELS_FINISHED_IDS, levelId);
		placement(bfgPlacements.BFG_PLACEMENT_LEVEL_FINISHED);
	}

	public void logMiniGameStart(String miniGameId) {
		record(bfgReporting.BFG_LOG_DATA_MINIGAMES_START_COUNT, bfgReporting.BFG_LOG_DATA_MINIGAMES_START_IDS, miniGameId);
		placement(bfgPlacements.BFG_PLACEMENT_MINIGAME_STARTED);
	}

	public void logMiniGameSkipped(String miniGameId) {
		record(bfgReporting.BFG_LOG_DATA_MINIGAME_SKIPPED_COUNT, bfgReporting.BFG_LOG_DATA_MINIGAME_SKIPPED_IDS, miniGameId);
		placement(bfgPlacements.BFG_PLACEMENT_MINIGAME_SKIPPED);
	}

	public void logMiniGameFinished(String miniGameId) {
		record(bfgReporting.BFG_LOG_DATA_MINIGAME_FINISHED_COUNT, bfgReporting.BFG_LOG_DATA_MINIGAME_FINISHED_IDS, miniGameId);
		placement(bfgPlacements.BFG_PLACEMENT_MINIGAME_FINISHED);
	}

	public void logAchievementEarned(String achievementId) {
		record(bfgReporting.BFG_LOG_DATA_ACHIEVEMENT_EARNED_COUNT, bfgReporting.BFG_LOG_DATA_ACHIEVEMENT_EARNED_IDS, achievementId);
		placement(bfgPlacements.BFG_PLACEMENT_ACHEIVEMENT_EARNED);
	}
}
