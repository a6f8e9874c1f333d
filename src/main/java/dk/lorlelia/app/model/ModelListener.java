package dk.lorlelia.app.model;

/**
 * Listener for model changes: the number of matches, the list, or the loading state.
 */
public class ModelListener {

    /**
     * When updates is above 0, the selected city/filter has matches
     *
     * @param updates
     */
    public void updateCounter(int updates) {

    }

    /**
     * If this is shown somewhere then it must be refreshed
     */
    public void updateList() {

    }

    /**
     * Called when the loading state changes
     */
    public void loadingUpdate() {

    }

}
