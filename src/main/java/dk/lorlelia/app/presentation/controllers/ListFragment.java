/*
 * Base for screens that show a list of deals in a ListView, with three hint texts,
 * swipe-to-refresh and a model listener. Subclasses supply the adapter and the hint strings. The
 * base wires row selection and the second hint to the host through tabFragmentListener, and the
 * pull gesture to ServiceBroker. The listener built in onCreate is registered with ServiceBroker
 * only between onResume and onPause, and each model update re-checks the empty view and tells the
 * adapter to redraw. The list's scroll state is kept across recreation through a Bundle entry.
 */
package dk.lorlelia.app.presentation.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.DealItem;
import dk.lorlelia.app.model.ModelListener;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.views.CustomTextView;

import java.util.ArrayList;

public abstract class ListFragment extends TabFragment{

    abstract boolean autoFetchNextBatch();
    public abstract ItemAdapter getListAdapter();

    private ItemAdapter listAdapter;

    private ItemAdapter itemAdapter;

    private ArrayList<DealItem> dealList = new ArrayList<>();
    /**
     * Bundle key for the ListView's saved state, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String BUNDLE_LIST_LAYOUT = "BUNDLE_LIST_LAYOUT";

    private CustomTextView emptyView;
    private View loadMoreView;
    private SwipeRefreshLayout swipeContainer;
    private ModelListener modelListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance and reused, so ServiceBroker gets back in onPause the
        // same object it received in onResume.
        modelListener=new ModelListener() {
            @Override
            public void updateList() {
                updateAdapterList();
            }

            @Override
            public void updateCounter(int newCount) {
            }
        };
    }

    private ListView listView;
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.list_fragment, container, false);
        emptyView = view.findViewById(R.id.empty);

        listView=view.findViewById(R.id.list);
        listView.setEmptyView(emptyView);

        // The subclass builds the adapter here, and it is kept in itemAdapter because
        // updateAdapterList and the select listener use it later.
        itemAdapter = getListAdapter();

        listView.setAdapter(itemAdapter);

        // Loads the search criteria asynchronously. On success the response becomes the format
        // argument of the first hint text; on failure hint1 keeps its layout text.
        ServiceBroker.getInstance().fetchSearchCriteria(getContext(), new CallbackModel() {
            @Override
            public void success(Object response) {
                ((TextView) view.findViewById(R.id.hint1)).setText(Html.fromHtml(String.format(getHintText1(),response)));
            }

            @Override
            public void failure(String response) {
            }
        });
        ((TextView) view.findViewById(R.id.hint2)).setText(Html.fromHtml(getHintText2()).toString());
        // hint2 gets plain text, because toString() drops the spans Html.fromHtml produced. hint3
        // is optional, and a null text removes its view from the layout with GONE.
        if (getHintText3()!=null)
            ((TextView) view.findViewById(R.id.hint3)).setText(Html.fromHtml(getHintText3()));
        else
            view.findViewById(R.id.hint3).setVisibility(View.GONE);

        autoFetchNextBatch();

        // Row selection forwards the deal id to the host, and MainActivity answers by pushing a
        // details screen. Nothing happens if no host listener is set yet.
        itemAdapter.setOnSelectListener(new ItemAdapter.SelectCallback() {
            @Override
            public void onSelect(int dealId) {
                if (tabFragmentListener!=null)
                    tabFragmentListener.dealSelected(dealId);
            }
        });

        // Tapping the second hint asks the host to switch to the search tab.
        view.findViewById(R.id.hint2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabFragmentListener.clickedSearch();
            }
        });

        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped on both outcomes. isAdded() keeps the callback from
                    // touching the view when the fragment was detached while the refresh ran.
                    ServiceBroker.getInstance().refresh( new CallbackModel() {
                        @Override
                        public void success(Object response) {
                            if (isAdded())
                                swipeContainer.setRefreshing(false);
                        }

                        @Override
                        public void failure(String response) {
                            if (isAdded())
                                swipeContainer.setRefreshing(false);
                        }
                    });
                }
            });
            swipeContainer.setColorSchemeResources(R.color.swipe_red_color);

        return view;
    }

@Override
    public void onResume(){
        super.onResume();
        // Updates posted while paused are not delivered, so the list is refreshed once right after
        // registering.
        ServiceBroker.getInstance().registerListener(modelListener);
    updateAdapterList();

    }
@Override
    public void onPause(){
        super.onPause();
        ServiceBroker.getInstance().deregisterListener(modelListener);
    }

@Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);

        // Restores only when there is saved state. This runs after onCreateView, so listView is
        // already set.
        if (savedInstanceState != null) {
            Parcelable listLayout = savedInstanceState.getParcelable(BUNDLE_LIST_LAYOUT);

            listView.onRestoreInstanceState(listLayout);
        }
    }

@Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_LIST_LAYOUT, listView.onSaveInstanceState());
    }


    /**
     * Shows the empty view when the adapter has no rows, so a count of 0 makes it VISIBLE and a
     * count of 5 makes it GONE. It then notifies the adapter so the ListView reads its data again.
     */
    private void updateAdapterList(){

        if (itemAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else{

            emptyView.setVisibility(View.GONE);

        }
        itemAdapter.notifyDataSetChanged();
        itemAdapter.notifyDataSetInvalidated();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected abstract String getHintText1();

    protected abstract String getHintText2();

    protected abstract String getHintText3();
}
