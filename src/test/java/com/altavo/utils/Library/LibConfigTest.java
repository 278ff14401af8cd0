/*
 * Tests LibConfig's package-name rules by wrapping the application in contexts that report chosen
 * names. It also covers the refusal of the test app's own package and how create replaces the
 * shared instance.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibConfigTest {

    /** A context that reports another package name: for the name rules alone. */
    private static Context packageNamed(final String packageName) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    private static boolean passes(String packageName) {
        return new LibConfig(packageNamed(packageName)).isPassed();
    }

    @Test
    public void thisAppIsRefused() {
        LibConfig.create(RuntimeEnvironment.getApplication());
        // The test app's real package name is not on the list.
        assertTrue(LibConfig.getIntance().isReject());
    }

    @Test
    public void listedNamesMatchExactlyAndMipIsContained() {
        assertTrue(passes("com.altavo.testbed.mms"));
        // A listed name must match in full; a longer name fails.
        assertFalse(passes("com.altavo.testbed.mms.extra"));
        // Underscores do not stand in for the dots of a listed name.
        assertFalse(passes("com_altavo_testbed_mms"));
        // __ stands for _
        assertTrue(passes("com.App_IndependenceHall"));
        assertFalse(passes("com.App.IndependenceHall"));
        // app_mip_ is contained anywhere as app.mip.
        assertTrue(passes("kr.example.app.mip.viewer"));
        assertFalse(passes("kr.example.app_mip.viewer"));
    }

    @Test
    public void createClearsThePreviousInstance() {
        LibConfig.create(packageNamed("com.altavo.testbed.mms"));
        LibConfig previous = LibConfig.getIntance();
        assertTrue(previous.isPassed());

        LibConfig.create(RuntimeEnvironment.getApplication());
        // After create runs again with a refused package, the earlier instance also reports
        // reject.
        assertTrue(previous.isReject());
    }
}
