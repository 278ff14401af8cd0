package kr.go.melvetra.wato_monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The host's part for the tests and the start: the companion app, and waiting on background work. */
public class TestApps {

    public static final String COMPANION = "kr.go.melvetra.wato";

    /** Registers the companion app with a launcher activity as an installed package. */
    public static void installCompanion() {
        ComponentName main = new ComponentName(COMPANION, COMPANION + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper until the condition holds, while background threads work (10 s at most). */
    public static boolean awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
