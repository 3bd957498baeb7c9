/*
 * Runs the app as the start command from system properties: start() builds a Phone, shows the
 * launcher, finds and taps the chosen entry, then feeds each comma-separated step to act(). A step
 * is split on colons into a verb and its arguments, run against the activity in shown, then
 * settled with Phone.settle() so services and background tasks finish before the step's started
 * activity is read. show() prints the screen text, the player service's state, the audio cache
 * folder and the notifications, then saves a screenshot. The fields carry state from step to step:
 * which screen is acted on, how many shots were taken, and what the last step opened.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start command (see README): starts the app in Robolectric as a phone would, prints what the
 * launcher shows and saves its screenshot. Given -Dstart.screen (a title or class name) it taps that
 * entry, then runs the user's steps in -Dstart.do, printing and saving the screen after each.
 * -Dstart.serve serves a folder on the loopback address as {server} (and nothing as {down});
 * -Dstart.playlist installs a saved playlist file, with those filled in, for the screen before it
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Created in start() and used by act() and show() for the application, its services and the
     * main-thread clock.
     */
    private Phone phone;
    /**
     * The activity every step acts on; follow() replaces it with the chosen screen, and a
     * "restart" step replaces it with a fresh instance of the same class.
     */
    private Activity shown;
    /**
     * The opened screen's simple class name, used as the base of each step's screenshot name; a
     * restart keeps it, since the same class opens again.
     */
    private String name;
    /**
     * Counts the steps; it is incremented before each screenshot is saved, so the first step's
     * file is named like "Audio545163-1".
     */
    private int shot;
    /**
     * The last intent a step started, kept for the "return" step; it stays null until some step
     * opens another activity.
     */
    private Intent lastStarted;

    /**
     * An unset property reads as empty, and so does a value starting with "$", so an unexpanded
     * placeholder such as "${start.do}" acts as unset.
     */
    private static String property(String key) {
        String value = System.getProperty(key, "");
        return value.startsWith("$") ? "" : value;
    }

    @Test
    public void start() throws Exception {
        // Both addresses stay empty when start.serve is unset, so installPlaylist then replaces
        // {server} and {down} with empty strings.
        String server = "";
        String down = "";
        if (!property("start.serve").isEmpty()) {
            server = new LocalServer(new File(property("start.serve"))).url;
            // This second server's root is the served folder's "missing" child, so every request
            // to it is a 404 unless such a child exists.
            down = new LocalServer(new File(property("start.serve"), "missing")).url;
        }
        phone = new Phone();
        shown = phone.launch();
        show("launcher");
        String screen = property("start.screen");
        // With no screen given, only the launcher is printed and saved.
        if (screen.isEmpty()) {
            return;
        }
        // The cast holds because the launcher intent opens MainActivity, whose classNames list
        // lines up with its list rows.
        MainActivity launcher = (MainActivity) shown;
        ListView list = launcher.getListView();
        int position = -1;
        // An entry matches by its shown label or by the end of its class name, so "Audio545163"
        // matches "com.belrato...Audio545163"; the loop does not break, so when several entries
        // match, the last one wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).equals(screen) || launcher.classNames.get(i).endsWith(screen)) {
                position = i;
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("no screen " + screen);
        }
        // The playlist file must exist before the tap, so the screen reads it when it first opens.
        if (!property("start.playlist").isEmpty()) {
            String className = launcher.classNames.get(position);
            // The file is keyed by the simple class name, e.g. "...Audio545163" becomes
            // "Audio545163", which is written as "Audio545163_playlist.json".
            phone.installPlaylist(className.substring(className.lastIndexOf('.') + 1), new File(property("start.playlist")), server, down);
        }
        list.performItemClick(null, position, position);
        // The tap only asks for an activity to start; follow() builds and runs the activity the
        // launcher asked for.
        shown = phone.follow(shown);
        name = shown.getClass().getSimpleName();
        show(name);
        // An unset start.do splits into one empty string, which the isEmpty check skips.
        for (String step : property("start.do").split(",")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                // For example "context:1:11" becomes the verb "context", row 1 and group 11.
                act(step.trim().split(":"));
                // Settling first lets services and background tasks started by the step run, so
                // any activity they start is recorded before it is read.
                phone.settle();
                // getNextStartedActivity takes the intent off the queue, so each opened activity
                // is printed once and only one is read per step.
                Intent started = shadowOf(shown).getNextStartedActivity();
                if (started != null) {
                    System.out.println("  opens: " + started.getAction() + " " + started.getData() + " " + started.getExtras());
                    lastStarted = started;
                }
                show(name + "-" + (++shot));
            }
        }
    }

    /**
     * Turns an id name from a step into a resource id of shown's package; an unknown name yields
     * 0, so the lookup that follows fails.
     */
    private int id(String idName) {
        return shown.getResources().getIdentifier(idName, "id", shown.getPackageName());
    }

    /**
     * A step missing its argument throws ArrayIndexOutOfBoundsException, a non-numeric argument
     * throws NumberFormatException, and an unknown verb throws IllegalArgumentException.
     */
    private void act(String[] step) throws Exception {
        switch (step[0]) {
            case "tap":
                // The number is a position among the rows Phone.row finds in the screen's track
                // list.
                Phone.row(shown, Integer.parseInt(step[1])).performClick();
                break;
            case "click":
                shown.findViewById(id(step[1])).performClick();
                break;
            case "menu":
                // Selects an options-menu item by its id name, as tapping it would.
                shadowOf(shown).clickMenuItem(id(step[1]));
                break;
            case "context": {
                // Builds the menu a long press on that row would open, lists every item with its
                // group, and picks the last item whose group equals the third part; with no third
                // part it only lists.
                ContextMenuBuilder menu = Phone.contextMenu(shown, Integer.parseInt(step[1]));
                MenuItem chosen = null;
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    System.out.println("  menu [" + item.getGroupId() + "] " + item.getTitle());
                    if (step.length > 2 && item.getGroupId() == Integer.parseInt(step[2])) {
                        chosen = item;
                    }
                }
                if (chosen != null) {
                    System.out.println("  chose " + chosen.getTitle());
                    shown.onContextItemSelected(chosen);
                }
                break;
            }
            case "seek": {
                SeekBar seekBar = shown.findViewById(id("seekbar"));
                // The listener is called directly with fromUser true, as a drag would; on
                // Audio545163 a progress of 5000 shows as "0:05".
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(step[1]), true);
                break;
            }
            case "wait":
                // Advances the main-thread clock by that many milliseconds, running what falls
                // due, then settles.
                phone.wait(Integer.parseInt(step[1]));
                break;
            case "dialog": {
                // Acts on the newest dialog: "cancel" cancels it, "ok" taps the positive button
                // and any other word the negative one, which needs the dialog to be an
                // AlertDialog.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (step[1].equals("cancel")) {
                    dialog.cancel();
                } else {
                    ((AlertDialog) dialog).getButton(step[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                }
                break;
            }
            case "permission": {
                // Reads the screen's latest permission request, which must exist, since its
                // permissions are read below.
                ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
                boolean grant = step[1].equals("grant");
                for (String permission : request.requestedPermissions) {
                    if (grant) {
                        shadowOf(phone.app).grantPermissions(permission);
                    } else {
                        // After a denial the phone reports that the app should explain why it asks.
                        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                    }
                }
                // One result per requested permission, all granted or all denied as the step says.
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Answered as the phone's permission screen does, through the activity's result path,
                // so that the platform closes its request and the screen may ask again.
                shadowOf(shown).receiveResult(shown.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                break;
            }
            case "grant":
                // Grants without a request; the short name gets the platform prefix, e.g.
                // "grant:RECORD_AUDIO" grants "android.permission.RECORD_AUDIO".
                shadowOf(phone.app).grantPermissions("android.permission." + step[1]);
                break;
            case "settings":
                // Whether the app may modify system settings, as the system's settings screen sets it.
                shadowOf((AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                        Process.myUid(), phone.app.getPackageName(), step[1].equals("allow") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                break;
            case "return":
                // Back from the screen the app opened last, to the screen's onActivityResult.
                shadowOf(shown).receiveResult(lastStarted, Activity.RESULT_CANCELED, null);
                break;
            case "storage":
                // Sets the external storage state string that the app reads, such as "mounted" or
                // "removed".
                ShadowEnvironment.setExternalStorageState(step[1]);
                break;
            case "telephony":
                shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                        .setPhoneType(step[1].equals("none") ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
                break;
            case "restart":
                // Closing pauses, stops and destroys the screen, which saves its playlist, and the
                // reopen goes through the launcher tap as a user would.
                phone.close(shown);
                shown = phone.openFromLauncher(shown.getClass());
                break;
            case "notification": {
                // Reads the player service's last foreground notification, which must exist for
                // its extras to be read.
                Notification notification = shadowOf(phone.service(AudioService.class)).getLastForegroundNotification();
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    /**
     * Lists every posted notification's title as "[a, b]"; the separator is added only once the
     * builder holds more than the opening "[".
     */
    private String notifications() {
        StringBuilder titles = new StringBuilder("[");
        for (Notification n : shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.append(titles.length() > 1 ? ", " : "").append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        return titles.append("]").toString();
    }

    /**
     * Called after launch, after the screen opens and after each step, so every screenshot has a
     * matching text dump.
     */
    private void show(String screenName) throws Exception {
        System.out.println(Phone.describe(shown));
        AudioService player = phone.service(AudioService.class);
        AudioItem current = player.getCurrentItem();
        // The cache listing prints "null" when the audio_cache folder does not exist, since
        // File.list returns null there.
        System.out.println("phone: player " + player.getState() + (current != null ? " " + current.title
                + (player.isStreaming() ? " (from the network)" : "") : "")
                + "; cache " + java.util.Arrays.toString(new File(phone.app.getFilesDir(), "audio_cache").list())
                + "; notifications " + notifications());
        System.out.println("screenshot: " + Phone.screenshot(shown, screenName));
    }
}
