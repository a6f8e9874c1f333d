package dk.lorlelia.app;

import android.app.Application;

import dk.lorlelia.app.model.NetworkBroker;
import dk.lorlelia.app.model.PersistencyManager;

/**
 * The application class: sets up what every screen uses, and the hourly check for new deals
 */
public class LorleliaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PersistencyManager.initInstance(this);
        NetworkBroker.initInstance(this);
        NotificationManager.scheduleChecks(this);
    }
}
