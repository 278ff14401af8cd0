/*
 * Robolectric tests for AsyncTaskUtils, which calls a processor callback repeatedly in the
 * background until the callback unlocks it or an exit time passes, then reports complete or error.
 * Recorder counts the runs and records each callback as a string. Each test runs the task to the
 * end and drains the main looper before checking.
 */
package com.altavo.utils.Library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskUtilsTest {

    /** Counts the processor's runs; unlocks after unlockAt runs (never when 0). */
    private static class Recorder implements AsyncTaskUtils.CallBackReturnResult {
        final List<String> events = new ArrayList<>();
        final int unlockAt;
        final boolean failComplete;
        int runs = 0;
        Object[] result = null;

        Recorder(int unlockAt, boolean failComplete) {
            this.unlockAt = unlockAt;
            this.failComplete = failComplete;
        }

        public void ready() { events.add("ready"); }

        public String[] processor(String[] keyList, String[] valueList, String[] strings) {
            runs++;
            // With the value run, successive runs return run1, run2, run3, so the final result
            // shows how many runs happened.
            return new String[]{valueList[0] + runs};
        }

        public boolean checkUnlockProcessor() { return runs == unlockAt; }

        public void complete(Object[] result) {
            if (failComplete) throw new IllegalStateException("complete failed");
            this.result = result;
            events.add("complete");
        }

        public void error(int caseFlag, String message) { events.add("error " + caseFlag + " " + message); }
    }

    /**
     * get waits up to ten seconds for the background work; idling the main looper then delivers
     * the complete or error callback.
     */
    private static void run(AsyncTaskUtils task) throws Exception {
        task.execute().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startIsRefusedByTheLicenceCheck() {
        // start() throws with the licence message for this app's package.
        assertEquals(LibConfig.ERROR_MESSAGE, assertThrows(RuntimeException.class, () -> new AsyncTaskUtils(RuntimeEnvironment.getApplication()).start()).getMessage());
    }

    @Test
    public void processorRepeatsUntilItUnlocks() throws Exception {
        Recorder recorder = new Recorder(3, false);
        AsyncTaskUtils task = new AsyncTaskUtils(RuntimeEnvironment.getApplication())
                .setContentParameterKeyTxtList("key")
                .setContentParameterValueTxtList("run")
                .setExcuteExitTimeMiliSecond(5000)
                .setOnCallBackReturnResult(recorder);

        run(task);

        assertEquals(3, recorder.runs);
        // The result holds the output of the last run, the one after which the processor unlocked.
        assertArrayEquals(new Object[]{"run3"}, recorder.result);
        assertEquals("[ready, complete]", recorder.events.toString());
    }

    @Test
    public void exitTimeEndsTheRepeatAndAFailingCompleteReachesError() throws Exception {
        // unlockAt 0 never unlocks, so only the 300 ms exit time ends the repeat, here after three
        // runs.
        Recorder recorder = new Recorder(0, true);
        AsyncTaskUtils task = new AsyncTaskUtils(RuntimeEnvironment.getApplication())
                .setContentParameterValueTxtList("run")
                .setExcuteExitTimeMiliSecond(300)
                .setOnCallBackReturnResult(recorder);

        run(task);

        assertEquals(3, recorder.runs);
        // An exception thrown by complete is caught and reported as error 999 with its toString.
        assertEquals("[ready, error 999 java.lang.IllegalStateException: complete failed]", recorder.events.toString());
    }

    @Test
    public void aFailingProcessorReachesErrorInsteadOfComplete() throws Exception {
        Recorder recorder = new Recorder(3, false);
        // no parameter values: the processor throws on its first run
        run(new AsyncTaskUtils(RuntimeEnvironment.getApplication()).setOnCallBackReturnResult(recorder));

        // The failure stops the repeat after one run and records ready, then an error with code
        // 903; complete is never called.
        assertEquals(1, recorder.runs);
        assertEquals(2, recorder.events.size());
        assertTrue(recorder.events.get(1).startsWith("error 903 "));
    }
}
