/*
 * Lets the user pick estate types from a checklist. onCreateView asks the ServiceBroker for the
 * types, and on success it inflates one checkbox row per type, tagged with its EstateType. Tapping
 * a row toggles its box, adds or removes that type id in the broker, and then re-reads every
 * checkbox from the broker, which holds the selection. The OK view leaves the screen through the
 * activity's back handling.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.CallbackModel;
import dk.lorlelia.app.model.EstateType;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.views.CustomCheckBox;

import java.util.ArrayList;

public class EstateTypesFragment extends TabFragment {

    LinearLayout estateTypesContainer;
    LayoutInflater mInflater;

    public static EstateTypesFragment getInstance() {
        Bundle args = new Bundle();
        EstateTypesFragment fragment = new EstateTypesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public EstateTypesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.estate_types_fragment, container, false);
        // The inflater is kept because rows are inflated later, in the asynchronous success
        // callback.
        mInflater = inflater;
        estateTypesContainer = rootView.findViewById(R.id.ll_estate_types);
        ServiceBroker.getInstance().fetchEstateTypes(new CallbackModel() {
            @Override
            public void success(Object result) {
                // The result is cast to a list of EstateType. On failure nothing happens and the
                // container stays empty.
                initEstateTypesContainer((ArrayList<EstateType>) result);
            }

            @Override
            public void failure(String error) {

            }
        });
        View okEndList = rootView.findViewById(R.id.ok_end_list);
        okEndList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    private void initEstateTypesContainer(ArrayList<EstateType> types) {
        // Clears earlier rows so that a repeated fetch does not duplicate entries.
        estateTypesContainer.removeAllViews();
        for (final EstateType type : types) {
            RelativeLayout entryContainer = (RelativeLayout) mInflater.inflate(R.layout.estate_type_checkbox, null, false);
            final CustomCheckBox cb = entryContainer.findViewById(R.id.cb);
            // The tag lets updateCheckboxes recover each row's type without a separate list.
            entryContainer.setTag(type);

            entryContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles first, then writes the new state to the broker. The resync that
                    // follows reads the state back from the broker, so the broker's answer wins.
                    cb.setChecked(!cb.isChecked());

                    if (cb.isChecked()) {
                        ServiceBroker.getInstance().setEstateType(type.id);
                    } else {
                        ServiceBroker.getInstance().removeEstateType(type.id);
                    }

                    updateCheckboxes();
                }
            });

            estateTypesContainer.addView(entryContainer);

            // Runs once per added row and resyncs every row added so far, so n types cause
            // n(n+1)/2 row updates; three types give 6. The last call covers all rows.
            updateCheckboxes();
        }
    }

    /**
     * Update display of checkboxes to show selected estates
     */
    private void updateCheckboxes() {
        // Both the checked state and the label come from the broker and the tag, so rows also show
        // selections made before this screen opened.
        for (int i = 0; i < estateTypesContainer.getChildCount(); i++) {
            View containerView = estateTypesContainer.getChildAt(i);
            EstateType localType = (EstateType)containerView.getTag();
            final CustomCheckBox cb = containerView.findViewById(R.id.cb);
            cb.setChecked(ServiceBroker.getInstance().isEstateTypeSet(localType.id));
            cb.setText(localType.original_name);
        }

    }

    @Override
    public String getTitle(Activity context) {
        return context.getResources().getString(R.string.screen_search);
    }

}
