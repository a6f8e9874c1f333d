/*
 * Opens the estate-type picker from the search tab and checks that the second row, House, is
 * checked. Checking it stores type id 2 in ServiceBroker. It then leaves through the top OK
 * button, and on reopening the check is still shown. It leaves again through the OK button at the
 * end of the list. The all tab then lists only houses.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.EstateTypesFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.SearchFragment;

import org.junit.Test;

public class EstateTypesTest extends AppTestBase {

    @Test
    public void checkedEstateTypesAreStoredAndDecideTheList() {
        MainActivity activity = launch();
        selectTab(activity, R.id.tab_search);
        // The picker is opened by calling the activity directly, not through a view on the search
        // screen.
        activity.clickedSelectEstateTypes();
        idle();
        assertTrue(shownFragment(activity) instanceof EstateTypesFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
        ViewGroup types = activity.findViewById(R.id.ll_estate_types);
        // The type rows are filled in the background, so their count of five is waited for each
        // time the picker is shown.
        waitFor(() -> types.getChildCount() == 5);
        CheckBox house = types.getChildAt(1).findViewById(R.id.cb);
        assertEquals("House", house.getText().toString());

        // Clicking the row, not its check box, toggles the box. House is stored as type id 2.
        click(types.getChildAt(1));
        assertTrue(house.isChecked());
        assertTrue(ServiceBroker.getInstance().isEstateTypeSet(2));
        click(activity.findViewById(R.id.ok));
        assertTrue(shownFragment(activity) instanceof SearchFragment);

        activity.clickedSelectEstateTypes();
        idle();
        ViewGroup shown = activity.findViewById(R.id.ll_estate_types);
        waitFor(() -> shown.getChildCount() == 5);
        assertTrue(((CheckBox) shown.getChildAt(1).findViewById(R.id.cb)).isChecked());
        click(activity.findViewById(R.id.ok_end_list));
        assertTrue(shownFragment(activity) instanceof SearchFragment);

        selectTab(activity, R.id.tab_all);
        // The five houses of up to 100 m² in the important cities
        ListView list = listWith(activity, 5);
        for (int i = 0; i < 5; i++) {
            assertEquals("House", ((DealItem) list.getAdapter().getItem(i)).estate_type);
        }
    }
}
