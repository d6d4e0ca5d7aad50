/*
 * Test harness around Robolectric. The constructor starts the media server, sets the shadows'
 * media duration and storage state, and binds the app's services. service keeps one instance per
 * class, so deliver, bind and the tests always reach the same object. runUntil pumps service start
 * requests and the main looper until a condition holds or 15 seconds pass. record must be called
 * before the action whose broadcasts it should catch. close destroys open screens and services and
 * clears the statics a test leaves set.
 */
package com.teldarel.anashed_mshary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

/**
 * The host's part that Robolectric leaves out, for the start example and the tests: it creates
 * each started service once and delivers its intents, registers the binders of AudioService and
 * AudioCacheService, gives MediaPlayer media info, and runs the stand-in media server.
 */
final class AppHost implements Closeable {
    /**
     * Every track plays this long under MediaPlayer's shadow.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final MediaServer server;
    /**
     * Insertion-ordered, so close destroys services in the order they were created.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * One counter shared by all services, giving each delivered start a new id: 1, 2, 3 and
     * onward.
     */
    private int startId;
    /**
     * Every launched or recreated screen is kept so that close can destroy those still alive.
     */
    private final List<ActivityController<Audio467243>> screens = new ArrayList<>();

    AppHost() throws IOException {
        this(true);
    }

    /**
     * withPlayer false leaves AudioService unbound, as on a host where it can't start.
     */
    AppHost(boolean withPlayer) throws IOException {
        // The path is relative to the working directory the tests run in.
        server = MediaServer.start(new File("stubs/media-server/files"));
        // The second argument, 0, is the preparation delay, so prepare completes at once for every
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A device with its external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The bundled track is the one file descriptor the app plays.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Binding before any screen exists lets the app's first bindService connect to these
        // instances.
        if (withPlayer)
            bind(new Intent("com.teldarel.anashed_mshary.audio.action.START", null, app, AudioService.class));
        else
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        bind(new Intent("com.teldarel.anashed_mshary.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        Service service = service(serviceClass(intent));
        // The binder from onBind is registered for this intent, so a later bindService with an
        // equal intent receives it without a real connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The first request builds the service and runs onCreate; later requests return the same
        // object.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // AssertionError turns an intent for a class the tests can't load into a test failure
            // rather than a checked exception.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers the intents that the app has started services with.
     */
    void deliver() {
        // Polling until null also delivers starts that the services request while handling earlier
        // ones.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            deliver(intent);
    }

    void deliver(Intent intent) {
        // Flags are 0, as for a first delivery that isn't a redelivery or retry.
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Starts the screen with the intent and runs until its playlist shows.
     */
    ActivityController<Audio467243> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible, as a real launch would.
        ActivityController<Audio467243> controller = Robolectric.buildActivity(Audio467243.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        screens.add(controller);
        // Four rows must exist both in the adapter and as laid-out children, so that tapRow and
        // the context menu have their views.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        return controller;
    }

    /**
     * Recreates the screen as the platform does on a configuration change, showing again the
     * managed dialogs that were showing, which Robolectric's shadow of showDialog leaves out.
     */
    ActivityController<Audio467243> recreate(ActivityController<Audio467243> old) {
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 0 to 9 are checked, so a dialog with a higher id isn't shown again.
        for (int id = 0; id < 10; id++) {
            Dialog dialog = shadowOf(old.get()).getDialogById(id);
            if (dialog != null && dialog.isShowing())
                showing.add(id);
        }
        // recreate returns a new controller, and the caller goes on with that one; the old one
        // still sits in screens, which close skips once it is destroyed.
        ActivityController<Audio467243> controller = old.recreate();
        for (int id : showing)
            controller.get().showDialog(id);
        return controller;
    }

    ActivityController<Audio467243> launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Collects the local broadcasts with these actions.
     */
    List<Intent> record(String... actions) {
        // Copy-on-write, so a test can iterate over or size the list while broadcasts go on
        // arriving.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered and keeps collecting until the test ends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A context menu item as the screen's context menu makes it: the group is the action, the id
     * the track.
     */
    static MenuItem contextItem(int group, int track) {
        // The item is built with the track as its id and the action as its group, which is how
        // onContextItemSelected reads them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    static void tapRow(Audio467243 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    static String text(Audio467243 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the app, its services and their background work until done holds.
     */
    void runUntil(BooleanSupplier done) {
        // Wall-clock deadline, as background threads doing downloads and loads don't follow the
        // main looper's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Starts are delivered before idling, so work the last round started reaches its
            // service in the same pass.
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // A short sleep lets background threads progress before the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The local broadcast manager outlives a test too: screens left open would still listen.
        for (ActivityController<Audio467243> screen : screens) {
            // Pause, stop and destroy in lifecycle order, so the screen's own teardown runs.
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        // The server is closed before the services, so nothing fetches from it once they start
        // tearing down.
        server.close();
        for (Service service : services.values())
            service.onDestroy();
        // Statics outlive a test in Robolectric's sandbox.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio467243_cache.dat", null);
        Audio467243_PlaylistManager.setLoadedPlaylist(null);
    }
}
