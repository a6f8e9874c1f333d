/*
 * Tests ServiceBroker's deal bookkeeping without the UI: a batch fetched again while one is
 * loading adds each deal only once, and the unread count stops at 100.
 */
package dk.lorlelia.app.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import dk.lorlelia.app.AppTestBase;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ServiceBrokerTest extends AppTestBase {

    @Test
    public void aBatchFetchedTwiceAtOnceListsEachDealOnce() throws Exception {
        usePagedServer();
        ServiceBroker broker = ServiceBroker.getInstance();
        broker.fetchEarlierBatchItems(null);
        waitFor(() -> broker.getCurrentDealListAll().size() == 10);
        // After the first batch of 10, two fetches sent back to back must add just one more batch,
        // giving 20 in both the all and the new list.
        broker.fetchEarlierBatchItems(null);
        broker.fetchEarlierBatchItems(null);
        waitFor(() -> !broker.isLoading());
        assertEquals(20, broker.getCurrentDealListAll().size());
        assertEquals(20, broker.getCurrentDealListNew().size());
    }

    @Test
    public void theUnreadCountStopsAt100() throws Exception {
        ArrayList<DealItem> deals = new ArrayList<>();
        for (int id = 1; id <= 150; id++) {
            deals.add(new Gson().fromJson("{id: " + id + ", timestamp_created: '" + (1000 + id) + "'}", DealItem.class));
        }
        ServiceBroker broker = ServiceBroker.getInstance();
        Field list = ServiceBroker.class.getDeclaredField("currentDealListAll");
        list.setAccessible(true);
        // The private list is set by reflection to 150 deals, created 1001 to 1150, with no
        // server; after one is marked read, 149 remain, and the count must still stop at 100.
        list.set(broker, deals);
        broker.markDealAsRead(1);
        assertEquals(100, broker.getNewCount());
    }
}
