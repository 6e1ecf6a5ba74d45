package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's running of services. Robolectric records startService and bindService
 * but runs no service; this creates each service once, registers its onBind binder for each
 * bindService that names it, and delivers each started intent to its onStartCommand; one that
 * stopped itself is created anew.
 */
public final class Services {
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId = 0;

    private Services() {
    }

    /** The service of that class, created on first use. */
    public static <T extends Service> T get(Class<T> type) {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            application = current;
            running.clear();
        }
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
            Intent bind = new Intent(current, type);
            shadowOf(current).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(current, type),
                    controller.get().onBind(bind));
        }
        return type.cast(controller.get());
    }

    /** Delivers every intent started since the last call; returns how many. */
    public static int deliver() {
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                get(type).onStartCommand(intent, 0, ++startId);
                delivered++;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such service: " + intent.getComponent(), e);
            }
        }
        return delivered;
    }
}
