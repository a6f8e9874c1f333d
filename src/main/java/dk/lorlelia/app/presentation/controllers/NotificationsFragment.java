/*
 * Lets the user pick one of four notification schedules with checkboxes that act as a radio group.
 * Each box starts checked only if ServiceBroker's current setting equals its constant. When
 * clicked, a box unchecks the other three, checks itself and stores its own setting constant in
 * ServiceBroker.
 */
package dk.lorlelia.app.presentation.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.lorlelia.app.R;
import dk.lorlelia.app.model.ServiceBroker;
import dk.lorlelia.app.presentation.views.CustomCheckBox;

public class NotificationsFragment extends TabFragment {
    private LayoutInflater mInflater;
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        root=mInflater.inflate(R.layout.notifications_fragment, container, false);

        // Each call passes the box's id, the ids of the other three boxes and the setting that box
        // stands for. A stored value that matches none of the four constants leaves every box
        // unchecked.
        initNotificationCheckbox(root, R.id.notification_never, new int[]{R.id.notification_morning, R.id.notification_during_daytime, R.id.notification_all_day},ServiceBroker.NEVER,ServiceBroker.getInstance().getNotificationSetting()==ServiceBroker.NEVER);
        initNotificationCheckbox(root, R.id.notification_morning, new int[]{R.id.notification_never, R.id.notification_during_daytime, R.id.notification_all_day},ServiceBroker.MORNING_AND_EVENING,ServiceBroker.getInstance().getNotificationSetting()==ServiceBroker.MORNING_AND_EVENING);
        initNotificationCheckbox(root, R.id.notification_during_daytime, new int[]{R.id.notification_never, R.id.notification_morning, R.id.notification_all_day},ServiceBroker.DURING_DAYTIME,ServiceBroker.getInstance().getNotificationSetting()==ServiceBroker.DURING_DAYTIME);
        initNotificationCheckbox(root, R.id.notification_all_day, new int[]{R.id.notification_never, R.id.notification_morning, R.id.notification_during_daytime},ServiceBroker.ALL_DAY,ServiceBroker.getInstance().getNotificationSetting()==ServiceBroker.ALL_DAY);

        return root;
    }

    /**
     * Clicking a box that is already checked keeps it checked and stores the same setting again,
     * so exactly one box is checked after any click. The other boxes are looked up through root
     * when the click happens.
     */
    private void initNotificationCheckbox(final View root,int id,final int[] others,final int setting,boolean selected){
        final CustomCheckBox cb=root.findViewById(id);
        cb.setChecked(selected);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int o:others)
                    ((CustomCheckBox)root.findViewById(o)).setChecked(false);
                cb.setChecked(true);
                ServiceBroker.getInstance().setNotificationSetting(setting);
            }
        });
    }
@Override
    public void onResume(){
        super.onResume();
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public String getTitle(Activity act) {
        return act.getResources().getString(R.string.push_notification_title);
    }
}
