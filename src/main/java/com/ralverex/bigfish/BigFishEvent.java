/*
 * Game events with fixed integer ids, plus a reverse lookup from id to event. Get returns null for
 * any id that is not listed, such as 17 to 19, which fall in the gap between 16 and 20.
 */
package com.ralverex.bigfish;

import java.util.Map;
import java.util.TreeMap;

public enum BigFishEvent
{
    MAIN_MENU_SHOWN(10),
    RATE_MAIN_MENU_CANCELED(11),
    OPTIONS_SHOWN(12),
    PURCHASE_MAIN_MENU_SHOWN(13),
    PURCHASE_MAIN_MENU_CLOSED(14),
    GAME_COMPLETED(15),
    GAME_HINT_REQUEST(16),
    PURCHASE_PAYWALL_SHOWN(20),
    PURCHASE_PAYWALL_CLOSED(21),
    LEVEL_START(22),
    LEVEL_FINISHED(23),
    MINIGAME_START(24),
    MINIGAME_SKIPPED(25),
    MINIGAME_FINISHED(26),
    ACHIEVEMENT_EARNED(27);

    /**
     * The static block below needs this field, which is declared before it and so is initialized
     * first.
     */
    private static Map<Integer, BigFishEvent> _mapValues = new TreeMap<Integer, BigFishEvent>();

    BigFishEvent(int id)
    {
        Id = id;
    }

    static
    {
        for (BigFishEvent value : BigFishEvent.values())
        {
            // Ids must be unique, because a duplicate would overwrite the earlier entry.
            _mapValues.put(value.Id, value);
        }
    }

    public final int Id;

    public static BigFishEvent Get(int id)
    {
        return _mapValues.get(id);
    }
}
