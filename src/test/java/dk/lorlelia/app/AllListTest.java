/*
 * Tests the all-deals list opened from the home menu. They check the row count and texts for the
 * default criteria, the price, size, overlay and photo variants, paging through a server that
 * answers ten deals at a time, and a CustomLoadMore that does not fetch again after a failure.
 * Each test launches MainActivity and waits through the AppTestBase helpers until the background
 * loads have shown their result.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.SearchFragment;
import dk.lorlelia.app.presentation.views.CustomLoadMore;

import org.junit.Test;

import dealsserver.DealsServer;

public class AllListTest extends AppTestBase {

    @Test
    public void listsTheDealsForTheCriteriaWithHints() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.allbutton);
        // With no region or city chosen the app asks for the important ones, which hold 31 of the 40 deals
        // at the default size, up to 100 m² (not those in Holbæk and Næstved); the newest comes first
        ListView list = listWith(activity, 31);
        View first = row(list, 0);
        assertEquals("Søndergade 10, Aalborg", text(first, R.id.title));
        assertEquals("Apartment of 85 m² on Søndergade, close to shops and transport.", text(first, R.id.desc));
        assertEquals("10.200 kr./month", text(first, R.id.price));
        assertEquals("85 m²", text(first, R.id.size));
        assertEquals("Type: Apartment", text(first, R.id.type));
        assertEquals(View.GONE, first.findViewById(R.id.overlay).getVisibility());

        // listWith only ensures the hint is not empty, so its full text is waited for rather than
        // read at once.
        waitFor(() -> hint(activity).equals("All deals for 0-100 m²"));
        click(activity.findViewById(R.id.hint2));
        assertTrue(shownFragment(activity) instanceof SearchFragment);
    }

    @Test
    public void rowsShowSeatPriceNoPriceSizeRangeImageTextAndPhotos() {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.allbutton);
        ListView list = listWith(activity, 31);
        // Rows are ordered by date, not by id, so a deal's row is found by its id.
        assertEquals("From 2400 kr. a seat", text(row(list, positionOf(list, 1019)), R.id.price));
        assertEquals("No price given", text(row(list, positionOf(list, 1018)), R.id.price));
        View ranged = row(list, positionOf(list, 1032));
        assertEquals("88-98 m²", text(ranged, R.id.size));
        assertEquals("New", text(ranged, R.id.overlay));
        assertEquals(View.VISIBLE, ranged.findViewById(R.id.overlay).getVisibility());

        // Photos come from the server; a missing one leaves the placeholder
        ImageView photo = row(list, 0).findViewById(R.id.photo);
        ImageView missingPhoto = row(list, positionOf(list, 1023)).findViewById(R.id.photo);
        // Photos arrive in the background, so the first row is waited for. The missing photo is
        // checked once that load is done and still shows the GradientDrawable placeholder.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(missingPhoto.getDrawable() instanceof GradientDrawable);
    }

    /**
     * The scan goes through the adapter, not the visible children, so off-screen deals are found
     * too. An id that is not there fails the test with that id in the message.
     */
    private static int positionOf(ListView list, int dealId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DealItem) list.getAdapter().getItem(i)).id == dealId) {
                return i;
            }
        }
        throw new AssertionError("no deal " + dealId);
    }

    @Test
    public void reachingTheEndLoadsEarlierBatchesUntilTheServerHasNoneAgainAfterPullToRefresh() throws Exception {
        // The server is switched before launch, so the first request already gets ten deals at a
        // time. stopPagedServer stops it after the test.
        usePagedServer();
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.allbutton);
        loadAllBatches(activity);

        // After the refresh the list starts again with the newest ten, and paging must then reach
        // the end a second time.
        pullToRefresh(activity);
        listWith(activity, 10);
        loadAllBatches(activity);
    }

    @Test
    public void aLoadMoreViewFetchesNotAgainAtOnceAfterAFailedFetch() {
        MainActivity activity = launch();
        // Loads started by the launch must finish first, so the isLoading checked after draw can
        // only come from the view.
        waitFor(() -> !ServiceBroker.getInstance().isLoading());
        // From here on every call is answered 404, so the fetch started by the view fails.
        useStandInUnder("/missing");
        CustomLoadMore loadMore = new CustomLoadMore(activity);
        ProgressBar progress = new ProgressBar(activity);
        progress.setId(R.id.progress);
        loadMore.addView(progress);
        Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The assertion below shows that drawing the view is what starts a fetch.
        loadMore.draw(screen);
        assertTrue(ServiceBroker.getInstance().isLoading());
        waitFor(() -> !ServiceBroker.getInstance().isLoading());
        // Hiding its progress bar after the failure draws it again
        loadMore.draw(screen);
        // The second draw happens after the failure and must not start a fetch again.
        assertFalse(ServiceBroker.getInstance().isLoading());
    }

    /** Scrolls to the end until the server has no more: ten at a time, the newest first */
    private static ListView loadAllBatches(MainActivity activity) {
        ListView list = listWith(activity, 10);
        // Thirty-one deals at ten per answer grow the list to 10, 20, 30 and then 31. Selecting
        // the last row asks for the next batch each time.
        for (int count : new int[]{20, 30, 31}) {
            list.setSelection(list.getCount() - 1);
            list = listWith(activity, count);
        }
        // This scroll gets an empty answer, which sets noMoreItems.
        list.setSelection(list.getCount() - 1);
        // The last answer may come before that of the important cities asked for with it
        waitFor(() -> ServiceBroker.getInstance().noMoreItems && !ServiceBroker.getInstance().isLoading());
        // Making the last row's view again once the end is reached must not start another fetch.
        row(list, list.getCount() - 1);
        assertFalse(ServiceBroker.getInstance().isLoading());
        // Each date must be strictly older than the one before it, so the batches run newest first
        // without overlap or repeats. For example, a second batch that repeated a deal would fail
        // here.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            DealItem deal = (DealItem) list.getAdapter().getItem(i);
            assertTrue(deal.getDate().getTime() < previous);
            previous = deal.getDate().getTime();
        }
        return list;
    }
}
