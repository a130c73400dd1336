/*
 * Device stand-in: the Android device, played by Robolectric. It launches MainActivity, reads one
 * command a line from standard input (tap TEXT, type TEXT, swipe TEXT, fling TEXT, back, grant,
 * deny, gps LAT LON, offline, online) and, after each, runs the main looper until the screen
 * settles and prints the texts that the screen shows: "* " marks a selected view, [name] an icon
 * or a described image, [edit: text] a text field, [bar N/M] a progress bar; one list row a line.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public Activity activity;
    private NetworkInfo network;
    private ShadowActivity.IntentForResult settings;
    private ShadowActivity.IntentForResult request;
    private List<String> rowLines;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static Device launch() throws InterruptedException {
        Device device = new Device();
        device.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((LocationManager) device.activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.network = device.connectivity().getActiveNetworkInfo();
        device.settle();
        return device;
    }

    @Test
    public void run() throws Exception {
        Device device = launch();
        device.print("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (device.command(line.trim())) {
                device.settle();
                device.print(line);
            }
        }
    }

    public boolean command(String line) {
        String[] words = line.split(" ", 2);
        String arg = (words.length > 1) ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "type": type(firstEditText(activity.getWindow().getDecorView()), arg); break;
            case "swipe": swipe(arg, 0, -20, -80, -160, -240, -240); break;
            case "fling": swipe(arg, 0, -10, -20, -30, -30); break;
            case "back": back(); break;
            case "grant": permission(true); break;
            case "deny": permission(false); break;
            case "gps": gps(arg.split(" ")); break;
            case "offline": shadowOf(connectivity()).setActiveNetworkInfo(null); break;
            case "online": shadowOf(connectivity()).setActiveNetworkInfo(network); break;
            case "": return false;
            default: System.out.println("unknown command: " + line); return false;
        }
        return true;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Runs the main looper until the screen stays the same for a while (at most about 24 s).
    public void settle() throws InterruptedException {
        String last = "";
        for (int same = 0, round = 0; (same < 6) && (round < 200); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = String.join("\n", screen());
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if ((started != null) && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
            request = started;
        } else if (started != null) {
            settings = started;
        }
    }

    private void print(String command) {
        System.out.println("> " + command);
        screen().forEach(line -> System.out.println("  " + line));
    }

    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        if (request != null) {
            lines.add("(system: the app asks for the location; grant or deny)");
        }
        if (settings != null) {
            lines.add("(system: " + settings.intent.getAction() + " open; back returns)");
        }
        dump(activity.getWindow().getDecorView(), lines);
        // Only the most recent dialog is printed and searched; an older dialog still showing
        // beneath it is left out, although a real screen would show both.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            lines.add("dialog:");
            dump(dialog.getWindow().getDecorView(), lines);
        }
        return lines;
    }

    private void dump(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if ((view.getParent() instanceof AbsListView) && (lines != rowLines)) {
            rowLines = new ArrayList<>();
            dump(view, rowLines);
            lines.add(String.join(" | ", rowLines));
            rowLines = null;
            return;
        }
        String item = describe(view);
        if (item != null) {
            lines.add((view.isSelected() && (rowLines == null)) ? "* " + item : item);
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            dump(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    private String describe(View view) {
        if (view instanceof EditText) {
            return "[edit: " + ((EditText) view).getText() + "]";
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            return ((TextView) view).getText().toString().replace("\n", " / ");
        }
        if (view instanceof SeekBar) {
            return "[bar " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "]";
        }
        if (view.getContentDescription() != null) {
            return "[" + view.getContentDescription() + "]";
        }
        if ((view instanceof ImageView) && (((ImageView) view).getDrawable() != null)) {
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if ((id > 0) && activity.getPackageName().equals(activity.getResources().getResourcePackageName(id))) {
                return "[" + activity.getResources().getResourceEntryName(id) + "]";
            }
        }
        return null;
    }

    // The first view that shows the text (or is described by it), in a dialog first.
    private View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = ((dialog != null) && dialog.isShowing()) ? find(dialog.getWindow().getDecorView(), text) : null;
        return (found != null) ? found : find(activity.getWindow().getDecorView(), text);
    }

    private View find(View view, String text) {
        String item = view.isShown() ? describe(view) : null;
        if ((item != null) && (item.equals(text) || item.equals("[" + text + "]") || item.startsWith(text + " / "))) {
            return view;
        }
        View found = null;
        for (int i = 0; view.isShown() && (view instanceof ViewGroup) && (found == null) && (i < ((ViewGroup) view).getChildCount()); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private void tap(String text) {
        View view = find(text);
        while ((view != null) && !view.isClickable()) {
            view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        }
        if (view == null) {
            System.out.println("nothing to tap: " + text);
        } else {
            // performClick runs the click listener directly, so unlike a real finger tap no touch
            // events, pressed state or OnTouchListener see it.
            view.performClick();
        }
    }

    private void type(View field, String text) {
        // The whole text is set in one step, where a keyboard would enter it character by
        // character, so text watchers fire only once.
        if (field != null) {
            ((EditText) field).setText(text);
        }
    }

    private View firstEditText(View view) {
        View found = ((view instanceof EditText) && view.isShown()) ? view : null;
        for (int i = 0; (view instanceof ViewGroup) && (found == null) && (i < ((ViewGroup) view).getChildCount()); i++) {
            found = firstEditText(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    // Drags the list row that shows the text to the left, one step each 16 ms.
    private void swipe(String text, float... steps) {
        View row = find(text);
        while ((row != null) && !(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        if (row == null) {
            System.out.println("no row shows: " + text);
            return;
        }
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i++) {
            int action = (i == 0) ? MotionEvent.ACTION_DOWN : (i == steps.length - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 16, action, row.getWidth() * 0.8f + steps[i], row.getHeight() / 2f, 0);
            row.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            // cancel() closes the dialog even when it was made not cancelable, unlike Dialog's own
            // back handling, which leaves such a dialog open.
            dialog.cancel();
        } else if (settings != null) {
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            settings = null;
        } else if (!activity.getFragmentManager().popBackStackImmediate()) {
            // what Activity.onBackPressed does; Robolectric's stand-in for it only finishes
            activity.finish();
        }
    }

    // The answer to the open permission request, or else the switch in the app's settings.
    private void permission(boolean granted) {
        if (granted) {
            // Only fine location changes in the app's permission state, yet every name in the
            // request gets the same answer, so any other permission asked alongside it keeps its
            // old state.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (request != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            Intent asked = request.intent;
            request = null;
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        }
    }

    private void gps(String[] latLon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
