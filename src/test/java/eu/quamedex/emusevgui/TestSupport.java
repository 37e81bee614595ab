package eu.quamedex.emusevgui;

import eu.quamedex.emusevgui.app.BlueDashboardActivity;
import eu.quamedex.emusevgui.core.app.CoreDashboardActivity;
import eu.quamedex.emusevgui.core.app.ErrorHandler;
import eu.quamedex.emusevgui.core.communication.CommunicationLogger;
import eu.quamedex.emusevgui.core.communication.CommunicationProvider;
import eu.quamedex.emusevgui.core.communication.CommunicationProviderManager;
import eu.quamedex.emusevgui.core.parameters.ParametersList;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one sandbox per JVM, so the app's static singletons outlive a test method
 * while Robolectric creates (and starts) a new application for each one. Call {@link #reset()}
 * from an {@code @After} method: it stops the running provider and the protocol loops and drops
 * the singletons, so the next method's application start builds them anew.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Order matters. The provider and the tasks are reached through the singletons, so they are
     * stopped before the singletons are cleared.
     */
    public static void reset() throws Exception {
        CommunicationProviderManager cpm = (CommunicationProviderManager) get(CommunicationProviderManager.class, "sInstance");
        // Either may be null when a test never started a connection.
        if (cpm != null && cpm.getCommunicationProvider() != null) {
            CommunicationProvider provider = cpm.getCommunicationProvider();
            provider.stop(null, false);
        }
        ProtocolManager pm = (ProtocolManager) get(ProtocolManager.class, "sInstance");
        if (pm != null) {
            // Both task fields must be non-null once a ProtocolManager exists, or t.getClass()
            // throws.
            for (String task : new String[]{"mTimeoutCheckTask", "mPollingCheckTask"}) {
                Object t = get(pm, task);
                // getField finds only public fields, declared or inherited, so isCancelled must be
                // public on the task's class.
                Field cancelled = t.getClass().getField("isCancelled");
                cancelled.setAccessible(true);
                cancelled.setBoolean(t, true);
            }
        }
        set(ProtocolManager.class, "sInstance", null);
        set(ProtocolManager.class, "mProtocol", null);
        set(ParametersList.class, "sInstance", null);
        set(CommunicationProviderManager.class, "sInstance", null);
        set(CommunicationLogger.class, "sInstance", null);
        set(ErrorHandler.class, "instance", null);
        set(BlueDashboardActivity.class, "instance", null);
        set(CoreDashboardActivity.class, "mInstance", null);
    }

    /**
     * owner is a Class for a static field, or an instance for its own field. getDeclaredField
     * looks only in that exact class, not in its superclasses.
     */
    private static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Only static fields are set here, since the instance passed is null.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
