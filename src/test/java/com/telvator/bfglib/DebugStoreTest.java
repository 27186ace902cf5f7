/*
 * Sets the SDK's base context so the debug store can read its settings from the app's resources,
 * then checks product lookup and the purchase and consume rules on one store instance.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The debug store from res/raw/bfg_debugstore_settings.json.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugStoreTest
{
    private static final String FULL = "com.ralverex.friends.fullgame";
    private static final String HINTS = "com.ralverex.friends.hints";

    @Test
    public void listsBuysOnceAndConsumesOnlyConsumables()
    {
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        assertTrue(bfgDebugStore.initialize());
        bfgDebugStore store = bfgDebugStore.sharedInstance();
        assertFalse(store.get_billing_init_fails());

        // The unknown SKU is dropped: three asked, two returned, with the full game first and the
        // hints second.
        List<bfgDebugStoreProductInfo> products = store.get_product_information(Arrays.asList(FULL, "unknown", HINTS));
        assertEquals(2, products.size());
        assertEquals(4.99, products.get(0).getPrice(), 0.0);
        assertFalse(products.get(0).isConsumable());
        assertTrue(products.get(1).isConsumable());

        // A non-consumable can be bought once; a second purchase fails, and it cannot be consumed.
        assertTrue(store.do_purchase(FULL));
        assertFalse(store.do_purchase(FULL));
        assertFalse(store.do_consume(FULL));
        // Only the full game is owned, since the hints have not been bought yet.
        assertEquals(Collections.singletonList(FULL), store.get_purchased_product_skus(Arrays.asList(FULL, HINTS)));

        // A consumable cannot be consumed before it is bought; consuming it makes it buyable
        // again.
        assertFalse(store.do_consume(HINTS));
        assertTrue(store.do_purchase(HINTS));
        assertTrue(store.do_consume(HINTS));
        assertTrue(store.do_purchase(HINTS));
    }
}
