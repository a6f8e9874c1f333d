/*
 * Tapping the first all-list row opens DetailsFragment, marks deal 1040 read, and fills the
 * toolbar title and the detail fields. The photo pager gets four pages and four indicator dots.
 * Both heart buttons open the deal's web page, and going back returns to the list. The third deal
 * has one photo, and its indicator is hidden.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import dk.lorlelia.app.model.PersistencyManager;
import dk.lorlelia.app.presentation.controllers.AllListFragment;
import dk.lorlelia.app.presentation.controllers.DetailsFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Test;

public class DetailsTest extends AppTestBase {

    @Test
    public void tappingARowMarksItReadAndShowsItsDetailsAndPhotos() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.allbutton);
        ListView list = listWith(activity, 31);
        tap(list.getChildAt(0).findViewById(R.id.content));

        assertTrue(shownFragment(activity) instanceof DetailsFragment);
        // Deal 1040 is the newest, so it is the first row.
        assertTrue(PersistencyManager.getInstance().isRead(1040));
        View details = shownFragment(activity).getView();
        assertEquals("Apartment in Aalborg", text(activity.findViewById(R.id.toolbar), R.id.title));
        assertEquals("Apartment", text(details, R.id.type));
        assertEquals("Søndergade 10, Aalborg", text(details, R.id.location));
        assertEquals("10.200 kr./month", text(details, R.id.price));
        assertEquals("85 m²", text(details, R.id.size));
        ViewPager pager = details.findViewById(R.id.pager);
        // The pager's photos load in the background, so the page count is waited for before the
        // dots are counted.
        waitFor(() -> pager.getAdapter().getCount() == 4);
        assertEquals(4, ((android.view.ViewGroup) details.findViewById(R.id.page_indicator)).getChildCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.page_indicator).getVisibility());

        // getNextStartedActivity takes each started intent off the queue, so each pass reads the
        // intent from its own heart button.
        for (int heart : new int[]{R.id.heart, R.id.heart2}) {
            click(details.findViewById(heart));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://deals.example/deal/1040", browser.getDataString());
        }

        activity.onBackPressed();
        idle();
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        // The third deal has a single photo: no page dots
        ListView again = listWith(activity, 31);
        // setSelection settles on the main looper, so the wait ensures getChildAt(0) below is the
        // third deal.
        again.setSelection(2);
        waitFor(() -> again.getFirstVisiblePosition() == 2);
        tap(again.getChildAt(0).findViewById(R.id.content));
        View single = shownFragment(activity).getView();
        waitFor(() -> ((ViewPager) single.findViewById(R.id.pager)).getAdapter().getCount() == 1);
        // With one page the indicator is GONE rather than showing a single dot.
        assertEquals(View.GONE, single.findViewById(R.id.page_indicator).getVisibility());
    }
}
