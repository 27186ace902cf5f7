/*
 * Checks bfgSettings persistence and its JSON conversion, using an Android application context
 * from Robolectric. Every test begins and ends with destroy, so no values carry over in memory
 * between tests. The base context is installed before that destroy and cleared after the final
 * one.
 */
package com.telvator.bfglib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest
{
    @Before
    public void setUp()
    {
        bfgManager.setBaseContext(RuntimeEnvironment.getApplication());
        // Destroyed after the context is set, so any state left by an earlier test is dropped.
        bfgSettings.destroy();
    }

    @After
    public void tearDown()
    {
        bfgSettings.destroy();
        bfgManager.setBaseContext(null);
    }

    @Test
    public void writtenSettingsAreReadBackByTheNextInitializeBeforeDefaults()
    {
        bfgSettings.initialize();
        Vector<String> skus = new Vector<String>();
        bfgSettings.set("jailed_skus", skus);
        // Added after set. The read-back below expects sku.a, so the test relies on write seeing
        // the vector as it is at write time.
        skus.add("sku.a");
        // A value beyond int range, so getLong must bring back all 64 bits.
        bfgSettings.set("UID", 12345678901L);
        bfgSettings.set("app_store", "amazon");
        bfgSettings.write();

        bfgSettings.destroy();
        bfgSettings.initialize();
        // Defaults are loaded after the written file is read. The assertions show that written
        // keys win, while dashboard_active, never written, takes its default of 0.
        bfgSettings.loadDefaultFile("bfg_default_settings");

        assertEquals(Arrays.asList("sku.a"), bfgSettings.getStringVector("jailed_skus", null));
        assertEquals(12345678901L, bfgSettings.getLong("UID", 0));
        assertEquals("amazon", bfgSettings.getString("app_store", null));
        assertEquals(0, bfgSettings.getInteger("dashboard_active", -1));
    }

    @Test
    public void jsonReadsAsHashtableAndVectorTrees()
    {
        Hashtable<String, Object> read = bfgSettings.readFromJSON(
                "{\"prompts\":[{\"messageId\":42,\"big\":12345678901,\"once\":true}],\"none\":null}", null);

        Hashtable<?, ?> prompt = (Hashtable<?, ?>) ((Vector<?>) read.get("prompts")).get(0);
        // assertEquals compares boxed objects here, so 42 must read back as an Integer while
        // 12345678901 must read back as a Long.
        assertEquals(42, prompt.get("messageId"));
        assertEquals(12345678901L, prompt.get("big"));
        assertEquals(true, prompt.get("once"));
        // Size 1 means the key whose value is JSON null is dropped rather than stored.
        assertEquals(1, read.size());
        // Round trip: writing the tree out and reading it back gives an equal tree.
        assertEquals(read, bfgSettings.readFromJSON(bfgSettings.writeToJSON(read), null));
        // A top-level array is not an object, so it reads as null just like malformed text.
        assertNull(bfgSettings.readFromJSON("[1,2]", null));
        assertNull(bfgSettings.readFromJSON("{broken", null));
    }
}
