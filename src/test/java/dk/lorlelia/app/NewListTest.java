package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.DetailsFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Test;

public class NewListTest extends AppTestBase {

    @Test
    public void readDealsFadeAndADealDraggedRightCanBeDeleted() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.newbutton);
        ListView list = listWith(activity, 31);
        // The badge counts unread deals: all 31 before any is opened.
        waitFor(() -> badge(activity).equals("31"));

        tap(list.getChildAt(0).findViewById(R.id.content));
        activity.onBackPressed();
        idle();
        list = listWith(activity, 31);
        // Opening a deal marks it read, so the badge drops by one.
        waitFor(() -> badge(activity).equals("30"));
        TextView readTitle = list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getColor(R.color.read_text_color), readTitle.getCurrentTextColor());
        // Read rows fade to half opacity.
        assertEquals(0.5f, list.getChildAt(0).findViewById(R.id.photo).getAlpha(), 0);

        // The id is taken before deleting, since positions shift afterwards.
        int deletedId = ((DealItem) list.getAdapter().getItem(1)).id;
        View row = list.getChildAt(1);
        View content = row.findViewById(R.id.content);
        drag(content, 10, 400);
        // The drag ends with the content moved right by one row height, uncovering the delete
        // button.
        waitFor(() -> content.getX() == activity.getResources().getDimension(R.dimen.row_height));
        click(row.findViewById(R.id.delete));

        list = listWith(activity, 30);
        for (int i = 0; i < 30; i++) {
            assertNotEquals(deletedId, ((DealItem) list.getAdapter().getItem(i)).id);
        }
        // Both the badge and the home counter lose the deleted deal.
        waitFor(() -> badge(activity).equals("29"));
        selectTab(activity, R.id.tab_home);
        waitFor(() -> text(activity.findViewById(R.id.newbutton), R.id.counter).equals("29"));
    }

    @Test
    public void aFailedPullToRefreshStopsAndADealStillListedOpensWithoutItsDetails() throws Exception {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.newbutton);
        ListView list = listWith(activity, 31);
        // The launch's loading must end before the address is switched to the failing one.
        waitFor(() -> !ServiceBroker.getInstance().isLoading());
        useStandInUnder("/missing");
        SwipeRefreshLayout swipeContainer = activity.findViewById(R.id.swipeContainer);
        // pullToRefresh does not set the spinner, so it is set here to see it stop.
        swipeContainer.setRefreshing(true);
        pullToRefresh(activity);
        waitFor(() -> !swipeContainer.isRefreshing());

        // The refresh has emptied the list of all deals, which details are looked up in; New still lists them
        tap(list.getChildAt(0).findViewById(R.id.content));
        assertTrue(shownFragment(activity) instanceof DetailsFragment);
        // An empty title: the tapped deal is not found in the emptied list.
        assertEquals("", text(activity.findViewById(R.id.toolbar), R.id.title));
    }

    private static String badge(MainActivity activity) {
        return text(activity.findViewById(R.id.bottomBar).findViewById(R.id.tab_new), R.id.text);
    }
}
