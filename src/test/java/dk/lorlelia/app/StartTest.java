/*
 * Checks how the app starts. Launching MainActivity shows the menu fragment with five buttons, and
 * the toolbar and bottom bar become hidden. An answer of the wrong shape leaves the menu open, and
 * each menu button opens its own screen. Between buttons the tests go back to the menu through the
 * home tab. The create button is checked by the Intent it starts, not by a screen.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.AllListFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.MenuFragment;
import dk.lorlelia.app.presentation.controllers.NewListFragment;
import dk.lorlelia.app.presentation.controllers.NotificationsFragment;
import dk.lorlelia.app.presentation.controllers.SearchFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheHomeMenuWithToolbarAndBottomBarHidden() {
        MainActivity activity = launch();
        assertTrue(shownFragment(activity) instanceof MenuFragment);
        for (int id : new int[]{R.id.newbutton, R.id.allbutton, R.id.searchbutton, R.id.notificationsbutton, R.id.createbutton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The bars are hidden only after the menu is shown, so the test waits for their visibility
        // instead of asserting it at once.
        waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.GONE
                && activity.findViewById(R.id.bottomBar).getVisibility() == View.GONE);
    }

    @Test
    public void anAnswerThatIsNoListOfDealsLeavesTheMenuOpen() {
        // The stand-in answers every call with the important cities
        useStandInUnder("/v2/getimportantcities/Live_IH_App");
        MainActivity activity = launch();
        // Waiting for loading to end means the odd answer has been handled before the test asserts
        // that the menu is still shown.
        waitFor(() -> !ServiceBroker.getInstance().isLoading());
        assertTrue(shownFragment(activity) instanceof MenuFragment);
    }

    @Test
    public void menuButtonsOpenTheirScreensAndNewShowsTheUnreadCount() {
        MainActivity activity = launch();
        // The new button's counter reaching 31 shows the deals have loaded, so both lists below
        // already hold the 31.
        waitFor(() -> text(activity.findViewById(R.id.newbutton), R.id.counter).equals("31"));
        pressMenuButton(activity, R.id.newbutton);
        assertTrue(shownFragment(activity) instanceof NewListFragment);
        listWith(activity, 31);
        selectTab(activity, R.id.tab_home);
        pressMenuButton(activity, R.id.allbutton);
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        listWith(activity, 31);
        selectTab(activity, R.id.tab_home);
        pressMenuButton(activity, R.id.searchbutton);
        assertTrue(shownFragment(activity) instanceof SearchFragment);
        selectTab(activity, R.id.tab_home);
        pressMenuButton(activity, R.id.notificationsbutton);
        assertTrue(shownFragment(activity) instanceof NotificationsFragment);

        // Back from the notifications screen is relied on to return to the menu, so the create
        // button can be pressed without selectTab.
        activity.onBackPressed();
        idle();
        pressMenuButton(activity, R.id.createbutton);
        // Robolectric records the started Intent instead of opening a browser, so the test reads
        // its action and address from the shadow.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.landlord-portal.example/create-landlord-profile"));
    }
}
