/*
 * Sets up the shared list screen for the full deal list. It takes its title and two hint lines
 * from string resources and has no third hint. Its adapter reads the broker's whole current list,
 * fades read deals and turns off swipe-to-delete, and it answers true to autoFetchNextBatch.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;

import java.util.ArrayList;

public class AllListFragment extends ListFragment {

	@Override
	public String getTitle(Activity activity) {
        return activity.getResources().getString(R.string.screen_all);
    }

    /**
     * The resource holds the hints as newline-separated lines. The two getters below read indexes
     * 0 and 1, so a resource with fewer than two lines throws ArrayIndexOutOfBoundsException.
     */
    private String[] getHintArray() {
        return getContext().getString(R.string.list_hint_all).split("\n");
    }

    @Override
    protected String getHintText1() {
        return getHintArray()[0];
    }

    @Override
    protected String getHintText2() {
        return getHintArray()[1];
    }

    @Override
    protected String getHintText3() { return null; }

    @Override
	public ItemAdapter getListAdapter() {
		return new ItemAdapter(getContext(), false, true) {
			@Override
			public ArrayList<DealItem> getData() {
				return ServiceBroker.getInstance().getCurrentDealListAll();
			}
		};
	}

	@Override
	boolean autoFetchNextBatch() {
		return true;
	}
}
