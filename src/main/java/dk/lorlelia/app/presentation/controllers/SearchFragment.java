/*
 * Builds the search tab. The price and size sliders, the region checkboxes and the postcode
 * checkboxes all write straight into the ServiceBroker singleton. The search buttons and the
 * keyboard's search action ask the tab listener to run the search once the typed city checks out.
 * onCreateView fetches all cities first and hands them to the autocomplete adapter. Only then does
 * it fetch the important cities and build the two checkbox grids, so importantCitiesWrapper is
 * null until both fetches succeed. Each checkbox row carries its City as a tag, and
 * updateCheckboxes re-reads the broker for every row, so the broker's state is what the grids
 * show.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.City;
import dk.lorlelia.app.model.EstateType;
import dk.lorlelia.app.model.ImportantCitiesWrapper;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.utils.TypefaceUtils;
import dk.lorlelia.app.presentation.views.CustomCheckBox;
import dk.lorlelia.app.presentation.views.CustomPriceDoubleSliderView;
import dk.lorlelia.app.presentation.views.CustomPriceSliderView;
import dk.lorlelia.app.presentation.views.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchFragment extends TabFragment {
    /**
     * A price slider value at or above price_max_value is saved as this factor times the value: a
     * top value v is stored as 100 × v.
     */
    private static final int FACTOR_PRICE = 100;
    /**
     * Each first-run flag lets its listener skip its first callback and write to the broker only
     * from the second call on. onCreateView resets the flags to true before setting each listener.
     */
    private Boolean firstPriceRun = true;
    private Boolean firstMinSizeRun = true;
    private Boolean firstMaxSizeRun = true;
    private CustomTextView tvEstateTypes;
    private CustomPriceSliderView sliderPrice;
    private CustomPriceDoubleSliderView sliderSize;
    private View root;
    private GridLayout regions;
    private GridLayout postcodes;
    private LayoutInflater mInflater;
    private HashMap<Integer,City> allCities = new HashMap<>();
    private ImportantCitiesWrapper importantCitiesWrapper;
    private AutoCompleteTextView autoTvNewCity;
    private SearchCityAdapter adapter;
    private ArrayList<Integer> lowerSectionCitiesIdList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        root = inflater.inflate(R.layout.search_fragment, container, false);
        tvEstateTypes = root.findViewById(R.id.tv_estate_types);
        sliderPrice = root.findViewById(R.id.slider_price);
        View viewPriceContainer = root.findViewById(R.id.slider_price_container);
        viewPriceContainer.setVisibility(View.VISIBLE);

        sliderSize = root.findViewById(R.id.double_slider_size);

        firstPriceRun = true;
        sliderPrice.setOnProgressChangedListener(new CustomPriceSliderView.OnProgressChangedListener(){
            @Override
            public void onProgressChanged(int progress)
            {
                if (!firstPriceRun) {
                    if (progress >= getResources().getInteger(R.integer.price_max_value)) {
                        progress = FACTOR_PRICE * progress;
                    }
                    ServiceBroker.getInstance().setPrice(progress);
                }
                // Cleared on every call, including the skipped first one.
                firstPriceRun = false;
            }
        });

        firstMaxSizeRun = true;
        sliderSize.setOnMaxValueChangedListener(new CustomPriceDoubleSliderView.OnMaxValueChangedListener() {
            @Override
            public void onMaxValueChanged(int value) {
                if (!firstMaxSizeRun) {
                    ServiceBroker.getInstance().setMaxSize(value);
                }
                firstMaxSizeRun = false;
            }
        });

        firstMinSizeRun = true;
        sliderSize.setOnMinValueChangedListener(new CustomPriceDoubleSliderView.OnMinValueChangedListener() {
            @Override
            public void onMinValueChanged(int value) {
                if (!firstMinSizeRun) {
                    ServiceBroker.getInstance().setMinSize(value);
                }
                firstMinSizeRun = false;
            }
        });

        // Both search buttons act the same: validate the typed city, then ask the listener to show
        // all results.
        root.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInputIsValid()) {
                    tabFragmentListener.clickedAll();
                }
            }
        });

        root.findViewById(R.id.search2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInputIsValid()) {
                    tabFragmentListener.clickedAll();
                }
            }
        });

        root.findViewById(R.id.tv_estate_types_title).setVisibility(View.GONE);
        root.findViewById(R.id.type_separator).setVisibility(View.GONE);
        root.findViewById(R.id.rl_select_estate_types).setVisibility(View.GONE);

        TextView tvSquareM = root.findViewById(R.id.tv_square_m);
        tvSquareM.setText(Html.fromHtml(getString(R.string.search_page_square_m_android)));

        int value = ServiceBroker.getInstance().getPrice();
        // Reading back undoes the scaling on save: a stored 100 × max is shown as max.
        if (value >= getResources().getInteger(R.integer.price_max_value)) {
            value = getResources().getInteger(R.integer.price_max_value);
        }
        sliderPrice.setProgress(value);
        sliderSize.setMaxThumbProgress(ServiceBroker.getInstance().getMaxSize());
        sliderSize.setMinThumbProgress(ServiceBroker.getInstance().getMinSize());

        autoTvNewCity = root.findViewById(R.id.auto_tv_new_city);
        autoTvNewCity.setTypeface(TypefaceUtils.getTypeface(TypefaceUtils.TYPEFORZABOOK, getActivity()));
        autoTvNewCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int index, long id)
            {
                // The item comes from the adapter's filtered list, so it is a City.
                final City selected = (City) av.getItemAtPosition(index);
                makeCitySelection(selected);
                hideKeyboard(getActivity());
            }
        });

        autoTvNewCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is handled and consumed. Other actions return false and
                // get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (userInputIsValid()) {
                        tabFragmentListener.clickedAll();
                    }
                    return true;
                }
                return false;
            }
        });


        // Important cities are fetched only after all cities arrive, because the lower section
        // maps its ids through allCities. Both failure callbacks do nothing, leaving the grids
        // empty and importantCitiesWrapper null.
        ServiceBroker.getInstance().fetchCities(new CallbackModel() {
            @Override
            public void success(Object obj) {
                // Do nothing if the fragment is no longer attached
                if (!isAdded()) {
                    return;
                }

                // The broker's result is cast unchecked to a map from id to City.
                allCities = (HashMap<Integer,City>) obj;
                // The adapter gets its own list copied from the map's values.
                adapter = new SearchCityAdapter(getActivity(), R.layout.row_search_result, new ArrayList<City>(allCities.values()));
                autoTvNewCity.setAdapter(adapter);

                ServiceBroker.getInstance().fetchImportantCities(new CallbackModel() {
                    @Override
                    public void success(Object obj) {
                        // Do nothing if the fragment is no longer attached
                        if (!isAdded()) {
                            return;
                        }

                        importantCitiesWrapper = (ImportantCitiesWrapper) obj;
                        updateRegionsAndCitiesInUI();
                    }

                    @Override
                    public void failure(String message) {
                    }
                });

            }

            @Override
            public void failure(String message) {
            }
        });

        return root;
    }

    private void updateRegionsAndCitiesInUI() {
        // Each section clears its grid first, so calling this again rebuilds both grids from the
        // broker's state.
        initLowerSelectionSection(root);
        initUpperSelectionSection(root);
    }

    private void initUpperSelectionSection(View root) {
        regions = root.findViewById(R.id.regions);
        regions.removeAllViews();
        for (final City city : importantCitiesWrapper.AboveLine) {
            // The row is inflated without a parent, so it takes its layout params from the
            // GridLayout when added.
            RelativeLayout cbContainer = (RelativeLayout) mInflater.inflate(R.layout.city_checkbox, null, false);

            final CustomCheckBox cb = cbContainer.findViewById(R.id.cb);
            cbContainer.setTag(city);
            cbContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's click flips the checkbox itself, then mirrors the new state into
                    // the broker.
                    cb.setChecked(!cb.isChecked());
                    if (cb.isChecked()) {
                        ServiceBroker.getInstance().setRegion(city.getId());
                    } else {
                        ServiceBroker.getInstance().removeRegion(city.getId());
                    }
                    updateCheckboxes();
                }
            });

            cb.setChecked(ServiceBroker.getInstance().isRegionSet(city.getId()));

            regions.addView(cbContainer);

            // Checkbox labels are set only in updateCheckboxes, so each new row needs this call to
            // show its city name.
            updateCheckboxes();
        }
    }

    // Postcode ids are mapped to City objects through allCities
    private void initLowerSelectionSection(View root) {
        postcodes = root.findViewById(R.id.postcodes);
        postcodes.removeAllViews();

        // User-added postcodes come first, then the below-line ids. Ids with no City in allCities
        // are skipped.
        for (Integer postcodeId : getDisplayedPostcodes()) {
            City city = allCities.get(postcodeId);
            if (city != null) {
                // false: rows built here come from existing state and write nothing to the broker.
                addCity(city, postcodes, false);
            }
        }

        updateCheckboxes();
    }

    private void addCity(final City city, final GridLayout postcodes, boolean userAdded) {

        final RelativeLayout cbContainer = (RelativeLayout) mInflater.inflate(R.layout.city_checkbox, null, false);
        final CustomCheckBox cb = cbContainer.findViewById(R.id.cb);

        // A city the user adds is both selected and recorded as user-added, so the next rebuild
        // lists it through getDisplayedPostcodes.
        if (userAdded) {
            ServiceBroker.getInstance().setPostcode(city.getId());
            ServiceBroker.getInstance().addUserPostcode(city.getId());
        }

        cbContainer.setTag(city);
        cbContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb.setChecked(!cb.isChecked());
                if (cb.isChecked()) {
                    ServiceBroker.getInstance().setPostcode(city.getId());
                } else {
                    ServiceBroker.getInstance().removePostcode(city.getId());

                    // If user added postcode, then remove it from the UI
                    if (ServiceBroker.getInstance().isUserAddedPostcode(city.getId())) {
                        ServiceBroker.getInstance().removeUserPostcode(city.getId());
                        postcodes.removeView(cbContainer);
                        postcodes.invalidate();
                    }
                }
            }
        });

        cb.setChecked(ServiceBroker.getInstance().isPostcodeSet(city.getId()));

        postcodes.addView(cbContainer);
    }

    private ArrayList<Integer> getDisplayedPostcodes() {
        ArrayList<Integer> allPostcodes = new ArrayList<Integer>();
        // The ids are the values of the broker's user-added map, so they come in that map's
        // iteration order.
        allPostcodes.addAll(new ArrayList<Integer>(ServiceBroker.getInstance().getUserAddedPostcodes().values()));
        allPostcodes.addAll(getIdListForLowerCities());

        return allPostcodes;
    }

    private ArrayList<Integer> getIdListForLowerCities() {
        // Built once per fragment instance from BelowLine and cached after that. It needs
        // importantCitiesWrapper to be set, and a null BelowLine gives an empty list.
        if (lowerSectionCitiesIdList == null) {
            lowerSectionCitiesIdList = new ArrayList<Integer>();
            if (importantCitiesWrapper.BelowLine != null) {
                for (City city : importantCitiesWrapper.BelowLine) {
                    lowerSectionCitiesIdList.add(city.getId());
                }
            }
        }

        return lowerSectionCitiesIdList;
    }

    private boolean postcodeAlreadyDisplayed(int id) {
        // Rebuilds the full displayed list on each call and scans it in order.
        for (Integer postcode : getDisplayedPostcodes()) {
            if (postcode.intValue() == id) {
                return true;
            }
        }

        return false;
    }

    private void updateCheckboxes() {
        // Grids are looked up from root each time. In onResume before the fetches finish, they are
        // simply empty and both loops do nothing.
        GridLayout regions = root.findViewById(R.id.regions);
        GridLayout postcodes = root.findViewById(R.id.postcodes);

        for (int i = 0; i < regions.getChildCount(); i++) {
            View view = regions.getChildAt(i);
            City city = (City) view.getTag();
            CustomCheckBox cb = view.findViewById(R.id.cb);
            cb.setChecked(ServiceBroker.getInstance().isRegionSet(city.getId()));
            cb.setText(city.getName());
        }

        for (int i = 0; i < postcodes.getChildCount(); i++) {
            View view = postcodes.getChildAt(i);
            City city = (City) view.getTag();
            CustomCheckBox cb = view.findViewById(R.id.cb);
            cb.setChecked(ServiceBroker.getInstance().isPostcodeSet(city.getId()));
            cb.setText(city.getName());
        }
    }

    private void updateEstateTypes() {
        ServiceBroker.getInstance().fetchEstateTypes(new CallbackModel() {
            @Override
            public void success(Object obj) {
                ArrayList<EstateType> allEstateTypes = (ArrayList<EstateType>) obj;
                final ArrayList<String> selectedEstateTypes = new ArrayList<String>();
                for (EstateType type: allEstateTypes) {
                    if (ServiceBroker.getInstance().isEstateTypeSet(type.id)) {
                        selectedEstateTypes.add(type.original_name);
                    }
                }

                // getString needs an attached fragment, so the placeholder is used only while
                // attached. Otherwise the selected original names are joined with commas, giving
                // an empty string when none are set.
                if (selectedEstateTypes.isEmpty() && isAdded()) {
                    tvEstateTypes.setText(getString(R.string.search_page_estate_type_placeholder));
                } else {
                    tvEstateTypes.setText(TextUtils.join(", ", selectedEstateTypes));
                }
            }

            @Override
            public void failure(final String message) {

            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateCheckboxes();

        tvEstateTypes.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public String getTitle(Activity activity) {
        return activity.getResources().getString(R.string.screen_search);
    }

    private boolean userInputIsValid() {
        // Valid input is an empty field or text that resolves to exactly one city. Zero or several
        // matches show a toast and block the search.
        if (autoTvNewCity.getText().toString().equals("")) {
            // Empty text is allowed
            return true;
        } else {
            ArrayList<City> citiesMatch = getCitiesThatMatchSearchText(autoTvNewCity.getText().toString());
            if (citiesMatch.isEmpty()) {
                Toast.makeText(getContext(), R.string.search_no_cities_match_criteria, Toast.LENGTH_SHORT).show();
                return false;
            } else if (citiesMatch.size() > 1) {
                Toast.makeText(getContext(), R.string.search_select_a_city, Toast.LENGTH_SHORT).show();
                return false;
            } else if (citiesMatch.size() == 1) {
                // The single match is selected before the search goes ahead. The result is still
                // true if makeCitySelection returns early because the important cities have not
                // arrived.
                makeCitySelection(citiesMatch.get(0));
            }
        }
        return true;
    }

    private ArrayList<City> getCitiesThatMatchSearchText(String searchText) {
        // This local list shadows the allCities field, copying its values.
        ArrayList<City> allCities = new ArrayList<City>(this.allCities.values());
        ArrayList<City> citiesThatMatchUserInput = new ArrayList<City>();
        ArrayList<City> citiesNamedAsUserInput = new ArrayList<City>();

        for (City city : allCities) {
            if (city.getName().toLowerCase().startsWith(searchText.toLowerCase())) {
                citiesThatMatchUserInput.add(city);
            }
            // With cities "Ry" and "Rye", typing "Ry" matches both as prefixes but only "Ry" by
            // whole name, so only "Ry" is returned. Typing "R" returns both.
            if (city.getName().equalsIgnoreCase(searchText)) {
                citiesNamedAsUserInput.add(city);
            }
        }

        // A whole name means that city, even where it begins the names of others
        return citiesNamedAsUserInput.isEmpty() ? citiesThatMatchUserInput : citiesNamedAsUserInput;
    }

    // This method adds a new selected city to the UI and saves it as a selection
    public void makeCitySelection(City selected) {
        // Until the important cities have come, there are no sections to add the city to: it stays in the field
        if (importantCitiesWrapper == null) {
            return;
        }
        // There are three cases: shown but unchecked is checked; shown and checked gives a toast;
        // not shown is added as a user postcode.
        if (postcodeAlreadyDisplayed(selected.getId())) {
            if (!ServiceBroker.getInstance().isPostcodeSet(selected.getId())) {
                ServiceBroker.getInstance().setPostcode(selected.getId());
                // Clearing the field after a successful pick readies it for the next city.
                autoTvNewCity.setText(null);
                hideKeyboard(getActivity());
                updateCheckboxes();
            } else {
                Toast.makeText(getContext(), R.string.search_city_already_added, Toast.LENGTH_SHORT).show();
            }
        } else {
            autoTvNewCity.setText(null);

            // If user adds postcode, then add new City object to UI
            addCity(selected, postcodes, true);

            // The rebuild clears the row addCity just added. The city still appears because it is
            // now in the broker's user-added list.
            updateRegionsAndCitiesInUI();
            updateCheckboxes();
        }
    }
}
