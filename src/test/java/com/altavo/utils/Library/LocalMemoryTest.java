/*
 * Tests LocalMemory, a key-value store kept in the localMemory preferences file. The tests cover
 * the licence refusal of the one-argument create, typed reads and writes, defaults written on
 * first read, keys reset at creation, and clearing.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalMemoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Drops any instance left by an earlier test, so each test creates its own.
        LocalMemory.remove();
    }

    @Test
    public void createIsRefusedByTheLicenceCheck() {
        assertEquals(LibConfig.ERROR_MESSAGE, assertThrows(RuntimeException.class, () -> LocalMemory.create(app)).getMessage());
        assertNull(LocalMemory.getInstance());
    }

    @Test
    public void callWritesItsDefaultAndSavedValuesReadBack() {
        LocalMemory.create(app, new String[0]);
        LocalMemory memory = LocalMemory.getInstance();

        // Reading a missing key writes the default and returns it, so the key exists afterwards.
        assertEquals("", memory.call("name"));
        assertTrue(memory.isNotEmpty("name"));
        assertEquals("first", memory.call("mode", "first"));
        // A value already stored wins over a later default.
        assertEquals("first", memory.call("mode", "second"));
        assertFalse(memory.callForBoolean("flag"));
        assertTrue(memory.isNotEmpty("flag"));

        memory.save("count", 7);
        memory.save("ratio", 1.5f);
        memory.save("time", 9L);
        memory.save("flag", true);
        assertEquals(7, memory.callForInt("count"));
        assertEquals(1.5f, memory.callForFloat("ratio"), 0f);
        assertEquals(9L, memory.callForLong("time"));
        assertTrue(memory.callForBoolean("flag"));
    }

    @Test
    public void listedKeysAreResetAndClearRemoves() {
        app.getSharedPreferences("localMemory", Context.MODE_PRIVATE).edit().putString("token", "old").commit();
        // Keys passed to create are reset to empty, which here replaces the prefilled old.
        LocalMemory.create(app, "token");
        LocalMemory memory = LocalMemory.getInstance();
        assertEquals("", memory.call("token"));

        memory.save("count", 7);
        memory.clearKey("count");
        assertTrue(memory.isEmpty("count"));
        // clearKey removes only the named key; the reset token still exists.
        assertTrue(memory.isNotEmpty("token"));

        memory.clearAll();
        assertTrue(memory.callForAll().isEmpty());
    }
}
