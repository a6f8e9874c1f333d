/*
 * Drives MainActivity's search tab under Robolectric: each test launches the activity, opens the
 * search tab, works its region and postcode check boxes, the city autocomplete field and the
 * sliders, and then checks the fragment shown, the latest toast and the values held by the
 * ServiceBroker singleton. openSearch waits until the region and postcode rows are filled before
 * any test indexes into them. pickTheOneSuggestion reaches the autocomplete's private popup list
 * by reflection to click its single suggestion. Choices made on the search tab stay in
 * ServiceBroker across tab switches, so later steps in a test build on earlier ones.
 */
package dk.lorlelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import dk.lorlelia.app.model.City;
import dk.lorlelia.app.model.PersistencyManager;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.controllers.AllListFragment;
import dk.lorlelia.app.presentation.controllers.MainActivity;
import dk.lorlelia.app.presentation.controllers.SearchFragment;
import dk.lorlelia.app.presentation.views.MultiSlider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestBase {

    @Test
    public void aCheckedRegionDecidesTheAllListAndNoneCheckedAsksForTheImportantCities() {
        MainActivity activity = openSearch();
        ViewGroup regions = activity.findViewById(R.id.regions);
        ViewGroup postcodes = activity.findViewById(R.id.postcodes);
        // Rows are matched by label before they are clicked by index, so a reordered list fails
        // here and not later at the search.
        assertEquals("Region Nordjylland", box(regions, 3).getText().toString());
        assertEquals("Roskilde", box(postcodes, 0).getText().toString());

        // The click goes to the row view, not the CheckBox, and the next assert shows that it
        // still checks the box.
        click(regions.getChildAt(3));
        assertTrue(box(regions, 3).isChecked());
        click(activity.findViewById(R.id.search));
        // With a region checked, search moves from the search screen to the all list, and the hint
        // then names that region and the 0-100 m² size range.
        assertTrue(shownFragment(activity) instanceof AllListFragment);
        listWith(activity, 4);
        waitFor(() -> hint(activity).equals("All deals for Region Nordjylland, 0-100 m²"));

        selectTab(activity, R.id.tab_search);
        // Clicking the same row again unchecks it, so no region is checked when search2 is
        // pressed, and the count goes back to the 31 that StartTest sees on the all list.
        click(((ViewGroup) activity.findViewById(R.id.regions)).getChildAt(3));
        click(activity.findViewById(R.id.search2));
        listWith(activity, 31);
    }

    @Test
    public void aCompletedCityIsAddedCheckedAndUncheckingRemovesIt() throws Exception {
        MainActivity activity = openSearch();
        AutoCompleteTextView city = activity.findViewById(R.id.auto_tv_new_city);
        // "hors" must match exactly one city; picking it adds a sixth postcode row at the top,
        // already checked, and empties the field.
        pickTheOneSuggestion(city, "hors");
        ViewGroup postcodes = activity.findViewById(R.id.postcodes);
        assertEquals(6, postcodes.getChildCount());
        assertEquals("Horsens", box(postcodes, 0).getText().toString());
        assertTrue(box(postcodes, 0).isChecked());
        assertEquals("", city.getText().toString());

        // The keyboard's search action is used here instead of the search button; idle() is called
        // before the list count is checked.
        city.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Only the city is chosen: its two deals
        listWith(activity, 2);
        selectTab(activity, R.id.tab_search);
        ViewGroup shown = activity.findViewById(R.id.postcodes);
        // shown is looked up after the tab switch, and waiting for 6 rows shows that the added
        // city is still there after the trip to the list and back.
        waitFor(() -> shown.getChildCount() == 6);
        // Unchecking the added city removes its row (6 to 5) and also empties ServiceBroker's
        // user-added postcodes.
        click(shown.getChildAt(0));
        assertEquals(5, shown.getChildCount());
        assertTrue(ServiceBroker.getInstance().getUserAddedPostcodes().isEmpty());
    }

    @Test
    public void typingOnKeepsTheSuggestionsShownUntilTheNewOnesArrive() throws Exception {
        MainActivity activity = openSearch();
        AutoCompleteTextView city = activity.findViewById(R.id.auto_tv_new_city);
        city.setText("ho");
        // "ho" gives 3 suggestions, which is the count the final assert expects to remain.
        waitFor(() -> city.getAdapter().getCount() == 3);
        // On a device the filter finds the next suggestions on its own thread (Robolectric runs it in one go),
        // and the main thread shows the last ones until the new are handed to it
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(((Filterable) city.getAdapter()).getFilter(), "hol");
        assertEquals(3, city.getAdapter().getCount());
    }

    @Test
    public void aCityPickedBeforeTheImportantCitiesArriveStaysInTheField() throws Exception {
        // Cities stored before; the server fails now, so the important cities never arrive
        PersistencyManager.getInstance().setCities(new ArrayList<>(List.of(new City(8700, 2, "Horsens"))));
        useStandInUnder("/missing");
        // launch comes after both setups, so the activity starts with the stored city and with
        // server calls failing.
        MainActivity activity = launch();
        selectTab(activity, R.id.tab_search);
        AutoCompleteTextView city = activity.findViewById(R.id.auto_tv_new_city);
        pickTheOneSuggestion(city, "hors");
        // Picking a city here must neither leave the search screen nor clear the field, unlike the
        // second test, where the field is emptied after the pick.
        assertTrue(shownFragment(activity) instanceof SearchFragment);
        assertEquals("Horsens", city.getText().toString());
    }

    @Test
    public void withTheServerFailingTheSpinnerStopsAndATypedCityMatchesNone() {
        useStandInUnder("/missing");
        MainActivity activity = launch();
        View progress = activity.findViewById(R.id.progress);
        // The same wait is repeated after the tab switch, so any load that the search tab starts
        // must also end with the spinner hidden.
        waitFor(() -> !ServiceBroker.getInstance().isLoading() && progress.getVisibility() == View.GONE);
        selectTab(activity, R.id.tab_search);
        waitFor(() -> !ServiceBroker.getInstance().isLoading() && progress.getVisibility() == View.GONE);
        ((AutoCompleteTextView) activity.findViewById(R.id.auto_tv_new_city)).setText("Aarhus");
        click(activity.findViewById(R.id.search));
        assertEquals("No city matches that name", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(activity) instanceof SearchFragment);
    }

    @Test
    public void typedCitiesThatMatchNoneOrSeveralOrAreAddedAlreadyToast() {
        MainActivity activity = openSearch();
        AutoCompleteTextView city = activity.findViewById(R.id.auto_tv_new_city);
        city.setText("Xyz");
        click(activity.findViewById(R.id.search));
        assertEquals("No city matches that name", ShadowToast.getTextOfLatestToast());
        // "Hol" matches more than one city (the third test finds 3 for "ho"), so the user is told
        // to pick one and the screen stays.
        city.setText("Hol");
        click(activity.findViewById(R.id.search));
        assertEquals("Several cities match: pick one", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(activity) instanceof SearchFragment);

        // Roskilde is shown below the line: typing it checks it, typing it again finds it added
        city.setText("Roskilde");
        click(activity.findViewById(R.id.search));
        // Typing a city's full name and searching sets its postcode in the broker, just as
        // checking its row would.
        assertTrue(ServiceBroker.getInstance().isPostcodeSet(4000));
        selectTab(activity, R.id.tab_search);
        ((AutoCompleteTextView) activity.findViewById(R.id.auto_tv_new_city)).setText("Roskilde");
        // The field is fetched again after the tab switch, and a second entry of a city already
        // set is refused with a toast.
        click(activity.findViewById(R.id.search));
        assertEquals("That city is already added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidersStoreTheirValuesAndThePriceMaximumMeansNoLimit() {
        MainActivity activity = openSearch();
        ViewGroup priceSlider = activity.findViewById(R.id.slider_price);
        View seekBar = priceSlider.getChildAt(1);
        // Dragging from the middle to x = -100, left of the bar, pins the price slider at its
        // minimum: 0 stored and "0" shown.
        drag(seekBar, seekBar.getWidth() / 2f, -100);
        assertEquals(0, (int) ServiceBroker.getInstance().getPrice());
        assertEquals("0", ((TextView) priceSlider.getChildAt(0)).getText().toString());
        selectTab(activity, R.id.tab_all);
        // The only deal with neither a price nor a seat price
        listWith(activity, 1);

        selectTab(activity, R.id.tab_search);
        View seekBarAgain = ((ViewGroup) activity.findViewById(R.id.slider_price)).getChildAt(1);
        // Dragging past the right end sets the maximum; the broker stores 100 * 30000 while the
        // label reads "30.000+", so label and stored value use different scales.
        drag(seekBarAgain, seekBarAgain.getWidth() / 2f, seekBarAgain.getWidth() + 100);
        assertEquals(100 * 30000, (int) ServiceBroker.getInstance().getPrice());
        assertEquals("30.000+", ((TextView) ((ViewGroup) activity.findViewById(R.id.slider_price)).getChildAt(0)).getText().toString());

        MultiSlider sizeSlider = activity.findViewById(R.id.double_slider);
        // The drag starts at thumb 1's centre so that the upper thumb is moved, not the lower, and
        // it ends past the right edge to reach the top size.
        drag(sizeSlider, sizeSlider.getThumb(1).getThumb().getBounds().centerX(), sizeSlider.getWidth() + 100);
        assertEquals(10000000, (int) ServiceBroker.getInstance().getMaxSize());
        assertEquals("1.000+", text(activity.findViewById(R.id.double_slider_size), R.id.tv_size2));
        selectTab(activity, R.id.tab_all);
        // With both price and size at their top values, the all list is expected to hold 36 deals.
        listWith(activity, 36);
    }

    private static MainActivity openSearch() {
        MainActivity activity = launch();
        selectTab(activity, R.id.tab_search);
        // Rows arrive after the tab opens, so tests wait for 4 regions and 5 postcodes before
        // box() or getChildAt indexes into them.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.regions)).getChildCount() == 4
                && ((ViewGroup) activity.findViewById(R.id.postcodes)).getChildCount() == 5);
        return activity;
    }

    /** Types into the city field and picks the one city it suggests */
    private static void pickTheOneSuggestion(AutoCompleteTextView city, String typed) throws Exception {
        city.setText(typed);
        // The adapter is null until the field gets one, hence the null check; requiring exactly
        // one suggestion makes the click at position 0 unambiguous.
        waitFor(() -> city.getAdapter() != null && city.getAdapter().getCount() == 1);
        // Robolectric reports the window as gone, so the widget would not open its list by itself
        city.showDropDown();
        // mPopup is a private field of AutoCompleteTextView, so its ListPopupWindow and that
        // window's ListView are reached by reflection.
        Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        ListView suggestions = ((ListPopupWindow) popupField.get(city)).getListView();
        // The suggestion row is laid out after showDropDown, so the test waits for it;
        // performItemClick with position 0 then fires the widget's item-click listener as a tap
        // would.
        waitFor(() -> suggestions.getChildCount() == 1);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        idle();
    }

    /**
     * Each row holds a CheckBox with id cb, and index counts rows from the top.
     */
    private static CheckBox box(ViewGroup boxes, int index) {
        return boxes.getChildAt(index).findViewById(R.id.cb);
    }
}
