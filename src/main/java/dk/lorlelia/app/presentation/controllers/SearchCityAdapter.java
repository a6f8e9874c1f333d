/*
 * Feeds a city list to an autocomplete field: getView writes each city's name into a row, reusing
 * rows it has already made. The name filter keeps the cities whose names start with the typed
 * text, ignoring case. It always searches mCitiesCopy, the list given at construction.
 * publishResults then swaps mCities for the matches, and getView, getItem and getCount all read
 * mCities. convertResultToString makes a chosen city show in the field as its name.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.City;

import java.util.ArrayList;

/**
 * Class used by the autocompleted textview to show a list of cities in the search tab
 */
public class SearchCityAdapter extends ArrayAdapter<City> {

    private Context mContext;
    private int mLayoutResourceId;
    private ArrayList<City> mCities;
    private ArrayList<City> mCitiesCopy;

    public SearchCityAdapter(Context context, int resource, ArrayList<City> cities) {
        super(context, resource, cities);

        mCities = cities;
        mCitiesCopy = cities;
        mContext = context;
        mLayoutResourceId = resource;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View view = row;
        SearchResultHolder holder;

        if (row == null) {
            // The context passed to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            view = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new SearchResultHolder();
            holder.tvResult = view.findViewById(R.id.tv_result);

            // The holder rides on the row's tag, so a reused row skips findViewById.
            view.setTag(holder);
        } else {
            holder = (SearchResultHolder) view.getTag();
        }

        City city = mCities.get(position);
        holder.tvResult.setText(city.getName());

        return view;

    }

    @Override
    public City getItem(int position) {
        // Reads the current filtered list, not the list handed to the superclass, so positions
        // match what getView drew.
        return mCities.get(position);
    }

    static class SearchResultHolder {
        TextView tvResult;
    }

    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        ArrayList<City> suggestions = new ArrayList<City>();

        public String convertResultToString(Object resultValue) {
            return ((City) (resultValue)).getName();
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if(constraint != null) {
                // A new list each pass: the one published last is still shown, and read by the main thread
                suggestions = new ArrayList<City>();
                for (City city : mCitiesCopy) {
                    // Case-blind prefix test: typed "ko" keeps "Kolding" but not "Roskilde".
                    if(city.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(city);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with count 0, which publishResults treats
                // as no match.
                return new FilterResults();
            }
        }
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With no matches mCities keeps the previous list and the adapter is only marked
            // invalid.
            if (results.count == 0)
                notifyDataSetInvalidated();
            else {
                mCities = (ArrayList<City>) results.values;
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public int getCount() {
        return mCities.size();
    }

}
