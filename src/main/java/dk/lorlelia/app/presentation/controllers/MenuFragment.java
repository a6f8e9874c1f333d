package dk.lorlelia.app.presentation.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.ModelListener;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.views.CustomBadgeButton;

/**
 * Home screen. Its buttons forward to the activity through tabFragmentListener, and the "new"
 * button shows the unread count.
 */
public class MenuFragment extends TabFragment {
    private ModelListener modelListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret=inflater.inflate(R.layout.menu_fragment, container, false);


        ret.findViewById(R.id.newbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabFragmentListener.clickedNew();
            }
        });
        ret.findViewById(R.id.allbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabFragmentListener.clickedAll();
            }
        });
        ret.findViewById(R.id.searchbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabFragmentListener.clickedSearch();
            }
        });
        ret.findViewById(R.id.notificationsbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabFragmentListener.clickedMessageSettings();
            }
        });
        ret.findViewById(R.id.createbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile creation page in an external viewer via ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.landlord-portal.example/create-landlord-profile?campid=applandlordnl"));
                startActivity(intent);
            }
        });
        // This is the same view that got the click listener above; it is looked up again as
        // CustomBadgeButton to set its counter.
        final CustomBadgeButton newbutton = ret.findViewById(R.id.newbutton);
        // The listener is created per view, so a recreated view gets a listener bound to its own
        // button. onResume runs after onCreateView, so it is set before being registered.
        modelListener = new ModelListener() {
            @Override
            public void updateCounter(final int newCount) {
                newbutton.setCounter(newCount);
            }
        };
        
        return ret;
    }
    @Override
    public void onResume(){
        super.onResume();
        ServiceBroker.getInstance().registerListener(modelListener);
    }
    @Override
    public void onPause(){
        super.onPause();
        ServiceBroker.getInstance().deregisterListener(modelListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void clickedAll(){

    }
    public void clickedNew() {

    }
    public void clickedSearch(){

    }
}
