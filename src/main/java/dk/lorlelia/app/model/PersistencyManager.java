package dk.lorlelia.app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.lorlelia.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uses SharedPreferences to store settings and objects
 */
public class PersistencyManager {
    // Scale factor for sizes. It is currently 1*1000
    public static final double SIZE_FACTOR = 1.0 * 1000;

    /**
     * Each setting lives in its own preferences file, named by the same string as its key.
     * Renaming a constant therefore orphans the stored value.
     */
    private static final String PRICE = "PRICE_V1";
    private static final String MIN_SIZE = "MIN_SIZE_V1";
    private static final String MAX_SIZE = "MAX_SIZE_V1";
    private static final String REGIONS = "REGIONS_V1";
    private static final String ESTATE_TYPES = "ESTATE_TYPES_V1";
    private static final String CITIES = "CITIES_V1";
    private static final String IMPORTANT_CITIES = "IMPORTANT_CITIES_V1";
    private static final String READ_ITEM_IDS = "READ_ITEM_IDS_V1";
    private static final String DELETED_ITEM_IDS = "DELETED_ITEM_IDS_V1";

    private static final String POSTCODELISTS = "POSTCODELISTS_V1";
    private static final String USER_ADDED_POSTCODELISTS = "USER_ADDED_POSTCODELISTS_V1";
    private static final String BADGE_COUNT = "COUNT_V1";
    private static final String NOTIFICATION_TIMESTAMP = "NOTIFICATION_TIMESTAMP_V1";

    private static final String NOTIFICATION_SETTING = "NOTIFICATION_SETTING_V1";


    private static PersistencyManager INSTANCE;
    private ArrayList<DealItem> dealList;
    private Context context;
    private SharedPreferences.Editor editorItemIds;
    private SharedPreferences sharedPrefItemIds;
    private Gson gson = new Gson();

    public static PersistencyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Every call replaces the instance, and getInstance returns null before the first call. The
     * read-ids file and its editor are opened once here and reused afterwards.
     */
    public static void initInstance(Context c) {
        INSTANCE = new PersistencyManager();
        INSTANCE.context = c;
        INSTANCE.sharedPrefItemIds = c.getSharedPreferences(READ_ITEM_IDS, Context.MODE_PRIVATE);
        INSTANCE.editorItemIds = INSTANCE.sharedPrefItemIds.edit();
    }

    /**
     * putInt unboxes the argument, so a null price throws NullPointerException. The same applies
     * to the size setters.
     */
    public synchronized void setPrice(Integer price) {
        SharedPreferences sharedPref = context.getSharedPreferences(PRICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PRICE, price);
        editor.commit();
    }

    public synchronized Integer getPrice() {
        SharedPreferences sharedPref = context.getSharedPreferences(PRICE, Context.MODE_PRIVATE);
        // Until a price is saved, the default comes from the price_default_value resource.
        return sharedPref.getInt(PRICE, context.getResources().getInteger(R.integer.price_default_value));
    }

    public synchronized void setMinSize(Integer size) {
        SharedPreferences sharedPref = context.getSharedPreferences(MIN_SIZE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(MIN_SIZE, size);
        editor.commit();
    }

    public synchronized Integer getMinSize() {
        SharedPreferences sharedPref = context.getSharedPreferences(MIN_SIZE, Context.MODE_PRIVATE);
        // Sizes are stored scaled by SIZE_FACTOR. The default minimum is 0 × 1000 = 0.
        return sharedPref.getInt(MIN_SIZE, (int) (SIZE_FACTOR * 0));
    }

    public synchronized void setMaxSize(Integer size) {
        SharedPreferences sharedPref = context.getSharedPreferences(MAX_SIZE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(MAX_SIZE, size);
        editor.commit();
    }

    public synchronized Integer getMaxSize() {
        SharedPreferences sharedPref = context.getSharedPreferences(MAX_SIZE, Context.MODE_PRIVATE);
        // The default maximum is 100 × 1000 = 100000.
        return sharedPref.getInt(MAX_SIZE, (int) (SIZE_FACTOR * 100));
    }


    /**
     * Only the map's values are stored, as a JSON list, and the keys are lost. getRegions rebuilds
     * the map with each value as its own key, so {5=12} reads back as {12=12}.
     */
    public synchronized void setRegions(HashMap<Integer, Integer> list) {
        ArrayList<Integer> copyList = new ArrayList<Integer>(list.values());
        SharedPreferences sharedPref = context.getSharedPreferences(REGIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REGIONS, gson.toJson(copyList));
        editor.commit();
    }

    /**
     * Returns null when nothing was ever stored. A stored empty list returns an empty map instead.
     * Duplicate values collapse into one entry.
     */
    public synchronized HashMap<Integer, Integer> getRegions() {
        SharedPreferences sharedPref = context.getSharedPreferences(REGIONS, Context.MODE_PRIVATE);
        String json = sharedPref.getString(REGIONS, null);
        HashMap<Integer, Integer> output = null;

        if (null != json) {
            output = new HashMap<Integer, Integer>();
            ArrayList<Integer> input = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (null != input) {
                for (int ii = 0; ii < input.size(); ii++) {
                    output.put(input.get(ii), input.get(ii));
                }
            }
        }

        return output;
    }

    /**
     * Uses the same values-only scheme as setRegions, so keys are not preserved.
     */
    public void setEstateTypes(HashMap<Integer, Integer> list) {
        ArrayList<Integer> copyList = new ArrayList<Integer>(list.values());
        SharedPreferences sharedPref = context.getSharedPreferences(ESTATE_TYPES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(ESTATE_TYPES, gson.toJson(copyList));
        editor.commit();
    }

    public HashMap<Integer, Integer> getEstateTypes() {
        SharedPreferences sharedPref = context.getSharedPreferences(ESTATE_TYPES, Context.MODE_PRIVATE);
        String json = sharedPref.getString(ESTATE_TYPES, null);
        HashMap<Integer, Integer> output = null;
        if (null != json) {
            output = new HashMap<Integer, Integer>();
            ArrayList<Integer> input = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (null != input) {
                for (int ii = 0; ii < input.size(); ii++) {
                    output.put(input.get(ii), input.get(ii));
                }
            }
        }

        return output;
    }

    /**
     * Uses the same values-only scheme as setRegions.
     */
    public void setPostcodes(HashMap<Integer, Integer> postcodes) {
        ArrayList<Integer> copyList = new ArrayList<Integer>(postcodes.values());
        SharedPreferences sharedPref = context.getSharedPreferences(POSTCODELISTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(POSTCODELISTS, gson.toJson(copyList));
        editor.commit();
    }

    public HashMap<Integer, Integer> getPostcodes() {
        SharedPreferences sharedPref = context.getSharedPreferences(POSTCODELISTS, Context.MODE_PRIVATE);
        String json = sharedPref.getString(POSTCODELISTS, null);
        HashMap<Integer, Integer> output = null;
        if (null != json) {
            output = new HashMap<Integer, Integer>();
            ArrayList<Integer> input = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (null != input) {
                for (int ii = 0; ii < input.size(); ii++) {
                    output.put(input.get(ii), input.get(ii));
                }
            }
        }

        return output;
    }

    /**
     * Uses the same values-only scheme as setRegions. Only this list, not setPostcodes, counts
     * toward hasSettingsBeenSet.
     */
    public void setUserAddedPostcodes(HashMap<Integer, Integer> postcodes) {
        ArrayList<Integer> copyList = new ArrayList<Integer>(postcodes.values());
        SharedPreferences sharedPref = context.getSharedPreferences(USER_ADDED_POSTCODELISTS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(USER_ADDED_POSTCODELISTS, gson.toJson(copyList));
        editor.commit();
    }

    public HashMap<Integer, Integer> getUserAddedPostcodes() {
        SharedPreferences sharedPref = context.getSharedPreferences(USER_ADDED_POSTCODELISTS, Context.MODE_PRIVATE);
        String json = sharedPref.getString(USER_ADDED_POSTCODELISTS, null);
        HashMap<Integer, Integer> output = null;
        if (null != json) {
            output = new HashMap<Integer, Integer>();
            ArrayList<Integer> input = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {
            }.getType());
            if (null != input) {
                for (Integer ii : input) {
                    output.put(ii, ii);
                }
            }
        }

        return output;
    }

    public void setCities(ArrayList<City> cities) {
        SharedPreferences sharedPref = context.getSharedPreferences(CITIES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CITIES, gson.toJson(cities));
        editor.commit();
    }

    /**
     * Cities are keyed by City.getId, so a city without a positive zip code is keyed by its region
     * id. When two cities share an id, only the last one is kept.
     */
    public HashMap<Integer, City> getCities() {
        SharedPreferences sharedPref = context.getSharedPreferences(CITIES, Context.MODE_PRIVATE);
        String json = sharedPref.getString(CITIES, null);
        HashMap<Integer, City> output = null;
        if (null != json) {
            output = new HashMap<Integer, City>();
            // Gson rebuilds City by its field names (ZipCode, RegionId, Name), so renaming those
            // fields breaks data that is already stored.
            ArrayList<City> input = gson.fromJson(json, new TypeToken<ArrayList<City>>() {
            }.getType());
            if (null != input) {
                for (City ii : input) {
                    output.put(ii.getId(), ii);
                }
            }
        }

        return output;
    }

    /**
     * Returns null until setImportantCities has stored something.
     */
    public ImportantCitiesWrapper getImportantCities() {
        SharedPreferences sharedPref = context.getSharedPreferences(IMPORTANT_CITIES, Context.MODE_PRIVATE);
        String json = sharedPref.getString(IMPORTANT_CITIES, null);
        ImportantCitiesWrapper output = null;
        if (null != json) {
            output = gson.fromJson(json, new TypeToken<ImportantCitiesWrapper>() {
            }.getType());
        }

        return output;
    }

    public void setImportantCities(ImportantCitiesWrapper cities) {
        SharedPreferences sharedPref = context.getSharedPreferences(IMPORTANT_CITIES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(IMPORTANT_CITIES, gson.toJson(cities));
        editor.commit();
    }


    /**
     * Returns the stored newest count, which is shared across activities
     *
     * @return
     */
    public int getNewestCount() {
        SharedPreferences sharedPref = context.getSharedPreferences(BADGE_COUNT, Context.MODE_PRIVATE);
        // Defaults to 0 when no count has been stored.
        return sharedPref.getInt(BADGE_COUNT, 0);
    }

    /**
     * Set how much there is available. It is independent from what is read on the client
     *
     * @param count
     */
    public void setNewestCount(int count) {
        SharedPreferences sharedPref = context.getSharedPreferences(BADGE_COUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(BADGE_COUNT, count);
        editor.commit();
    }

    public long getNewestNotificationTimestamp() {
        SharedPreferences sharedPref = context.getSharedPreferences(NOTIFICATION_TIMESTAMP, Context.MODE_PRIVATE);
        // Returns 0 when no timestamp has been stored.
        return sharedPref.getLong(NOTIFICATION_TIMESTAMP, 0);
    }

    /**
     * Store the timestamp of the newest notification
     *
     * @param timestamp
     */
    public void setNewestNotificationTimestamp(long timestamp) {
        SharedPreferences sharedPref = context.getSharedPreferences(NOTIFICATION_TIMESTAMP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(NOTIFICATION_TIMESTAMP, timestamp);
        editor.commit();
    }

    /**
     * Mark a deal as read, storing the time it was first read
     *
     * @param itemId
     */
    public synchronized void markDealRead(int itemId) {
        // Only the first read time is kept, and later calls do not move it.
        // isReadYoungerThanOneDay therefore measures from the first read.
        if (!isRead(itemId)) {
            // The key is the deal id as a string, and the value is the read time in epoch millis.
            // isRead treats -1 as "not read".
            editorItemIds.putLong(Integer.toString(itemId), System.currentTimeMillis());
            editorItemIds.commit();
        }
    }

    public synchronized void markDealDeleted(int itemId) {
        SharedPreferences sharedPref = context.getSharedPreferences(DELETED_ITEM_IDS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Deletion is recorded as a true flag under the id. This class never clears it.
        editor.putBoolean(Integer.toString(itemId), true);
        editor.commit();
    }

    public boolean isDeleted(DealItem deal) {
        SharedPreferences sharedPref = context.getSharedPreferences(DELETED_ITEM_IDS, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(Integer.toString(deal.id), false);
    }

    public boolean isRead(DealItem deal) {
        return isRead(deal.id);
    }

    public boolean isRead(int dealId) {
        // -1 is the default for a missing key and means the deal is unread.
        return -1 != sharedPrefItemIds.getLong(Integer.toString(dealId), -1);
    }

    public boolean isReadYoungerThanOneDay(DealItem deal) {
        long stamp = sharedPrefItemIds.getLong(Integer.toString(deal.id), -1);
        if (stamp == -1) {
            return false;
        } else {
            // True when the first read was within the last 24 h. For example, a read 23 h ago
            // gives true and one 25 h ago gives false.
            return stamp > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        }
    }


    /**
     * True once any filter has been saved. Estate types and postcodes from setPostcodes do not
     * count.
     */
    public boolean hasSettingsBeenSet() {
        if (isSetInteger(PRICE)) {
            return true;
        }
        if (isSetInteger(MIN_SIZE)) {
            return true;
        }
        if (isSetInteger(MAX_SIZE)) {
            return true;
        }
        if (isSetString(USER_ADDED_POSTCODELISTS)) {
            return true;
        }
        if (isSetString(REGIONS)) {
            return true;
        }

        return false;
    }

    /**
     * Only tests whether a string exists. A stored empty list "[]" still counts as set.
     */
    private boolean isSetString(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(key, Context.MODE_PRIVATE);

        String label = sharedPref.getString(key, null);
        if (null == label) {
            Log.d(PersistencyManager.class.toString(), key + ":false");
            return false;
        } else {
            Log.d(PersistencyManager.class.toString(), key + ":true");
            return true;
        }
    }

    private boolean isSetInteger(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Integer.MIN_VALUE stands for "absent", so a stored MIN_VALUE reads as unset.
        int label = sharedPref.getInt(key, Integer.MIN_VALUE);
        if (Integer.MIN_VALUE == label) {
            Log.d(PersistencyManager.class.toString(), key + ":false");
            return false;
        } else {
            Log.d(PersistencyManager.class.toString(), key + ":true");
            return true;
        }
    }

    /**
     * @param defaultValue use this value as default, for example, TIME_INTERVAL
     */
    public int getNotificationSetting(int defaultValue) {
        // The caller supplies the default, so this class fixes no default interval.
        SharedPreferences sharedPref = context.getSharedPreferences(NOTIFICATION_SETTING, Context.MODE_PRIVATE);

        return sharedPref.getInt(NOTIFICATION_SETTING, defaultValue);
    }

    public void setNotificationSetting(int interval) {
        SharedPreferences sharedPref = context.getSharedPreferences(NOTIFICATION_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NOTIFICATION_SETTING, interval);
        editor.commit();
    }
}
