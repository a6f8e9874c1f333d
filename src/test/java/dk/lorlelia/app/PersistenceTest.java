/*
 * Marks a deal read, deletes another, picks two regions and adds Horsens as a city. It then
 * rebuilds the app's singletons as a new process would. The new list then omits the deleted deal,
 * keeps the read mark, shows the criteria in its hint and has Horsens checked among the postcodes.
 * A second test stores a read time three hours old and checks isReadYoungerThanOneDay.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.Gson;

import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.PersistencyManager;
import dk.lorlelia.app.presentation.controllers.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PersistenceTest extends AppTestBase {

    @Test
    public void readAndDeletedMarksCriteriaAndAddedCitiesSurviveARestart() throws Exception {
        MainActivity activity = launch();
        pressMenuButton(activity, R.id.newbutton);
        ListView list = listWith(activity, 31);
        // Opening the first row, deal 1040, marks it read, and back returns to the list.
        tap(list.getChildAt(0).findViewById(R.id.content));
        activity.onBackPressed();
        idle();
        // The second row is deleted, and deal 1038 must not come back after the restart.
        click(listWith(activity, 31).getChildAt(1).findViewById(R.id.delete));
        selectTab(activity, R.id.tab_search);
        ViewGroup regions = activity.findViewById(R.id.regions);
        waitFor(() -> regions.getChildCount() == 4);
        // Region rows 1 and 3 are Region Midtjylland and Region Nordjylland, as the hint below
        // shows.
        click(regions.getChildAt(1));
        click(regions.getChildAt(3));
        ((AutoCompleteTextView) activity.findViewById(R.id.auto_tv_new_city)).setText("Horsens");
        // The search button stores the regions and the typed city as the criteria.
        click(activity.findViewById(R.id.search));
        activity.finish();

        // A new process: the app's singletons start again from what was stored
        resetSingletons();
        PersistencyManager.initInstance(RuntimeEnvironment.getApplication());
        MainActivity restarted = launch();
        pressMenuButton(restarted, R.id.newbutton);
        // Region Midtjylland and Region Nordjylland hold 15 deals of up to 100 m², one of them deleted
        list = listWith(restarted, 14);
        for (int i = 0; i < 14; i++) {
            assertNotEquals(1038, ((DealItem) list.getAdapter().getItem(i)).id);
        }
        assertEquals(1040, ((DealItem) list.getAdapter().getItem(0)).id);
        assertTrue(((DealItem) list.getAdapter().getItem(0)).isRead);
        waitFor(() -> hint(restarted)
                .equals("New deals for Region Midtjylland, Region Nordjylland, Horsens, 0-100 m²"));
        selectTab(restarted, R.id.tab_search);
        ViewGroup postcodes = restarted.findViewById(R.id.postcodes);
        // Horsens is the first of the six postcode rows and is checked, so the added city was
        // stored.
        waitFor(() -> postcodes.getChildCount() == 6);
        CheckBox horsens = postcodes.getChildAt(0).findViewById(R.id.cb);
        assertEquals("Horsens", horsens.getText().toString());
        assertTrue(horsens.isChecked());
    }

    @Test
    public void aDealReadHoursAgoWasReadWithinADay() {
        SharedPreferences readTimes = RuntimeEnvironment.getApplication().getSharedPreferences("READ_ITEM_IDS_V1", 0);
        // Read times are kept in the preferences named READ_ITEM_IDS_V1, keyed by the deal id as
        // text. Three hours ago is within a day, so the check must be true.
        readTimes.edit().putLong("7", System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS).commit();
        assertTrue(PersistencyManager.getInstance().isReadYoungerThanOneDay(new Gson().fromJson("{id: 7}", DealItem.class)));
    }
}
