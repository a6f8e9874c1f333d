package dk.lorlelia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import dealsserver.DealsServer;

import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.After;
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
    /**
     * Static, so one server serves all test classes and is started only once.
     */
    protected static DealsServer server;
    private DealsServer pagedServer;

    @BeforeClass
    public static void startDealsServer() throws Exception {
        if (server == null) {
            // Port 0 takes any free port; Integer.MAX_VALUE as the batch size lets one answer hold
            // every deal.
            server = new DealsServer(0, Integer.MAX_VALUE);
        }
        // Set again before each class, since a test may have pointed the app elsewhere.
        System.setProperty("dk.lorlelia.app.api", server.getAddress());
    }

    /** Points the app at a stand-in that answers with at most ten deals at a time */
    protected void usePagedServer() throws Exception {
        // A fresh server on a free port for each use, stopped in stopPagedServer.
        pagedServer = new DealsServer(0, 10);
        System.setProperty("dk.lorlelia.app.api", pagedServer.getAddress());
    }

    /** Points the app at the stand-in under a path: under "/missing" every call is answered 404 */
    protected static void useStandInUnder(String path) {
        // The shared server's address with the path appended.
        System.setProperty("dk.lorlelia.app.api", server.getAddress() + path);
    }

    @After
    public void stopPagedServer() throws Exception {
        if (pagedServer != null) {
            pagedServer.stop();
        }
        // Points the property back at the shared server after usePagedServer or useStandInUnder.
        startDealsServer();
    }

    @Before
    public void resetSingletons() throws Exception {
        // One sandbox serves all tests, so the app's singletons would carry one test's state into the next
        setStatic(ServiceBroker.class, "INSTANCE", null);
        setStatic(Picasso.class, "singleton", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The name must match a private static field; after a rename, getDeclaredField throws
        // NoSuchFieldException.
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
        // setup() takes the activity through create, start and resume to visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, and waits for the work in the background, until the condition holds */
    protected static void waitFor(BooleanSupplier condition) {
        // Each wait fails the test after 15 s instead of hanging.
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
            // The real sleep gives background threads time; idleFor below advances only the main
            // looper's clock.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runs what the paused main looper has due within the next 50 ms.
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

    /** Taps a view as a finger does: down, then up at the same place */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // At (5, 5) inside the view, with up 50 ms after down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Drags a finger across a view, from one x to another */
    protected static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves 20 ms apart. For example, dragging from 10 to 400 moves 39 px a step.
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /** The list of the screen shown, once it holds the given number of deals and its hint is filled in */
    protected static ListView listWith(MainActivity activity, int count) {
        // Unless the list is empty, it must also have laid-out children, so rows can be taken from
        // it.
        waitFor(() -> activity.findViewById(R.id.list) != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == count
                && (count == 0 || ((ListView) activity.findViewById(R.id.list)).getChildCount() > 0)
                && hint(activity).length() > 0);
        return (ListView) activity.findViewById(R.id.list);
    }

    /** The first hint line above the list shown, which holds the criteria */
    protected static String hint(MainActivity activity) {
        return text(activity.getWindow().getDecorView(), R.id.hint1);
    }

    /** The view the list's adapter makes for a row */
    protected static View row(ListView list, int position) {
        // A null convertView gives a fresh row, whichever rows happen to be on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What SwipeRefreshLayout calls once the list is pulled down far enough */
    protected static void pullToRefresh(MainActivity activity) throws Exception {
        // Reads a private SwipeRefreshLayout field and calls the listener directly; the spinner is
        // not set.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refreshListener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refreshListener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
    }

    protected static void selectTab(MainActivity activity, int id) {
        click(activity.findViewById(R.id.bottomBar).findViewById(id));
    }
}
