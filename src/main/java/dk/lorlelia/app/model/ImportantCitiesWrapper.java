package dk.lorlelia.app.model;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Data from server, for the important cities: regions above the line, postcode cities below it
 */
public class ImportantCitiesWrapper {
    public ArrayList<City> AboveLine;
    public ArrayList<City> BelowLine;

    @Override
    public boolean equals(Object o) {
        return o instanceof ImportantCitiesWrapper && new Gson().toJson(this).equals(new Gson().toJson(o));
    }

    @Override
    public int hashCode() {
        return new Gson().toJson(this).hashCode();
    }
}
