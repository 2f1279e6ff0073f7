package com.mivorio.dev130378.app326599;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's services under Robolectric the way Android would. Any media source (a URL or an
 * asset) prepares at once and plays for TRACK_MILLISECS. The AudioService is created up front and
 * bindService reaches it. drain() hands started services their intents: a plain service gets them
 * in onStartCommand of its one instance, an IntentService (a playlist manager) has each run by
 * onHandleIntent on a new instance. Create a Host in each test, before starting an activity.
 */
public class Host {

    public static final int TRACK_MILLISECS = 10000;

    public final Application application = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0));
        audioService = service(AudioService.class);
    }

    /** The running instance of a plain service, created and made bindable on first use. */
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, type),
                    service.onBind(new Intent(application, type)));
        }
        return type.cast(service);
    }

    /** Runs the main looper and the started services' intents until nothing is left. */
    public void drain() {
        idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent()
                        .destroy();
            } else {
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            idle();
        }
    }

    /** Lets the clock run on, e.g. to the end of a track, then drains. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        drain();
    }

    /** Drains until the condition holds, giving background work (AsyncTask) up to 10 s. */
    public void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (drain(); !condition.call(); drain()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
