package dk.lorlelia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import dealsserver.DealsServer;

import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does, under Robolectric, and waits for what it does in the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static DealsServer server;

    @BeforeClass
    public static void startDealsServer() throws Exception {
        if (server == null) {
            server = new DealsServer(0, Integer.MAX_VALUE);
        }
        System.setProperty("dk.lorlelia.app.api", server.getAddress());
    }

    @Before
    public void resetSingletons() throws Exception {
        // One sandbox serves all tests, so the app's singletons would carry one test's state into the next
        setStatic(ServiceBroker.class, "INSTANCE", null);
        setStatic(Picasso.class, "singleton", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(intent);
    }

    protected static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, and waits for the work in the background, until the condition holds */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            idle();
        }
    }

    protected static void idle() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps a home menu button */
    protected static void pressMenuButton(MainActivity activity, int id) {
        click(activity.findViewById(id).findViewById(R.id.button));
    }

    protected static void selectTab(MainActivity activity, int id) {
        click(activity.findViewById(R.id.bottomBar).findViewById(id));
    }
}
