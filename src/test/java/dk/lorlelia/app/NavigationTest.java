/*
 * Checks that the settings intent opens on the search tab with the bottom bar shown. It also
 * checks that the toolbar title and back arrow follow the screen shown in each tab. Details get a
 * title and a back arrow, and a tab's root has neither. The arrow, the back word and system back
 * all return from details to the list, and system back at the root finishes the activity.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import dk.lorlelia.app.presentation.controllers.AllListFragment;
import dk.lorlelia.app.presentation.controllers.DetailsFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.SearchFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends AppTestBase {

    @Test
    public void settingsIntentOpensOnTheSearchTab() {
        // The settings intent is launched instead of the launcher intent, and it alone decides the
        // first screen.
        MainActivity activity = launch(MainActivity.getIntentSettings(RuntimeEnvironment.getApplication()));
        assertTrue(shownFragment(activity) instanceof SearchFragment);
        assertEquals("Search", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void tabsKeepTheirOwnStacksAndTitleAndBackFollowThem() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        selectTab(activity, R.id.tab_all);
        assertEquals("All deals", title(activity));
        // A tab root shows no navigation icon, and a details screen shows one.
        assertNull(toolbar.getNavigationIcon());

        tap(listWith(activity, 31).getChildAt(0).findViewById(R.id.content));
        assertTrue(shownFragment(activity) instanceof DetailsFragment);
        assertEquals("Apartment in Aalborg", title(activity));
        assertNotNull(toolbar.getNavigationIcon());

        // Switching tabs while details are open shows the search root, with its own title and no
        // back arrow.
        selectTab(activity, R.id.tab_search);
        assertTrue(shownFragment(activity) instanceof SearchFragment);
        assertEquals("Search", title(activity));
        assertNull(toolbar.getNavigationIcon());

        selectTab(activity, R.id.tab_all);
        tap(listWith(activity, 31).getChildAt(1).findViewById(R.id.content));
        // The second row, a deal in Aarhus, sets its own title, so the title follows the deal
        // shown.
        assertEquals("Apartment in Aarhus", title(activity));
        // The toolbar's back arrow, then the system back
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        assertEquals("All deals", title(activity));
        // The word beside the back arrow does the same, and shows only with it
        tap(listWith(activity, 31).getChildAt(1).findViewById(R.id.content));
        // The back word is shown only while details are open, and it hides again once the list is
        // back.
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.back).getVisibility());
        click(toolbar.findViewById(R.id.back));
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        assertEquals(View.GONE, toolbar.findViewById(R.id.back).getVisibility());
        activity.onBackPressed();
        // Back at the root of the all tab leaves the app by finishing the activity.
        assertTrue(activity.isFinishing());
    }

    private static String title(MainActivity activity) {
        return text(activity.findViewById(R.id.toolbar), R.id.title);
    }
}
