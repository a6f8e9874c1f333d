package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import dk.lorlelia.app.presentation.controllers.AllListFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.MenuFragment;
import dk.lorlelia.app.presentation.controllers.NewListFragment;
import dk.lorlelia.app.presentation.controllers.SearchFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensHomeMenuWhoseButtonsOpenTheirScreens() {
        MainActivity activity = launch();
        assertTrue(shownFragment(activity) instanceof MenuFragment);
        for (int id : new int[]{R.id.newbutton, R.id.allbutton, R.id.searchbutton, R.id.notificationsbutton, R.id.createbutton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.GONE
                && activity.findViewById(R.id.bottomBar).getVisibility() == View.GONE);

        pressMenuButton(activity, R.id.newbutton);
        assertTrue(shownFragment(activity) instanceof NewListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
        selectTab(activity, R.id.tab_home);
        pressMenuButton(activity, R.id.allbutton);
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        selectTab(activity, R.id.tab_home);
        pressMenuButton(activity, R.id.searchbutton);
        assertTrue(shownFragment(activity) instanceof SearchFragment);
    }
}
