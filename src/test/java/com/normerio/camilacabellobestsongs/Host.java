/*
 * Stands in for the Android system under Robolectric so screens can bind to and start the app's
 * services in a test. The constructor creates one AudioService and one AudioCacheService and
 * registers their binders, so a later bindService from a screen connects to them. run then drains
 * the application's recorded starts and delivers each one to the matching service, idling the main
 * looper between starts. Between starts it also recreates any bound service that was never started
 * once every connection is gone. Tests build a Host first, then the screens, and call run after
 * each action that may start a service.
 */
package com.normerio.camilacabellobestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the Android host's part under Robolectric, which only records started services and
 * connects only the binders it is handed: the bound services are real instances whose binders
 * are handed to the screens' connections, and each recorded start runs on a real service. As on
 * Android, a bound service that no start ran on is destroyed when its last client unbinds, and
 * the next bind creates a new one.
 */
final class Host
{
    /**
     * The Robolectric application that every shadow call here reads and writes, and the context
     * that tests use for intents and preferences.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever destroyBoundOnly recreates the service, so read the field afresh each time
     * rather than keeping an old reference.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /** The bound services that a start ran on since they were created. */
    private final Set<Class<?>> started = new HashSet<Class<?>>();
    /**
     * Set once a connection has been seen, so that an empty connection list means the clients came
     * and left, not that none have bound yet.
     */
    private boolean clientsSeen;

    /**
     * Creates both services up front so their binders are registered before any screen binds.
     */
    Host()
    {
        createAudioService();
        createCacheService();
    }

    private void createAudioService()
    {
        // The service is created but not started; the binder from its onBind is what every
        // bindService naming this component receives.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    private void createCacheService()
    {
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // This binder is matched on the intent as well as on the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /**
     * Destroys the bound services that no start ran on once their clients are gone. Robolectric
     * does not say which service a connection is bound to; every screen binds both, so the last
     * client of each unbinds when no connection is left.
     */
    private void destroyBoundOnly()
    {
        // A live connection means clients remain, so the flag is set and nothing is destroyed.
        if(!shadowOf(app).getBoundServiceConnections().isEmpty()) {
            clientsSeen = true;
            return;
        }
        // This acts only on the first check after the last unbind; clearing the flag stops later
        // passes from recreating the services again.
        if(clientsSeen) {
            clientsSeen = false;
            // A started service outlives its clients, as on Android, so only a service no start
            // ran on is destroyed and replaced with a new instance and binder.
            if(!started.contains(AudioService.class)) {
                audioService.onDestroy();
                createAudioService();
            }
            if(!started.contains(AudioCacheService.class)) {
                cacheService.onDestroy();
                createCacheService();
            }
        }
    }

    /**
     * Runs every recorded start, and the ones those cause, idling the main looper between them,
     * so broadcasts and posted work are delivered.
     */
    void run()
    {
        // Idles first so that work the caller posted, such as a screen's startService, is recorded
        // before the queue is read.
        idle();
        // Caps the loop at 200 starts; a longer chain counts as services starting each other
        // without end.
        for(int i = 0; i < 200; i++) {
            // Checked before each start so a service whose clients have all left is recreated
            // before the next start reaches it.
            destroyBoundOnly();
            Intent intent = shadowOf(app).getNextStartedService();
            if(intent == null) {
                return;
            }
            // bindService is recorded too; its intents name a bound service and carry no action, or
            // AudioService's START. Any other start runs, with or without an action.
            String type = intent.getComponent().getClassName();
            // For example, an AudioCacheService intent with no action is a recorded bind and is
            // skipped, as is AudioService's START; AudioService with ACTION_PLAY runs, and a
            // playlist manager's intent always runs.
            boolean bindable = type.equals(AudioService.class.getName()) || type.equals(AudioCacheService.class.getName());
            if(!bindable || intent.getAction() != null && !intent.getAction().equals(AudioService.ACTION_START)) {
                start(intent);
            }
            // Idles after each start so its broadcasts and posted work are delivered, and any
            // starts they make are picked up by the next pass.
            idle();
        }
        throw new IllegalStateException("services keep starting each other");
    }

    void start(Intent intent)
    {
        try {
            // The class comes from the intent's component, so the intent must name its component
            // explicitly.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if(type == AudioService.class || type == AudioCacheService.class) {
                // Marking the type as started keeps destroyBoundOnly from replacing it after its
                // clients leave.
                started.add(type);
            }
            if(type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if(type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if(IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a new instance built with that intent;
                // onHandleIntent is called directly on this thread and the instance is then
                // destroyed, so the work is done before start returns.
                Service service = (Service)Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Only the two bound services and IntentService subclasses can be run here.
                throw new IllegalArgumentException("no host for " + type);
            }
        } catch(ReflectiveOperationException e) {
            // Reflection failures become unchecked exceptions, so the test fails without declaring
            // them.
            throw new IllegalStateException(e);
        }
    }

    static void idle()
    {
        // Runs the tasks already due on the main looper without moving the clock forward, so
        // delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
