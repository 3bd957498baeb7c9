package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the phone's part for the app under Robolectric: external storage is mounted, a MediaStore takes rows, each service
 * the app starts is started (once, then handed every later start), the player service's binder
 * is ready, the media player has media info for every data source, and queued work runs until the
 * app is quiet.
 */
final class Phone {
    /**
     * Every data source reports this length, 30000 ms, shown as "0:30".
     */
    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class, in creation order. Controllers are created but never
     * started here.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Queued AsyncTasks wait here and run only in settle.
     */
    final PausedExecutorService background = new PausedExecutorService();

    /** The screens bind the player, so its binder is ready for them. */
    Phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The player is created first, so a screen binding it gets this same instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Starts the app as the home screen does: its MAIN/LAUNCHER activity. */
    Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start and resume before work settles.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the activity that from asked to start last. */
    Activity follow(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Opens the screen of the given class by tapping its entry in the launcher. */
    Activity openFromLauncher(Class<? extends Activity> screen) {
        MainActivity launcher = (MainActivity) launch();
        int position = launcher.classNames.indexOf(screen.getName());
        launcher.getListView().performItemClick(null, position, position);
        return follow(launcher);
    }

    /**
     * Installs a saved playlist file for a screen, saved now, with {server} and {down} replaced by
     * server addresses.
     */
    void installPlaylist(String screen, File template, String server, String down) throws IOException {
        // {now} becomes the current time in milliseconds.
        String json = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8)
                .replace("{server}", server).replace("{down}", down).replace("{now}", String.valueOf(System.currentTimeMillis()));
        Files.write(app.getFileStreamPath(screen + "_playlist.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Closes an open activity as leaving it does. */
    void close(Activity activity) {
        // The controller stays in the list after destroy.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        settle();
    }

    /** Lets time pass on the main thread, running what falls due. */
    void wait(int millis) {
        // idleFor advances the main-thread clock and runs what falls due. settle then runs the
        // services and tasks that this started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /** The row view at position of the activity's track list. */
    static View row(Activity activity, int position) {
        ViewGroup list = activity.findViewById(R.id.recycler);
        // The view with id recycler wraps the list, and rows are children of its first child. Only
        // laid-out rows exist.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
    }

    /** The context menu a long press on the row at position opens. */
    static ContextMenuBuilder contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the menu through the screen's own context-menu handling, as a long press
        // would.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's context menu, in order. */
    static List<Integer> menuGroups(Activity activity, int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the item of the group from the row's context menu. */
    static void choose(Activity activity, int position, int group) {
        ContextMenuBuilder menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new IllegalArgumentException("no group " + group + " in the menu of row " + position);
    }

    /** Ends a running service, as the system does when nothing holds it. */
    void stopService(Class<? extends Service> type) {
        // A later service call builds a fresh instance.
        services.remove(type).destroy();
        settle();
    }

    /** Runs due main-thread work and starts the services the app asked for, and no more. */
    void startServices() {
        // Unlike settle, this runs no intent-service workers and no background tasks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            deliver(started);
        }
    }

    /** Runs main-thread work, services, intent-service workers and background tasks until none is left. */
    void settle() {
        // Stops after 500 rounds, even if work remains, so work that keeps rescheduling itself
        // ends the loop instead of spinning forever.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                worked = true;
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles intents on its own looper, which idling the main
                    // looper does not run.
                    shadowOf(workerLooper((IntentService) controller.get())).idle();
                }
            }
            if (background.runAll() > 0) {
                worked = true;
            }
            // Quiet means no service was started, no background task ran, and the main looper is
            // idle. Worker looper runs are not counted as work.
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            ServiceController<? extends Service> controller = services.get(type);
            // Every start goes to the one instance with flags 0 and startId 1.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is only reachable through IntentService's private field.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a user sees: the title, every shown text view, the open dialog and the last toast. */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("dialog:\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.getLatestToast() != null) {
            text.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // An unlaid-out window measures 0 by 0, and createBitmap rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and the same name overwrites an earlier
        // shot.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
