/*
 * Shows the new-deals list. Its adapter reads ServiceBroker's current new-deal list, and its three
 * hint texts come from one string resource.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ServiceBroker;

import java.util.ArrayList;

public class NewListFragment extends ListFragment{
    @Override
    public String getTitle(Activity act) {
        return act.getResources().getString(R.string.screen_new);
    }

    private String[] getHintArray()
    {
        return getContext().getString(R.string.list_hint).split("\n");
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
    protected String getHintText3() {
        return getHintArray()[2];
    }

    @Override
    public ItemAdapter getListAdapter() {
        return new ItemAdapter(getContext(),true,true){
            @Override
            public ArrayList<DealItem> getData() {
                return ServiceBroker.getInstance().getCurrentDealListNew();
            }
        };
    }

    @Override
    boolean autoFetchNextBatch() {
        return false;
    }
}
