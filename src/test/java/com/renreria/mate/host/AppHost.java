/*
 * Drives the app inside Robolectric from a script of actions, one verb and its argument per line,
 * and prints each action and what the app does in answer. run reads the script, launch prepares
 * the simulated device and opens the launch screen, and each line then goes through act and then
 * settle. settle idles the main looper, turns started activities and services into controllers,
 * removes finishing screens and passes on their results, and lets a pending permission request be
 * noticed. The screen stack, the dialogs Robolectric records as shown and the pending permission
 * request are shared state, and the finders, clickers and printers act on the top screen and the
 * dialog over it.
 */
package com.renreria.mate.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.CalendarContract;
import android.view.inputmethod.EditorInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The host side of the start command: Robolectric creates the Application named in the manifest
 * and the launcher Activity, then this class follows the action file line by line. It holds no
 * logic of the app: it only clicks, types, presses back, waits and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Key of the system property whose value is the path of the action script that run reads.
     */
    static final String ACTIONS = "mate.actions";

    /**
     * Open screens, oldest first; the last entry is the top screen that top, roots and find work
     * on. open appends, settle removes finishing entries, and closeAll empties the list.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Running services keyed by class name, so a second start of the same class reuses its
     * controller; settle removes and destroys an entry when its service is stopped.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * How many toasts printToasts has already accounted for, so that only a newer toast gets
     * printed.
     */
    private int toastsSeen;
    /**
     * Also acts as the first-launch mark: launch installs providers and the other apps only while
     * this is null, so restart does not create them a second time.
     */
    private CalendarProvider calendar;
    /**
     * permissionSeen is the last request looked at, compared by identity so the same request is
     * not reported on every settle; permissionAsked is the request awaiting allow or deny, and it
     * is null once answered.
     */
    private ShadowActivity.PermissionsRequest permissionSeen, permissionAsked;
    /**
     * The screen that made the pending request; the answer goes to it even if another screen is on
     * top by then.
     */
    private Activity permissionAsker;
    /**
     * Drawing surface reused across frames by drawFrames, replaced only when a root view is larger
     * than it.
     */
    private Canvas frame;

    @Test
    public void run() throws Exception {
        // The whole script is read before the app starts, so a missing or unset path fails the run
        // before any screen opens.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(ACTIONS)), StandardCharsets.UTF_8);
        launch();
        for (String raw : lines) {
            String line = raw.trim();
            // Blank lines and lines starting with # are comments and are not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The verb ends at the first space: "type title Weekly plan" gives verb "type" and arg
            // "title Weekly plan".
            int space = line.indexOf(' ');
            String verb = space < 0 ? line : line.substring(0, space);
            String arg = space < 0 ? "" : line.substring(space + 1).trim();
            act(verb, arg);
            // Settling after each action puts new screens, dialogs and services in place before
            // the next line looks for views.
            settle();
        }
    }

    private void act(String verb, String arg) throws Exception {
        // These verbs need a screen and would fail in top() on an empty stack, so they are
        // reported and skipped; the other verbs, such as wait, restart or server, still run.
        if (stack.isEmpty() && java.util.Arrays.asList("click", "longclick", "enter", "type", "back", "draw", "menu", "dialog", "screen", "png").contains(verb)) {
            System.out.println("[host] no screen is open");
            return;
        }
        switch (verb) {
            case "click": click(find(arg)); break;
            case "longclick": find(arg).performLongClick(); break;
            case "enter": enter((TextView) find(arg)); break;
            case "allow": answerPermissions(true); break;
            case "deny": answerPermissions(false); break;
            case "type": {
                // The first word of the argument names the field for find, and the rest, spaces
                // included, becomes its text: "type title Weekly plan" writes "Weekly plan" into
                // the view found by "title".
                int space = arg.indexOf(' ');
                View field = find(arg.substring(0, space));
                ((EditText) field).setText(arg.substring(space + 1));
                break;
            }
            case "back": back(); break;
            case "draw": draw(arg); break;
            case "menu": menu(arg); break;
            case "dialog": dialogButton(arg); break;
            // Without an argument the wait lasts 500 ms.
            case "wait": waitFor(arg.isEmpty() ? 500 : Long.parseLong(arg)); break;
            case "screen": printScreen(); break;
            case "toasts": printToasts(); break;
            case "png": png(arg); break;
            case "restart": restart(); break;
            case "example": example(arg.split("\\s+")); break;
            case "server": server(arg, null); break;
            case "server-as": {
                // "server-as EMAIL PASSWORD METHOD PATH [BODY]": the split keeps the request part
                // whole for server, and the sign-in's token, or null when the sign-in failed, goes
                // with it.
                String[] words = arg.split(" ", 3);
                server(words[2], signIn(words[0], words[1]));
                break;
            }
            default: System.out.println("[host] unknown action: " + verb);
        }
    }

    private void back() {
        // A dialog over the top screen takes the back key first, and the screen gets it only when
        // no such dialog shows.
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        // The system back key reaches the Activity's own onBackPressed (and through it the dispatcher).
        top().onBackPressed();
    }

    /**
     * Throws on an empty stack, which is why act checks the stack before the verbs that use it.
     */
    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The machine's Bluetooth is on: the stand-in pad (stubs/com/renreria/smartpad) is reached through it.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The machine's disk has room (2 GB in 4 KB blocks) for the app's files.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 19, 1 << 19, 1 << 19);
        // The phone is online and its location services are on.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Empty capabilities with only INTERNET added are attached to the active network, so the
        // app's connectivity checks report it as online.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Skipped on a restart, when the providers and the other apps are already in place.
        if (calendar == null) {
            // The app's content providers start with it, as on a phone (androidx.startup's makes
            // ProcessLifecycleOwner follow the app's screens).
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Each provider declared in the manifest is created from its class name.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create();
            }
            installOtherApps(app);
            // When the OlderInstall property is set, its value is handed to OlderInstall.install
            // as a file before the first screen opens.
            if (System.getProperty(OlderInstall.PROPERTY) != null) {
                OlderInstall.install(app, new java.io.File(System.getProperty(OlderInstall.PROPERTY)));
            }
        }
        // The launcher intent comes from the package manager, and settle follows whatever the
        // first screen starts during its setup.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        settle();
    }

    /**
     * Other apps of the phone: one stand-in target takes the intents the app sends out (shares, links,
     * mails, the calendar insert), which the host prints; the calendar provider keeps the events.
     */
    private void installOtherApps(Application app) throws Exception {
        // A single component takes the place of every outside app, so intents the app sends out
        // resolve instead of failing for want of a handler.
        ComponentName target = new ComponentName("com.renreria.host.target", "com.renreria.host.target.Target");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(target);
        // For each of five actions, two filters are added: one matching any MIME type for typed
        // intents and one matching the listed data schemes for links; both carry DEFAULT and
        // BROWSABLE so that implicit and browsable intents both match.
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_VIEW,
                Intent.ACTION_INSERT, Intent.ACTION_SENDTO}) {
            IntentFilter typed = new IntentFilter(action, "*/*");
            IntentFilter links = new IntentFilter(action);
            for (String scheme : new String[] {"http", "https", "mailto", "market", "content", "file"}) {
                links.addDataScheme(scheme);
            }
            for (IntentFilter filter : new IntentFilter[] {typed, links}) {
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addCategory(Intent.CATEGORY_BROWSABLE);
                packages.addIntentFilterForActivity(target, filter);
            }
        }
        // Registered under the calendar authority, so calendar queries and inserts the app makes
        // go to this provider.
        calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            // The screen class is loaded by name from the intent's component, as settle passes
            // only intents addressed to the app's own package.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // An intent with CLEAR_TASK first closes every open screen, so the new one is alone on
            // the stack.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                closeAll();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup takes the new screen through create, start and resume until it is visible.
            controller.setup();
            System.out.println("[host] opened " + type.getSimpleName());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] can't open " + e.getMessage() + ": not in the build");
        }
    }

    /** Runs the main looper, opens the app's Activities that were started, closes finished ones. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Each round handles at most one event (a started screen, a started or stopped service, or
        // one finishing screen) and then loops again, so up to 20 chained events settle within one
        // action; the loop ends early once nothing is left.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ComponentName component = next.getComponent();
                // Only intents addressed to the app's own package open as screens; any other
                // started intent is printed as sent out.
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    open(next);
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    // (a permission request shows as the system's dialog below)
                    System.out.println("[host] intent sent out: " + describe(next));
                }
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                // The stopped service is found by class name; a stop for a service not in the map
                // is ignored.
                ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
                if (running != null) {
                    running.destroy();
                }
                continue;
            }
            // This is the point where permissionAsked picks up a new request; it returns false
            // both when nothing is new and when a dialog now waits for allow or deny.
            if (stack.isEmpty() || permissionAsked(app)) {
                break;
            }
            // Scans from the top down for the highest screen that is finishing.
            int finishing = -1;
            for (int i = stack.size() - 1; i >= 0 && finishing < 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finishing = i;
                }
            }
            if (finishing >= 0) {
                // Only a closed top screen hands its result on: with stack [Main, Edit] and Edit
                // finishing with RESULT_OK, Edit is destroyed, Main resumes and receives Edit's
                // intent, code and data. A finishing screen below the top is just removed.
                boolean wasTop = finishing == stack.size() - 1;
                ActivityController<? extends Activity> done = stack.remove(finishing);
                // Result code and data are read before destroy, while the shadow still holds them.
                int code = shadowOf(done.get()).getResultCode();
                Intent data = shadowOf(done.get()).getResultIntent();
                done.pause().stop().destroy();
                System.out.println("[host] closed " + done.get().getClass().getSimpleName());
                if (!stack.isEmpty() && wasTop) {
                    stack.get(stack.size() - 1).resume();
                    shadowOf(top()).receiveResult(done.getIntent(), code, data);
                }
                continue;
            }
            break;
        }
        // With screens left, frames are drawn so that views get laid out and drawing-driven
        // animations advance before the next action.
        if (stack.isEmpty()) {
            System.out.println("[host] no screen left open");
        } else {
            drawFrames();
        }
    }

    /** Frames are drawn as on a phone, so animations that run while drawing (a pager's scroll) go on to their end. */
    private void drawFrames() {
        // At most 100 frames of 16 ms each, about 1.6 s of app time; the loop stops at the first
        // frame after which no root is dirty or waiting for layout.
        for (int i = 0; i < 100; i++) {
            boolean dirty = false;
            for (View root : roots()) {
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    // The bitmap only grows; what is drawn on it is not kept, because drawing is
                    // done for its side effects on the views.
                    if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                        frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
                    }
                    root.draw(frame);
                }
            }
            // Advancing the clock 16 ms between frames runs the frame callbacks and delayed work
            // that animations post.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            for (View root : roots()) {
                dirty |= root.isDirty() || root.isLayoutRequested();
            }
            if (!dirty) {
                return;
            }
        }
    }

    /**
     * A runtime permission the top screen asked for shows as the system's dialog, answered by
     * 'allow' or 'deny'; permissions already granted are answered at once, as Android does.
     * True when it was answered (the looper has work again).
     */
    private boolean permissionAsked(Application app) {
        // Robolectric keeps only the last request of the top screen, so identity against
        // permissionSeen tells a new request from one already handled.
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == permissionSeen) {
            return false;
        }
        permissionSeen = request;
        permissionAsked = request;
        permissionAsker = top();
        // If any requested permission is not granted, the whole request is printed as a dialog and
        // waits for the script's allow or deny: a request for CAMERA and RECORD_AUDIO with only
        // CAMERA granted lists both.
        for (String permission : request.requestedPermissions) {
            if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("[host] permission dialog: " + String.join(", ", request.requestedPermissions) + " (allow / deny)");
                return false;
            }
        }
        // Every permission is already granted, so the request is answered at once without a dialog
        // line.
        answerPermissions(true);
        return true;
    }

    private void answerPermissions(boolean allow) {
        // allow or deny with no pending request only prints a note.
        if (permissionAsked == null) {
            System.out.println("[host] no permission dialog shows");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = permissionAsked.requestedPermissions;
        int[] results = new int[permissions.length];
        // allow grants each permission; deny changes no grant and only turns on the rationale.
        // Results are read back from checkSelfPermission, so denying a permission already granted
        // still reports it as granted.
        for (int i = 0; i < permissions.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                // After a denial Android offers the app a rationale for the next request.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
            }
            results[i] = app.checkSelfPermission(permissions[i]);
        }
        int code = permissionAsked.requestCode;
        // Cleared before the callback, so a second allow or deny finds no dialog.
        permissionAsked = null;
        // The answer goes to the screen that asked, which may no longer be the top one.
        permissionAsker.onRequestPermissionsResult(code, permissions, results);
    }

    /** Runs a service of the app that was started, the way Android would: created once, then each start delivered. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> running = services.get(name);
            if (running == null) {
                // The service is built and created only on its first start, then kept in the map
                // for later starts and for the stop.
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, running);
                System.out.println("[host] started " + running.get().getClass().getSimpleName());
            }
            // Each start, the first included, reaches onStartCommand with flags 0 and the number
            // of running services as the start id: the first service's first start gets id 1.
            running.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            System.out.println("[host] can't start " + name + ": not in the build");
        }
    }

    private void closeAll() {
        // Closes from the top down, skipping screens already destroyed, and then empties the
        // stack.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        stack.clear();
    }

    /**
     * Running services and the Application stay as they are; only the screens are closed, and
     * launch reapplies the device state and opens the launch screen again.
     */
    private void restart() throws Exception {
        closeAll();
        System.out.println("[host] app restarted");
        launch();
    }

    /** Runs a library's example: the static main(String[]) of the class named first, in the running app. */
    private static void example(String[] words) throws Exception {
        // "example CLASS ARGS..." calls the static main by reflection; the cast to Object passes
        // the remaining words as one array instead of spreading them as varargs.
        Class.forName(words[0]).getMethod("main", String[].class)
                .invoke(null, (Object) java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    private void waitFor(long millis) throws InterruptedException {
        // Bounded by the wall clock: each 20 ms step moves the app's clock 20 ms and also sleeps
        // 20 ms, so threads outside the looper get real time too; "wait 100" takes five steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves with the wait, so delayed work (timeouts, retries) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs whatever came due in the last step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The top screen's window first and the dialog over it, if any, last, so the last root is the
     * one in front.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        Dialog dialog = shownDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The topmost dialog still shown over the top screen: a screen opened above hides its dialogs. */
    private Dialog shownDialog() {
        // Shown dialogs are recorded in order, so scanning from the end finds the most recently
        // shown one over the top screen.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (showsOverTop(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The dialog's context is unwrapped until an Activity or a context that wraps nothing else is
     * reached; the dialog counts as over the top when it is showing and either its owner is the
     * top screen or no Activity owns it.
     */
    private boolean showsOverTop(Dialog dialog) {
        android.content.Context owner = dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return dialog.isShowing() && (!(owner instanceof Activity) || owner == top());
    }

    /** A view by its id name, else by its text; dialogs first. */
    private View find(String key) {
        // Roots are searched from front to back, so a dialog's view wins over a view of the screen
        // behind it.
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            // The key is first looked up as an id name in the app's package.
            int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
            View v = id != 0 ? roots.get(i).findViewById(id) : null;
            // Only when the app has no id of that name is the platform's package tried, so
            // "button1" can reach a platform dialog's positive button.
            if (v == null && id == 0) {
                id = top().getResources().getIdentifier(key, "id", "android");
                v = id != 0 ? roots.get(i).findViewById(id) : null;
            }
            // With no id match in this root, a visible view whose text equals the key is searched
            // for.
            if (v == null) {
                v = byText(roots.get(i), key);
            }
            if (v != null) {
                return v;
            }
        }
        // The exception is not caught here, so it leaves run and ends the script.
        throw new IllegalArgumentException("no view with id or text: " + key);
    }

    /**
     * Depth-first in child order, skipping views that are not visible together with their
     * children; the first TextView whose whole text equals the key, ignoring case, is returned.
     */
    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(View v) {
        List<View> roots = roots();
        // The view must be shown, enabled and in the front root; the message names the first of
        // these checks that failed.
        if (!v.isShown() || !v.isEnabled() || v.getRootView() != roots.get(roots.size() - 1)) {
            System.out.println("[host] not clicked: the view is " + (!v.isShown() ? "hidden" : v.isEnabled() ? "under a dialog" : "disabled"));
            return;
        }
        View target = v;
        // Climbs from the view to its nearest clickable ancestor, the way a touch on it would be
        // handled; if a parent on the way is a list, the item click goes through the list with the
        // item's position and id instead.
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
        if (target != null && !target.isEnabled()) {
            System.out.println("[host] not clicked: the view is disabled");
            return;
        }
        (target != null ? target : v).performClick();
    }

    /** The keyboard's action key on the field: its IME action (Search, Done ...), else Done. */
    private static void enter(TextView field) {
        // The action bits of the field's IME options pick the action; a field with no action set
        // gets Done.
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
    }

    /** A finger drawn over the view NAME through the points "x,y" (in the view's pixels). */
    private void draw(String arg) {
        // "draw NAME x1,y1 x2,y2 x3,y3": the first point is DOWN, the last is UP and those between
        // are MOVE, with event times 16 ms apart, so the three points go out at +16, +32 and +48
        // ms.
        String[] parts = arg.split("\\s+");
        View view = find(parts[0]);
        long time = android.os.SystemClock.uptimeMillis();
        for (int i = 1; i < parts.length; i++) {
            String[] xy = parts[i].split(",");
            int action = i == 1 ? android.view.MotionEvent.ACTION_DOWN
                    : i == parts.length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time + i * 16L, action,
                    Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void menu(String key) {
        // The menu item is looked up by its id name in the app's package and clicked through the
        // top screen's options menu.
        int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no menu item id: " + key);
        }
        shadowOf(top()).clickMenuItem(id);
    }

    /**
     * AppCompat and platform alert dialogs are different classes, so each is handled in its own
     * branch.
     */
    private void dialogButton(String which) {
        Dialog dialog = shownDialog();
        if (dialog instanceof AlertDialog) {
            int button = "negative".equals(which) ? AlertDialog.BUTTON_NEGATIVE
                    : "neutral".equals(which) ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE;
            // Only the words positive, negative and neutral press a dialog button.
            if (which.equals("positive") || which.equals("negative") || which.equals("neutral")) {
                ((AlertDialog) dialog).getButton(button).performClick();
                return;
            }
        } else if (dialog instanceof android.app.AlertDialog) {
            int button = "negative".equals(which) ? android.app.AlertDialog.BUTTON_NEGATIVE
                    : "neutral".equals(which) ? android.app.AlertDialog.BUTTON_NEUTRAL : android.app.AlertDialog.BUTTON_POSITIVE;
            if (which.equals("positive") || which.equals("negative") || which.equals("neutral")) {
                ((android.app.AlertDialog) dialog).getButton(button).performClick();
                return;
            }
        }
        // Any other word, or a dialog that is not an alert dialog, goes through find and click, so
        // "dialog OK" clicks a view whose text is OK.
        click(find(which));
    }

    private void printScreen() {
        System.out.println("[screen] " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                System.out.println("[screen] dialog:");
            }
            // Each root is printed as a tree indented by depth, and the roots after the first are
            // the dialog.
            print(roots.get(i), 1);
        }
    }

    private void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("[screen] ");
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids that the resources do not know throw here, and the line is printed without a
                // name.
                String name = v.getResources().getResourceEntryName(v.getId());
                if (!name.isEmpty()) {
                    line.append(" #").append(name);
                }
            } catch (Exception ignored) {
                // an id made in code
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (!v.isEnabled()) {
            line.append(" [disabled]");
        }
        if (v instanceof CompoundButton) {
            // Switches and check boxes also show their checked state.
            line.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), depth + 1);
            }
        }
    }

    private void printToasts() {
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only the latest toast's text is printed, however many were shown since the last call:
        // with 3 seen and 5 shown now, only the fifth is printed.
        if (toasts.size() > toastsSeen) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        toastsSeen = toasts.size();
    }

    private void png(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1×1, because a bitmap cannot have zero width or height before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The windows above the screen (dialogs, bottom sheets) at their places, over the dim they ask for.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (showsOverTop(dialog)) {
                android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                if ((params.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // The dim amount sets the alpha of a black fill: a dimAmount of 0.6 gives
                    // alpha round(153.0) = 153.
                    canvas.drawColor(android.graphics.Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                }
                // Placed by its gravity and offsets, and kept within the screen, as the window manager does.
                View window = dialog.getWindow().getDecorView();
                int gravity = android.view.Gravity.getAbsoluteGravity(params.gravity, window.getLayoutDirection());
                android.graphics.Rect screen = new android.graphics.Rect(0, 0, root.getWidth(), root.getHeight());
                android.graphics.Rect at = new android.graphics.Rect();
                // The window's size is placed in the screen rectangle by gravity and offsets, and
                // applyDisplay then moves it inside the screen's bounds.
                android.view.Gravity.apply(gravity, window.getWidth(), window.getHeight(), screen, params.x, params.y, at);
                android.view.Gravity.applyDisplay(gravity, screen, at);
                canvas.save();
                canvas.translate(at.left, at.top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The file is written where the script names it, relative to the test's working directory.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + file);
    }

    /** Signs in at the stand-in server as another client of the account would: its session token, else null. */
    private static String signIn(String email, String password) throws Exception {
        // The email and password are posted as JSON to the login path under the server base given
        // by the "mate.server" property.
        String body = new org.json.JSONObject().put("email", email).put("password", password).toString();
        okhttp3.Request request = new okhttp3.Request.Builder().url(System.getProperty("mate.server") + "/nimbus/login")
                .post(okhttp3.RequestBody.create(body, okhttp3.MediaType.get("application/json"))).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            System.out.println("[host] server answered " + response.code() + " to the sign-in of " + email);
            // The status is printed in both cases, and the token field of the JSON body is read
            // only on a 2xx answer.
            return response.isSuccessful() ? new org.json.JSONObject(response.body().string()).getString("token") : null;
        }
    }

    /**
     * Sends the stand-in server a request as another client would: "METHOD PATH [BODY]"; in PATH,
     * "{note:N}" stands for the cloud id of the library's Nth note (1 = the first shown). With a
     * session token, as a signed-in client of its account.
     */
    private void server(String arg, String token) throws Exception {
        // At most three parts, so the JSON body keeps its spaces.
        String[] parts = arg.split(" ", 3);
        java.util.regex.Matcher note = java.util.regex.Pattern.compile("\\{note:(\\d+)}").matcher(parts[1]);
        StringBuffer path = new StringBuffer();
        // Each {note:N} is replaced in turn, with the note list read again from the database for
        // each match and entries without a note dropped; N counts from 1, so "{note:2}" becomes
        // the id of the second remaining entry.
        while (note.find()) {
            List<com.renreria.mate.model.LibraryNote> notes = new ArrayList<>(com.renreria.mate.persistence.DatabaseManager
                    .getInstance(RuntimeEnvironment.getApplication()).getNotesCollection().getNotes());
            notes.removeIf(n -> n.getNote() == null);
            note.appendReplacement(path, String.valueOf(notes.get(Integer.parseInt(note.group(1)) - 1).getNote().getNimbusId()));
        }
        note.appendTail(path);
        // Without a third part the request carries no body.
        okhttp3.RequestBody body = parts.length < 3 ? null : okhttp3.RequestBody.create(parts[2], okhttp3.MediaType.get("application/json"));
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(System.getProperty("mate.server") + path).method(parts[0], body);
        if (token != null) {
            // The session token from signIn is sent as a bearer token.
            request.header("Authorization", "Bearer " + token);
        }
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request.build()).execute()) {
            System.out.println("[host] server answered " + response.code() + " to " + parts[0] + " " + path);
        }
    }

    private static String describe(Intent intent) {
        // Builds action, data, type, component and extras in that order; an extra that is itself
        // an Intent, such as a chooser's target, is described in brackets, e.g.
        // "android.intent.action.SEND type=text/plain android.intent.extra.TEXT=hello".
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            s.append(" ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                s.append(" ").append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return s.toString();
    }
}
