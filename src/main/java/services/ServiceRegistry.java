package services;

import android.app.Application;

/**
 * Process-wide registry that the application attaches itself to at start-up.
 */
public class ServiceRegistry {
    private static ServiceRegistry instance;
    private Application application;

    public static ServiceRegistry getInstance() {
        if (instance == null)
            instance = new ServiceRegistry();
        return instance;
    }

    public void attach(Application application) {
        this.application = application;
    }
}
