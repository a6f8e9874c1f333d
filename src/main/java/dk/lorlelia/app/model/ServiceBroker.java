/*
 * Keeps the app's rental deal list and search settings in one shared instance, sitting between a
 * network layer (NetworkBroker) and a persistence layer (PersistencyManager). Every ads fetch
 * first goes through fetchImportantCities, so that when no region or postcode is chosen the
 * important cities supply the default filter. Fetched pages are merged into currentDealListAll,
 * then filterAndSortLists removes duplicates, sorts newest first, derives the list of deals not
 * deleted and stores a capped unread count. Listeners hear of changes through the three fire
 * methods, which all deliver on the main looper. Changing a filter persists it, empties the list
 * and refetches, with a 200 ms debounce for price and size changes.
 */
package dk.lorlelia.app.model;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.lorlelia.app.BuildConfig;
import dk.lorlelia.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceBroker {

    /**
     * Separator placed between place names, and before the size range, in the search summary built
     * by fetchSearchCriteria.
     */
    static final String SEP = ", ";
    /**
     * Notification setting values stored through setNotificationSetting; getNotificationSetting
     * passes MORNING_AND_EVENING to the persistence layer when reading.
     */
    public static final int MORNING_AND_EVENING = 1;
    public static final int DURING_DAYTIME = 2;
    public static final int ALL_DAY = 3;
    public static final int NEVER = 0;

    /**
     * Stored sizes are divided by this before they are sent or shown, so a stored 45500 becomes 45
     * after the int cast.
     */
    public static final double SIZE_FACTOR = 1000D;
    /**
     * In the summary, a maximum above this many square metres is shown as "1000+" instead of its
     * real value.
     */
    public static final int MAX_SQ_M = 1000;


    private Object notificationSetting;
    private Runnable priceRunner;
    private int ONE_DAY = 24*60*60;
    private int ONE_WEEK = 7*24*60*60;

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ServiceBroker INSTANCE;

    /**
     * Walked on the main thread by each fire method to deliver updates.
     */
    private ArrayList<ModelListener> listeners = new ArrayList<>();
    /**
     * Posts to the main looper, so listener callbacks and the debounced fetch both run on the UI
     * thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private Comparator<DealItem> comparator = new Comparator<DealItem>() {
        @Override
        public int compare(DealItem item, DealItem item2) {
            if(item2.getDate().after(item.getDate())){
                return 1;
            }
            if(item2.getDate().before(item.getDate())){
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * These maps use the same id as key and value, so they act as sets of selected ids; loaded
     * from persistence in the constructor and possibly null until the first set call.
     */
    private HashMap<Integer,Integer> postcodes = null;
    private HashMap<Integer,Integer> regions = null;
    private HashMap<Integer,Integer> estateTypes = null;
    private HashMap<Integer,Integer> userAddedPostcodes = null;
    private HashMap<Integer,City> citiesMap = null;
    private ImportantCitiesWrapper importantCitiesWrapper = null;
    /**
     * Every fetched deal, including deleted ones, deduplicated and sorted by filterAndSortLists;
     * currentDealListNew holds only the deals that are not deleted.
     */
    private ArrayList<DealItem> currentDealListAll = new ArrayList<>();
    private ArrayList<DealItem> currentDealListNew = new ArrayList<>();
    /**
     * Raised by startLoading and lowered by stopLoading; isLoading reports whether it is nonzero.
     */
    private int loadingCount = 0;
    /**
     * -1 means no batch has been loaded yet; otherwise it is the date in milliseconds of the
     * oldest deal held, and the next page asks for deals before it.
     */
    private long earliestTimestamp = -1;
    private boolean fetching = false;
    /**
     * The debounced fetch currently waiting on uiHandler, or null when none is waiting.
     */
    private Runnable scheduledFetch = null;
    /**
     * Set to true when a page comes back empty; cleared again by refresh and by every filter
     * change.
     */
    public boolean noMoreItems = false;
    /**
     * Background looper on which fireCountUpdate and fireLoadingUpdate read the stored count
     * before hopping back to the main thread.
     */
    private HandlerThread thread;
    private Handler updateHandler;


    public ServiceBroker() {
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that has not been started.
        thread = new HandlerThread("UpdateHandler");
        thread.start();
        updateHandler = new Handler(thread.getLooper());
        postcodes = PersistencyManager.getInstance().getPostcodes();
        regions = PersistencyManager.getInstance().getRegions();
        userAddedPostcodes = PersistencyManager.getInstance().getUserAddedPostcodes();
        citiesMap = PersistencyManager.getInstance().getCities();
        estateTypes = PersistencyManager.getInstance().getEstateTypes();
        importantCitiesWrapper = PersistencyManager.getInstance().getImportantCities();
        // A timestamp of 0 means no notification time has been stored yet; seeding it with the
        // current time makes the first notification diff count only deals dated after the first
        // construction.
        if (PersistencyManager.getInstance().getNewestNotificationTimestamp() == 0) {
            PersistencyManager.getInstance().setNewestNotificationTimestamp(getCurrentTime());
        }
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static ServiceBroker getInstance() {
         //todo make this a work queue with its own thread?
        if(INSTANCE == null){
            INSTANCE = new ServiceBroker();
        }
        return INSTANCE;
    }

    /**
     * Besides adding the listener, this pushes the current count to all listeners, so the new one
     * shows a number right away.
     */
    public void registerListener(ModelListener listener) {
        listeners.add(listener);
        fireCountUpdate();
    }

    public void deregisterListener(ModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the stored count on the background handler, then delivers that value to every listener
     * on the main thread.
     */
    public void fireCountUpdate() {
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                final int newCount = getNewCount();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for(ModelListener listener:listeners){
                            listener.updateCounter(newCount);
                        }
                    }
                });
            }
        });
    }


    /**
     * Listeners are only told that the loading state changed; no value is passed, so they must ask
     * isLoading themselves.
     */
    public void fireLoadingUpdate() {
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                getNewCount();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for(ModelListener listener:listeners){
                            listener.loadingUpdate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts straight to the main thread, since no value has to be read first.
     */
    public void fireListUpdate(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(ModelListener listener:listeners){
                    listener.updateList();
                }
            }
        });
    }

    /**
     * Returns the count last stored either by filterAndSortLists or by fetchNewestCount.
     */
    public int getNewCount() {
        return PersistencyManager.getInstance().getNewestCount();
    }

    private long getCurrentTime() {
        return new Date().getTime();
    }

    /**
     * Fetches the newest page without merging it into the held lists, counts the deals that are
     * neither read nor deleted, and stores that count. For example, 100 deals with 30 read and 5
     * others deleted store 65. When the result is null, the callback is not called.
     */
    public void fetchNewestCount(final CallbackModel callback){
        long timestamp = getCurrentTime();
        fetchItems(timestamp, new CallbackModel() {
            @Override
            public void success(Object o) {
                if(o != null) {
                    ArrayList<DealItem> list = (ArrayList<DealItem> )o;
                    int newCount = 0;
                    for(int x = 0; x < list.size(); x++) {
                        if(PersistencyManager.getInstance().isRead(list.get(x)) || PersistencyManager.getInstance().isDeleted(list.get(x))){
                            continue;
                        }
                        newCount++;
                    }
                    PersistencyManager.getInstance().setNewestCount(newCount);
                    fireCountUpdate();
                    if(callback != null) {
                        callback.success(list);
                    }
                }
            }

            @Override
            public void failure(String error) {
                if(callback != null) {
                    callback.failure(error);
                }
            }
        });
    }


    /**
     * Pages backwards through time: the first call starts from now, and each later call asks from
     * one millisecond before the oldest deal held, so a held oldest date of 1000 sends 999.
     */
    public void fetchEarlierBatchItems(final CallbackModel callback) {
        if(earliestTimestamp == -1){
            earliestTimestamp = getCurrentTime();
        }
        fetchItems(earliestTimestamp-1, new CallbackModel() {
            @Override
            public void success(Object list) {
                ArrayList<DealItem> deals = (ArrayList<DealItem>)list;
                if(deals.size() == 0){
                    noMoreItems = true;
                }
                // Appends the page and lowers earliestTimestamp to the oldest date seen, which is
                // the starting point for the next page.
                for(int x = 0;x < deals.size();x++) {
                    DealItem deal = deals.get(x);
                    currentDealListAll.add(deal);
                    long myTimestamp = deal.getDate().getTime();
                    if(myTimestamp < earliestTimestamp){
                        earliestTimestamp = myTimestamp;
                    }
                }
                // Recomputes the lists and the count before listeners are told. The notification
                // timestamp is then moved to now, so the next notification diff counts only deals
                // dated after this load.
                filterAndSortLists();
                fireCountUpdate();
                fireListUpdate();
                updateNotificationTimestamp();
                if(callback != null){
                    callback.success(currentDealListAll);
                }
            }

            @Override
            public void failure(String error) {
                if(callback != null){
                    // The error text is not passed on; the caller always receives null.
                    callback.failure(null);
                }
            }
        });
    }

    /**
     * The callback can be called twice: first with the stored map, and again only if the server's
     * list differs from it.
     */
    public void fetchCities(final CallbackModel callback) {
        // Balanced by exactly one stopLoading in each of the four network outcomes below.
        startLoading();
        //load old city list to have something for first time
        citiesMap = PersistencyManager.getInstance().getCities();
        if(citiesMap != null && callback != null){
            callback.success(citiesMap);
        }
        final Map<String,Object> map = new HashMap<>();
        map.put("country_code", 2);
        NetworkBroker.getInstance().sendGet(NetworkBroker.GETCITIES, map, new CallbackNetwork(){
            @Override
            public void success(Object response) {
                ArrayList<City> cities = null;
                if(response != null){
                    Gson gson = new Gson();
                    cities = gson.fromJson((String)response, new TypeToken<ArrayList<City>>(){}.getType());
                }
                // A null response or a failed parse leaves cities null, so nothing is stored and
                // the callback is not called a second time.
                if(cities != null) {
                    // Only a changed list is persisted. The map is then reloaded from persistence,
                    // so citiesMap always comes from what was stored.
                    if (citiesHaveChanged(cities)) {
                        PersistencyManager.getInstance().setCities(cities);
                        citiesMap = PersistencyManager.getInstance().getCities();
                        if(callback != null){
                            callback.success(citiesMap);
                        }
                    }
                }
                stopLoading();
            }

            @Override
            public void failure(int errorCode, String error) {
                if(callback != null){
                    callback.failure(null);
                }
                stopLoading();
            }

            @Override
            public void networkFailure() {
                Log.e(ServiceBroker.class.getName(), "networkFailure");
                stopLoading();
            }

            @Override
            public void serverFailure() {
                Log.e(ServiceBroker.class.getName(), "serverFailure");
                stopLoading();
            }
        });
    }

    /**
     * A change is detected by a different count or by any id missing from the current map. For
     * example, stored {1,2,3} against server {1,2,4} is a change, while the same ids with new
     * names are not.
     */
    private boolean citiesHaveChanged(ArrayList<City> cities) {
        if(citiesMap == null || cities.size() != citiesMap.size()){
            return true;
        } else {
            for(City city:cities){
                if(citiesMap.get(city.getId()) == null){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Like fetchCities, this can answer twice: first with the stored wrapper, and again only when
     * the server's data differs. Unlike fetchCities, network and server failures are also reported
     * to the callback.
     */
    public void fetchImportantCities(final CallbackModel callback) {
        startLoading();
        //load old city list to have something for first time
        if(importantCitiesWrapper != null && callback != null){
            callback.success(importantCitiesWrapper);
        }
        final Map<String,Object> map = new HashMap<>();
        map.put("country_code", 2);
        NetworkBroker.getInstance().sendGet(NetworkBroker.GETIMPORTANTCITIES, map, new CallbackNetwork(){
            @Override
            public void success(Object response) {
                ImportantCitiesWrapper cities = null;
                if(response != null){
                    Gson gson = new Gson();
                    cities = gson.fromJson((String)response, new TypeToken<ImportantCitiesWrapper>(){}.getType());
                }
                if(importantCitiesHaveChanged(cities)) {
                        PersistencyManager.getInstance().setImportantCities(cities);
                        importantCitiesWrapper = PersistencyManager.getInstance().getImportantCities();
                        if(callback != null){
                            callback.success(importantCitiesWrapper);
                        }
                }
                stopLoading();
            }

            @Override
            public void failure(int errorCode, String error) {
                if(callback != null){
                    callback.failure(null);
                }
                stopLoading();
            }

            @Override
            public void networkFailure() {
                Log.e(ServiceBroker.class.getName(), "networkFailure");
                if(callback != null){
                    callback.failure(null);
                }
                stopLoading();
            }

            @Override
            public void serverFailure() {
                Log.e(ServiceBroker.class.getName(), "serverFailure");
                if(callback != null){
                    callback.failure(null);
                }
                stopLoading();
            }
        });
    }

    /**
     * Returns true whenever nothing is stored, even if data is null. When something is stored, a
     * null data value counts as unchanged, and otherwise the wrapper's equals decides.
     */
    private boolean importantCitiesHaveChanged(ImportantCitiesWrapper data) {
        if(importantCitiesWrapper == null){
            return true;
        } else {
            if(data == null){
                return false;
            }
            if(importantCitiesWrapper.equals(data)){
                return false;
            }
            return true;
        }
    }


    /**
     * Keeps only the first occurrence of each id and refreshes each kept deal's isRead flag from
     * persistence. Deleted deals stay in the full list but are left out of the new list. For
     * example, [A(1), B(2), A(1)] with B deleted and A unread gives all=[A,B], new=[A] and a count
     * of 1.
     */
    private void filterAndSortLists() {
        ArrayList<DealItem> allWithoutDuplicates = new ArrayList<>();
        ArrayList<DealItem> newWithoutDuplicates = new ArrayList<>();
        HashMap<Integer,Integer> existingItems = new HashMap<>();
        int newCount = 0;
        for(int x = 0;  x < currentDealListAll.size(); x++) {
            DealItem deal = currentDealListAll.get(x);
            if(!existingItems.containsKey(deal.id)){
                allWithoutDuplicates.add(deal);
                existingItems.put(deal.id, deal.id);
                if(!PersistencyManager.getInstance().isDeleted(deal)) {
                    deal.isRead = PersistencyManager.getInstance().isRead(deal);
                    newWithoutDuplicates.add(deal);
                    if(!deal.isRead) {
                        newCount++;
                    }
                }
            }
        }
        // The fields are assigned before sorting, but the sorts work in place on these same lists,
        // so the fields still end up sorted newest first.
        currentDealListAll = allWithoutDuplicates;
        currentDealListNew = newWithoutDuplicates;
        Collections.sort(allWithoutDuplicates, new Comparator<DealItem>() {
            @Override
            public int compare(DealItem item, DealItem item2) {
                if(item.getDate().before(item2.getDate())){
                    return 1;
                }
                if(item.getDate().after(item2.getDate())){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        Collections.sort(newWithoutDuplicates, new Comparator<DealItem>() {
            @Override
            public int compare(DealItem item, DealItem item2) {
                if(item.getDate().before(item2.getDate())){
                    return 1;
                }
                if(item.getDate().after(item2.getDate())){
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        // The stored unread count never exceeds 100, which matches the page size asked for in
        // fetchItems.
        if(newCount > 100){
            newCount = 100;
        }
        PersistencyManager.getInstance().setNewestCount(newCount);
    }

    /**
     * Returns the field itself, which is replaced with a new list whenever the lists are
     * recomputed or reset.
     */
    public ArrayList<DealItem> getCurrentDealListAll() {
        return currentDealListAll;
    }

    public ArrayList<DealItem> getCurrentDealListNew() {
        return currentDealListNew;
    }

    /**
     * The ads request waits until important cities have answered, because getRegionsAsArrayForPost
     * and getPostCodesAsArray read importantCitiesWrapper when nothing is selected.
     */
    private void fetchItems(final long timestamp, final CallbackModel callback) {
        fetchImportantCities(new CallbackModel() {
            // Stored important cities come at once, changed ones again later: the ads are asked for once
            private boolean answered = false;

            @Override
            public void success(Object o) {
                if (answered) {
                    return;
                }
                answered = true;
                // Builds the request from the persisted filters; these values are read when the
                // request is built, not when the fetch was first asked for.
                final Map<String, Object> map = new HashMap<>();
                map.put("site_name", "Live_IH_App");
                map.put("sale_type", "RentOnly");
                map.put("max_price", getPrice());
                // Sizes are sent in the reduced unit: a stored min of 20000 is sent as 20.
                map.put("min_size", (int) (getMinSize() / SIZE_FACTOR));
                map.put("max_size", (int) (getMaxSize() / SIZE_FACTOR));
                map.put("timestamp", timestamp);
                // At most 100 deals per page; fetchEarlierBatchItems asks for the next page by
                // timestamp.
                map.put("take", 100);
                // With no region and no postcode chosen, the region ids come from the important
                // cities' AboveLine list and the postcodes from their BelowLine list.
                ArrayList<Integer> regions = getRegionsAsArrayForPost();
                if (regions != null && regions.size() > 0) {
                    map.put("region_ids", regions);
                }
                ArrayList<Integer> postcodes = getPostCodesAsArray();
                if (postcodes != null && postcodes.size() > 0) {
                    ArrayList<PostCodeRange> values = new ArrayList<>();
                    for (int x = 0; x < postcodes.size(); x++) {
                        // Each postcode is sent as a range that starts and ends at the same code.
                        values.add(new PostCodeRange(postcodes.get(x), postcodes.get(x)));
                    }
                    map.put("postcodes", values);
                }
                ArrayList<Integer> estateTypes = getEstateTypesAsArrayForPost();
                if (estateTypes != null && estateTypes.size() > 0) {
                    map.put("estatetype_ids", estateTypes);
                }
                map.put("country_code", 2);
                // Paired with one stopLoading in each of the four ads-request outcomes.
                startLoading();
                NetworkBroker.getInstance().sendPost(NetworkBroker.GETADS, map, new CallbackNetwork() {
                    @Override
                    public void success(Object response) {
                        // A parse error or a bad cast is reported as a failure with null, so the
                        // caller never receives a half-built list.
                        try {
                            Gson gson = new Gson();
                            ArrayList<DealItem> list = gson.fromJson((String) response, new TypeToken<ArrayList<DealItem>>() {
                            }.getType());
                            callback.success(list);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            System.out.println("failed result:" + response);
                            callback.failure(null);
                        }
                        stopLoading();
                    }

                    @Override
                    public void failure(int errorCode, String error) {
                        Log.e(ServiceBroker.class.getName(), "failure:" + errorCode + "/" + error);
                        callback.failure(error);
                        stopLoading();
                    }

                    @Override
                    public void networkFailure() {
                        Log.e(ServiceBroker.class.getName(), "networkFailure");
                        callback.failure(null);
                        stopLoading();
                    }

                    @Override
                    public void serverFailure() {
                        Log.e(ServiceBroker.class.getName(), "serverFailure");
                        callback.failure(null);
                        stopLoading();
                    }
                });
            }

            @Override
            public void failure(String error) {
                // fetchImportantCities may answer with stored data first and fail later; the flag
                // keeps such a later failure from reaching a caller whose ads request already went
                // out.
                if (!answered) {
                    answered = true;
                    callback.failure(error);
                }
            }
        });
    }

    /**
     * The callback is only called when a non-null response arrives; failures are logged and only
     * end the loading state.
     */
    public void fetchEstateTypes(final CallbackModel callback) {
        startLoading();
        final Map<String,Object> map = new HashMap<>();
        NetworkBroker.getInstance().sendGet(NetworkBroker.GETESTATETYPES, map, new CallbackNetwork(){
            @Override
            public void success(Object response) {
                if(response != null){
                    Gson gson = new Gson();
                    ArrayList<EstateType> estateTypes = gson.fromJson((String)response, new TypeToken<ArrayList<EstateType>>(){}.getType());
                    callback.success(estateTypes);
                }
                stopLoading();
            }

            @Override
            public void failure(int errorCode, String error) {
                Log.e(ServiceBroker.class.getName(), "failure with errorCode: " + errorCode);
                stopLoading();
            }

            @Override
            public void networkFailure() {
                Log.e(ServiceBroker.class.getName(), "networkFailure");
                stopLoading();
            }

            @Override
            public void serverFailure() {
                Log.e(ServiceBroker.class.getName(), "serverFailure");
                stopLoading();
            }
        });
    }

    /**
     * Every change to the counter notifies listeners, so a loading indicator can follow nested
     * requests until the counter returns to 0.
     */
    private void startLoading() {
        loadingCount++;
        fireLoadingUpdate();
    }

    private void stopLoading() {
        loadingCount--;
        fireLoadingUpdate();
    }

    /**
     * The deal id is appended to the endpoint path. This request does not touch the loading
     * counter.
     */
    public void fetchImages(int id, final CallbackModel callback) {
        final Map<String,Object> map = new HashMap<>();
        map.put("country_code", 2);
        NetworkBroker.getInstance().sendGet(NetworkBroker.GETIMAGE + id, map, new CallbackNetwork(){
            @Override
            public void success(Object response) {
                Gson gson = new Gson();
                ArrayList<String> images = gson.fromJson((String)response, new TypeToken<ArrayList<String>>(){}.getType());
                callback.success(images);
            }

            @Override
            public void failure(int errorCode, String error) {
                Log.e(ServiceBroker.class.getName(), "failure:" + errorCode + "/" + error);
                callback.failure(error);
            }

            @Override
            public void networkFailure() {
                Log.e(ServiceBroker.class.getName(), "networkFailure");
                callback.failure(null);
            }

            @Override
            public void serverFailure() {
                Log.e(ServiceBroker.class.getName(), "serverFailure");
                callback.failure(null);
            }
        });
    }

    /**
     * Linear search over the full list, deleted deals included; returns null when the id is not
     * held.
     */
    public DealItem getItem(int id) {
        for(int x = 0; x < currentDealListAll.size(); x++) {
            DealItem deal = currentDealListAll.get(x);
            if(id==deal.id) {
                return deal;
            }
        }
        return null;
    }

    /**
     * Persisting first matters: filterAndSortLists reads the read state back from persistence to
     * set isRead and the count.
     */
    public void markDealAsRead(int dealId) {
        PersistencyManager.getInstance().markDealRead(dealId);
        filterAndSortLists();
        fireCountUpdate();
        fireListUpdate();
    }

    /**
     * Once persisted, the deal drops out of the new list but stays in the full list.
     */
    public void markDealAsDeleted(int dealId) {
        PersistencyManager.getInstance().markDealDeleted(dealId);
        filterAndSortLists();
        fireCountUpdate();
        fireListUpdate();
    }


    /**
     * The whole map is persisted on each change, and the list is reset and refetched at once,
     * without a debounce.
     */
    public void setRegion(int id) {
        if(regions == null){
            regions = new HashMap<>();
        }
        regions.put(id, id);
        PersistencyManager.getInstance().setRegions(regions);
        resetAndScheduleFetchListSync();
    }

    public void removeRegion(int id) {
        if(regions == null){
            regions = new HashMap<>();
        }
        regions.remove(id);
        PersistencyManager.getInstance().setRegions(regions);
        resetAndScheduleFetchListSync();
    }

    /**
     * Reports false when no region has ever been loaded or set.
     */
    public boolean isRegionSet(int id) {
        if(regions == null){
            return false;
        }
        return regions.containsKey(id);
    }

    /**
     * Estate type choices are only sent when BuildConfig.ESTATE_TYPE_IDS is empty; see
     * getEstateTypesAsArrayForPost.
     */
    public void setEstateType(int id) {
        if(estateTypes == null){
            estateTypes = new HashMap<>();
        }
        estateTypes.put(id, id);
        PersistencyManager.getInstance().setEstateTypes(estateTypes);
        resetAndScheduleFetchListSync();
    }

    public void removeEstateType(int id) {
        if(estateTypes == null) {
            estateTypes = new HashMap<>();
        }
        estateTypes.remove(id);
        PersistencyManager.getInstance().setEstateTypes(estateTypes);
        resetAndScheduleFetchListSync();
    }

    public boolean isEstateTypeSet(int id) {
        if(estateTypes == null){
            return false;
        }
        return estateTypes.containsKey(id);
    }

    /**
     * Debounced: rapid successive calls lead to a single fetch, 200 ms after the last one.
     */
    public void setPrice(int price) {
        PersistencyManager.getInstance().setPrice(price);
        resetAndScheduleFetchListAsync();
    }

    public void setMinSize(int size) {
        PersistencyManager.getInstance().setMinSize(size);
        resetAndScheduleFetchListAsync();
    }

    public void setMaxSize(int size) {
        PersistencyManager.getInstance().setMaxSize(size);
        resetAndScheduleFetchListAsync();
    }

    private void resetAndScheduleFetchListAsync() {
        //Debouncing
        resetAndScheduleFetchList(true);
    }

    public void resetAndScheduleFetchListSync() {
        resetAndScheduleFetchList(false);
    }

    /**
     * Clears paging and the full list. Calling filterAndSortLists on the empty list also empties
     * the new list and stores a count of 0 before listeners are told.
     */
    private void resetAndScheduleFetchList(boolean debounced) {
        noMoreItems = false;
        earliestTimestamp = -1;
        currentDealListAll = new ArrayList<>();
        filterAndSortLists();
        fireCountUpdate();
        fireListUpdate();
        if(debounced) {
            // Cancels the earlier pending fetch, so only the last change within 200 ms triggers a
            // fetch.
            if (scheduledFetch != null) {
                uiHandler.removeCallbacks(scheduledFetch);
            }
            scheduledFetch = new Runnable() {
                @Override
                public void run() {
                    // Cleared before fetching, so a later change does not try to remove a runnable
                    // that has already run.
                    scheduledFetch = null;
                    // Fetches only while the list is still empty, so a page loaded in the meantime
                    // is not requested again.
                    fetchBatchIfNoneExists();
                }
            };
            uiHandler.postDelayed(scheduledFetch, 200);
        } else {
            fetchBatchIfNoneExists();
        }
    }

    /**
     * Read fresh from persistence on every call, which is what fetchItems and the summary use.
     */
    public Integer getPrice() {
        return PersistencyManager.getInstance().getPrice();
    }

    public Integer getMinSize() {
        return PersistencyManager.getInstance().getMinSize();
    }

    public Integer getMaxSize() {
        return PersistencyManager.getInstance().getMaxSize();
    }


    /**
     * Same pattern as setRegion: persist the whole map, then refetch at once.
     */
    public void setPostcode(int id) {
        if(postcodes == null){
            postcodes = new HashMap<>();
        }
        postcodes.put(id, id);
        PersistencyManager.getInstance().setPostcodes(postcodes);
        resetAndScheduleFetchListSync();
    }

    public void removePostcode(int id) {
        if(postcodes == null){
            postcodes = new HashMap<>();
        }
        postcodes.remove(id);
        PersistencyManager.getInstance().setPostcodes(postcodes);
        resetAndScheduleFetchListSync();
    }

    public boolean isPostcodeSet(int id) {
        if(postcodes == null){
            return false;
        }
        return postcodes.containsKey(id);
    }

    /**
     * Called only from fetchItems after important cities have answered; with nothing selected, it
     * uses the BelowLine city ids instead of the user's postcodes.
     */
    private ArrayList<Integer> getPostCodesAsArray() {
        if(nonSelected()){
            return getCityIdListFromCityList(importantCitiesWrapper.BelowLine);
        } else {
            if (postcodes == null) {
                return new ArrayList<>();
            } else {
                return new ArrayList<Integer>(postcodes.values());
            }
        }
    }

    /**
     * With nothing selected, it uses the AboveLine city ids as regions.
     */
    private ArrayList<Integer> getRegionsAsArrayForPost() {
        if(nonSelected()){
            return getCityIdListFromCityList(importantCitiesWrapper.AboveLine);
        } else {
            if (regions == null) {
                return new ArrayList<>();
            } else {
                return new ArrayList<Integer>(regions.values());
            }
        }
    }

    /**
     * A non-empty ESTATE_TYPE_IDS in the build config replaces the user's estate type choices
     * completely.
     */
    private ArrayList<Integer> getEstateTypesAsArrayForPost() {
        if(BuildConfig.ESTATE_TYPE_IDS.length == 0) {
            if (estateTypes == null) {
                return new ArrayList<>();
            } else {
                return new ArrayList<Integer>(estateTypes.values());
            }
        } else {
            ArrayList<Integer> list = new ArrayList<>();
            for(int type:BuildConfig.ESTATE_TYPE_IDS){
                list.add(type);
            }
            return list;
        }
    }


    private ArrayList<Integer> getCityIdListFromCityList(
            ArrayList<City> cities) {
        ArrayList<Integer> list = new ArrayList<>();
        for(City city:cities){
            list.add(city.getId());
        }
        return list;
    }

    /**
     * Only persisted; unlike setPostcode, this neither resets nor refetches the deal list.
     */
    public void addUserPostcode(int id) {
        if(userAddedPostcodes == null){
            userAddedPostcodes = new HashMap<>();
        }
        userAddedPostcodes.put(id, id);
        PersistencyManager.getInstance().setUserAddedPostcodes(userAddedPostcodes);
    }


    public void removeUserPostcode(int id) {
        if(userAddedPostcodes == null){
            userAddedPostcodes = new HashMap<>();
        }
        userAddedPostcodes.remove(id);
        PersistencyManager.getInstance().setUserAddedPostcodes(userAddedPostcodes);
    }


    /**
     * When nothing is stored, it returns a fresh empty map, so changes a caller makes to it are
     * not kept.
     */
    public HashMap<Integer, Integer> getUserAddedPostcodes() {
        if(userAddedPostcodes == null){
            return new HashMap<>();
        } else {
            return userAddedPostcodes;
        }
    }


    public boolean isUserAddedPostcode(Integer id) {
        return getUserAddedPostcodes().containsKey(id);
    }

    /**
     * True when neither postcodes nor regions hold any id; estate types and price play no part in
     * this test.
     */
    private boolean nonSelected() {
        return ((postcodes == null || postcodes.size() ==0) && (regions == null || regions.size() ==0));
    }

    public boolean isLoading() {
        return loadingCount != 0;
    }

    /**
     * Resets paging like a filter change but skips filterAndSortLists, so currentDealListNew and
     * the stored count keep their old values until the new page arrives.
     */
    public void refresh(CallbackModel callback) {
        noMoreItems = false;
        earliestTimestamp = -1;
        currentDealListAll = new ArrayList<>();
        fetchEarlierBatchItems(callback);
    }

    /**
     * A failure is ignored here; the list simply stays empty until the next fetch.
     */
    public void fetchBatchIfNoneExists() {
        if(currentDealListAll.size() == 0) {
            fetchEarlierBatchItems(new CallbackModel() {
                @Override
                public void success(Object o) {
                    fireCountUpdate();
                    fireListUpdate();
                }

                @Override
                public void failure(String error) {

                }
            });
        }
    }

    public boolean hasSettingsBeenSet() {
        return PersistencyManager.getInstance().hasSettingsBeenSet();
    }

    public void setNotificationSetting(int id) {
        PersistencyManager.getInstance().setNotificationSetting(id);
    }

    /**
     * Reads the stored setting, passing MORNING_AND_EVENING along with the request.
     */
    public int getNotificationSetting() {
        return PersistencyManager.getInstance().getNotificationSetting(MORNING_AND_EVENING);
    }

    /**
     * Moving this mark to now makes the next diff count only deals dated after this moment.
     */
    public void updateNotificationTimestamp() {
        PersistencyManager.getInstance().setNewestNotificationTimestamp(getCurrentTime());
    }

    /**
     * Fetches the newest page and counts the deals dated strictly after the stored notification
     * time. For example, with a mark at 10:00, deals at 10:30 and 09:00 give updates=1. The street
     * comes from the first such deal in the server's order. The mark itself is not moved here.
     */
    public void fetchDiffForNotification(final CallbackModel callback) {
        long timestamp = getCurrentTime();
        fetchItems(timestamp, new CallbackModel() {
            @Override
            public void success(Object o) {
                if(o != null) {
                    Date previousTime = new Date(PersistencyManager.getInstance().getNewestNotificationTimestamp());
                    ArrayList<DealItem> list = (ArrayList<DealItem> )o;
                    ArrayList<DealItem> newItems = new ArrayList<>();
                    for(int x = 0; x < list.size(); x++) {
                        if(list.get(x).getDate().after(previousTime)){
                            newItems.add(list.get(x));
                        }
                    }
                    NotificationUpdate update = new NotificationUpdate();
                    update.updates = newItems.size();
                    if(newItems.size() > 0){
                        update.street = newItems.get(0).street;
                    }
                    if(callback != null) {
                        callback.success(update);
                    }
                }
            }

            @Override
            public void failure(String error) {
                if(callback != null) {
                    callback.failure(error);
                }
            }
        });
    }


    /**
     * The summary lists the names of the selected places, taken from the important AboveLine
     * cities and then from all cities, and ends with the size range. On failure, the callback is
     * never called.
     */
    public void fetchSearchCriteria(final Context context, final CallbackModel callback) {
        final StringBuffer buff = new StringBuffer();
        fetchCities(new CallbackModel() {
            @Override
            public void success(final Object citiesMap) {
                // Stored cities come at once, changed ones again later: each time the summary starts afresh
                buff.setLength(0);
                // Reads importantCitiesWrapper as it currently stands; this method does not fetch
                // it.
                for(City city:importantCitiesWrapper.AboveLine) {
                    if(isRegionSet(city.getId()) || isPostcodeSet(city.getId())) {
                        if(buff.length() > 0) {
                            buff.append(SEP);
                        }
                        buff.append(city.getName());
                    }
                }
                // Whichever answer arrives, stored or fresh, the summary is rebuilt from the map
                // passed in.
                HashMap<Integer,City> map = (HashMap<Integer,City>)citiesMap;
                for(City city:map.values()) {
                    if(isRegionSet(city.getId()) || isPostcodeSet(city.getId())) {
                        if(buff.length() > 0) {
                            buff.append(SEP);
                        }
                        buff.append(city.getName());
                    }
                }
                continueFetchSearchCriteria(context, buff, callback);
            }

            @Override
            public void failure(String error) {

            }
        });
    }

    /**
     * Adds the size range after any place names. For example, min 20000 and max 1500000 give
     * "20-1000+" followed by the square-metre label, because 1500 is over MAX_SQ_M.
     */
    private void continueFetchSearchCriteria(Context context, StringBuffer buff, CallbackModel callback) {
        if(buff.length() > 0) {
            buff.append(SEP);
        }
        int max = (int)(getMaxSize() /SIZE_FACTOR);
        buff.append(""+(int)(getMinSize() /SIZE_FACTOR)+"-"+(max>MAX_SQ_M?MAX_SQ_M+"+":max)+" "+context.getString(R.string.search_page_square_m));
        callback.success(buff.toString());
    }
}
