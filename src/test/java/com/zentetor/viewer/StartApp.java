package com.zentetor.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.ftpserver.FtpServer;

import com.zentetor.camera.WifiCamera;
import com.zentetor.camera.WifiCameraHost;
import com.zentetor.meter.StandInMeter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.zentetor.camera.AddOnCamera;
import com.zentetor.camera.Borescope;
import com.zentetor.camera.UsbStandIn;
import com.zentetor.camera.UvcCamera;

/**
 * The start command (README "Start"): does the host's part only. It starts the manifest's launcher
 * activity, with the intent -Daction / -Ddata / -Dtype as another app would send it (SEND puts
 * the data into EXTRA_STREAM), takes the steps -Dtap (comma-separated, "\," for a comma: a text to
 * tap, "long:TEXT", "type:TEXT", "back", "swipe", "touch", "drag:X1:Y1:X2:Y2" in the screenshot's pixels), follows the activities the app starts
 * and hands their results back, allows the permissions it asks for, then writes target/screen.png
 * and prints the texts on screen and the notifications.
 * -Dseed=DIR first copies DIR into the working folder, -Dkeep=DIR copies it out at the end.
 * -Dftp=DIR serves DIR on the FTP server at 127.0.0.2 (LocalFtpServer) to user "user", password
 * "secret", and to the sample account. -Dmeter=NAME puts the stand-in meter NAME in reach; the
 * steps "meter log" and "meter photo" press its buttons; -Daddon plugs the stand-in add-on camera
 * in, the step "unplug" unplugs the USB devices; -Dusbcamera=NAME plugs the stand-in USB camera
 * NAME in; -Dcamera=NAME switches the stand-in Wi-Fi camera NAME on (WifiCameraHost), the step
 * "shutter" presses its own button (it stores an image), "camera off" switches it off. The step
 * "wait" draws the screen and lets 12 seconds pass on the app's clock, 3 on the machine's (a search
 * for meters takes 10, the USB search looks every 2).
 * Not named *Test, so a plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the screenshot's size
public class StartApp {

    /** The activities started, the one in front first, and the requests that started them. */
    private static final LinkedList<ActivityController<? extends Activity>> activities = new LinkedList<>();
    private static final LinkedList<ShadowActivity.IntentForResult> requests = new LinkedList<>();

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        Intent intent = new Intent(launcher);
        String action = System.getProperty("action");
        if (action != null && !action.isEmpty()) {
            intent = new Intent(action);
            Uri data = System.getProperty("data") != null ? Uri.parse(System.getProperty("data")) : null;
            if (Intent.ACTION_SEND.equals(action)) {
                intent.putExtra(Intent.EXTRA_STREAM, data);
                intent.setType(System.getProperty("type", "image/jpeg"));
            } else if (data != null) {
                intent.setDataAndType(data, System.getProperty("type"));
            }
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), start.getName());
        if (System.getProperty("seed", "").length() > 0) {
            copy(Paths.get(System.getProperty("seed")), Paths.get(SDManager.getSysPath()));
        }

        WifiCamera camera = System.getProperty("camera", "").length() > 0 ? WifiCameraHost.start(System.getProperty("camera")) : null;
        if (camera != null) {
            // the phone's clock shows the time of day, as the camera's does (a sync on connecting
            // imports what the camera stored since the last one, two minutes before it)
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        }
        FtpServer ftp = System.getProperty("ftp", "").length() > 0 ? LocalFtpServer.start(System.getProperty("ftp"), "user", "secret") : null;
        if (System.getProperty("meter", "").length() > 0) {
            StandInMeter.start(RuntimeEnvironment.getApplication(), System.getProperty("meter"));
        }
        if (System.getProperty("addon") != null) {
            plugIn(new AddOnCamera());
        }
        if (System.getProperty("usbcamera", "").length() > 0) {
            // the camera's storage is its mass storage; it has taken two images
            File storage = WifiCameraHost.storage();
            System.setProperty("libaums.folder", storage.getPath());
            UvcCamera usbCamera = new UvcCamera(System.getProperty("usbcamera"), storage);
            usbCamera.resources.tick(System.currentTimeMillis());
            usbCamera.resources.store();
            usbCamera.resources.tick(System.currentTimeMillis() + 5000);
            usbCamera.resources.store();
            plugIn(usbCamera);
        }
        if (Boolean.getBoolean("borescope")) {
            borescope();
        }
        activities.push(Robolectric.buildActivity(start, intent).setup());
        follow();
        String tap = System.getProperty("tap");
        for (String step : tap == null || tap.isEmpty() ? new String[0] : tap.split("(?<!\\\\),")) {
            step = step.replace("\\,", ",");
            System.out.println("== " + step);
            List<View> windows = windows();
            if (step.equals("swipe")) {
                View root = top().getWindow().getDecorView();
                drag(root, root.getWidth() * 9 / 10, root.getHeight() / 2, root.getWidth() / 10, root.getHeight() / 2);
            } else if (step.startsWith("drag:")) {
                // screen pixels, as the screenshot shows them, to the window in front
                String[] at = step.split(":");
                View front = windows.get(windows.size() - 1);
                Rect frame = frame(front);
                drag(front, Integer.parseInt(at[1]) - frame.left, Integer.parseInt(at[2]) - frame.top,
                        Integer.parseInt(at[3]) - frame.left, Integer.parseInt(at[4]) - frame.top);
            } else if (step.equals("touch")) {
                touch(top().getWindow().getDecorView());
            } else if (step.equals("wait")) {
                // The screen is drawn meanwhile, as a device does (scrolls end, views hear of it);
                // 12 s pass on the app's clock (a search for meters takes 10), 3 s on the machine's
                // (the USB search looks every 2 s).
                top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
                top().getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
                for (int i = 0; i < 120; i++) {
                    Thread.sleep(25);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
            } else if (step.equals("unplug")) {
                unplug();
            } else if (step.equals("back")) {
                // The system Back goes to the window in front: a menu, a dialog or the activity.
                windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                windows.get(windows.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.startsWith("type:")) {
                View field = windows.get(windows.size() - 1).findFocus();
                if (!(field instanceof EditText)) {
                    field = findField(windows.get(windows.size() - 1), true);
                }
                if (field == null) {
                    // a field already filled (a name to change): its text is replaced
                    field = findField(windows.get(windows.size() - 1), false);
                }
                if (field == null) {
                    throw new AssertionError("no text field to type into");
                }
                ((EditText) field).setText(step.substring(5));
            } else if (step.startsWith("long:")) {
                tap(step.substring(5), true);
            } else if (step.equals("shutter")) {
                camera.resources.store();
            } else if (step.equals("camera off")) {
                camera.stop();
            } else if (step.startsWith("meter ")) {
                StandInMeter.get().press(step.substring(6));
            } else {
                tap(step, false);
            }
            follow();
        }

        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // drawn as a device draws frames: scrolls under way (a pager's) end while drawing, and
        // what the app does before a frame is drawn runs in between
        for (int frame = 0; frame < 3; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            screen.eraseColor(0);
            decor.draw(canvas);
            decor.getViewTreeObserver().dispatchOnPreDraw();
        }
        drawSurfaces(decor, canvas);
        // the windows over it (dialogs, menus) where the device puts them, dimming what lies below
        for (View window : windows()) {
            if (window != decor && window.isShown()) {
                android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
                if ((params.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(android.graphics.Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
                }
                Rect frame = frame(window);
                canvas.save();
                canvas.translate(frame.left, frame.top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(decor);
        for (View window : windows()) {
            if (window != decor && window.isShown()) {
                System.out.println("== over it:");
                printTexts(window);
            }
        }
        for (android.app.Notification notification : shadowOf(top().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println("(notification) " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("== the activity finished");
        }
        System.out.println("== screenshot: target/screen.png");
        if (System.getProperty("keep", "").length() > 0) {
            copy(Paths.get(SDManager.getSysPath()), Paths.get(System.getProperty("keep")));
            System.out.println("== working folder copied to " + System.getProperty("keep"));
        }
        if (ftp != null) {
            ftp.stop();
        }
        Borescope.stop();
        if (camera != null) {
            camera.stop();
        }
    }

    private static Activity top() {
        return activities.peek().get();
    }

    /**
     * Settles, then does what Android does with the activities the app starts: the one in front
     * pauses and the new one is shown; one that finishes gives its result to the one below (if it
     * was started for one), which is then resumed. Other intents are printed.
     */
    private static void follow() throws Exception {
        settle();
        while (true) {
            // The user allows the permissions that the app asks for.
            ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
            if (asked != null && top().checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                System.out.println("(allowed) " + String.join(" ", asked.requestedPermissions));
            }
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                // The system hides a stopped activity's window and shows it again on its return.
                activities.peek().pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
                requests.push(started);
                activities.push(Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup());
                // A screen that shows nothing works in the background (a sign-in): it is waited for.
                for (int i = 0; i < 20 && !top().isFinishing() && ((ViewGroup) top().findViewById(android.R.id.content)).getChildCount() == 0; i++) {
                    settle();
                }
            } else if (started != null) {
                Intent inner = Intent.ACTION_CHOOSER.equals(started.intent.getAction()) ? started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
                System.out.println("(started) " + started.intent.getAction() + " " + inner.getAction() + " " + inner.getType() + " "
                        + (inner.getData() != null ? inner.getData() : inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
                continue;
            } else if (top().isFinishing() && activities.size() > 1) {
                Activity done = activities.pop().pause().stop().destroy().get();
                // The system removes its windows, such as a dialog still open.
                ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance"), "closeAll",
                        ClassParameter.from(IBinder.class, ReflectionHelpers.callInstanceMethod(done, "getActivityToken")),
                        ClassParameter.from(String.class, done.getClass().getName()), ClassParameter.from(String.class, "Activity"));
                ShadowActivity.IntentForResult request = requests.pop();
                if (request.requestCode >= 0) {
                    shadowOf(top()).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                activities.peek().restart().resume().get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            } else {
                return;
            }
            settle();
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        for (Path file : (Iterable<Path>) Files.walk(from)::iterator) {
            if (Files.isDirectory(file)) {
                Files.createDirectories(to.resolve(from.relativize(file).toString()));
            } else {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Starts the stand-in borescope and puts the device on its Wi-Fi "Borescope": connected, at
     * 127.0.0.1, the DHCP gateway the borescope (127.0.0.1) with no DNS servers.
     */
    public static void borescope() throws Exception {
        Borescope.start();
        WifiCameraHost.joinWifi("Borescope", 0);
    }

    /** Plugs a stand-in USB camera in: the UsbManager lists it, with the app's permission. */
    public static void plugIn(UsbStandIn camera) {
        camera.register();
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera.getDevice(), true);
    }

    /** Unplugs the USB devices, with the broadcast Android sends. */
    private static void unplug() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(device);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /**
     * Lets the app's threads post their results, then runs what they posted, a millisecond
     * apart, so that animations that post themselves again come to their end; the app's clock
     * goes on while it waits (animations drawn frame by frame, like a page scrolling, end).
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                Thread.sleep(200);
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            }
            for (int n = 0; n < 5000 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /**
     * Taps (or long-presses) the view showing the text, or described by it, in the window in front
     * first: one that can be tapped before one that can't, one on screen before one that is not
     * (like a row of the closed drawer), then one that a list holds out of sight, scrolled to.
     */
    private static void tap(String text, boolean longPress) {
        List<View> windows = windows();
        View target = null;
        for (int pass = 0; pass < 5 && target == null; pass++) {
            for (int i = windows.size() - 1; i >= 0 && target == null; i--) {
                target = pass == 2 ? scrollTo(windows.get(i), text) : findText(windows.get(i), text, pass == 0 || pass == 3, pass < 2);
            }
        }
        if (target == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()));
        View item = target;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof Spinner && !longPress) {
            ((View) item.getParent()).performClick();
        } else if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            if (!longPress) {
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
            } else if (list instanceof AbsListView) {
                ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress", ClassParameter.from(View.class, item),
                        ClassParameter.from(int.class, position), ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
            }
        } else {
            // A row's text sits inside the clickable view.
            while (!(longPress ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            if (longPress) {
                target.performLongClick();
            } else {
                target.performClick();
            }
        }
    }

    /** The root views of the windows of the activity in front, the one in front last. */
    private static List<View> windows() {
        List<View> all = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance"), "mViews");
        return all.subList(Math.max(0, all.indexOf(top().getWindow().getDecorView())), all.size());
    }

    /** Scrolls the lists and grids shown in the window page by page to the view showing the text. */
    private static View scrollTo(View view, String text) {
        if (view instanceof AbsListView && view.isShown()) {
            AbsListView list = (AbsListView) view;
            for (int position = 0; position < list.getCount(); position = Math.max(position + 1, list.getLastVisiblePosition())) {
                list.setSelection(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = findText(list, text, true, true);
                if (found != null) {
                    return found;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollTo(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drawn from one point of the window to another, resting before it lifts. */
    private static void drag(View root, int fromX, int fromY, int toX, int toY) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 8; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 8, fromY + (toY - fromY) * i / 8, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, toX, toY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Where the window lies on the 480x800 screen: its gravity places it, as the device does. */
    private static Rect frame(View window) {
        android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) window.getLayoutParams();
        Rect frame = new Rect();
        android.view.Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, 480, 800), params.x, params.y, frame);
        return frame;
    }

    /** A finger resting on the middle of the screen, e.g. on an image shown full screen. */
    private static void touch(View root) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, root.getWidth() / 2, root.getHeight() / 2, 0));
    }

    /**
     * Draws what the SurfaceViews show in their places, then the views in front of them again: on a
     * device their surfaces, made when the window is shown, lie below the window.
     */
    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
            Bitmap surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(surface));
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.drawBitmap(surface, at[0], at[1], null);
            for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
                ViewGroup parent = (ViewGroup) child.getParent();
                for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                    // a view outside the window, like the closed drawer, is not in front
                    if (parent.getChildAt(i).getVisibility() == View.VISIBLE && parent.getChildAt(i).getGlobalVisibleRect(new android.graphics.Rect())) {
                        parent.getChildAt(i).getLocationInWindow(at);
                        canvas.save();
                        canvas.translate(at[0], at[1]);
                        parent.getChildAt(i).draw(canvas);
                        canvas.restore();
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /** The first view showing the text or described by it (that can be tapped). */
    private static View findText(View view, String text, boolean shown, boolean tappable) {
        List<View> found = new ArrayList<>();
        findTexts(view, text, shown, found);
        for (View candidate : found) {
            for (View v = candidate; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView && ((AdapterView<?>) v.getParent()).getAdapter() instanceof ListAdapter) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    if (((ListAdapter) list.getAdapter()).isEnabled(list.getPositionForView(v))) {
                        return candidate;
                    }
                    break;
                } else if (v.isClickable() && v.isEnabled()) {
                    return candidate;
                }
            }
        }
        return found.isEmpty() || tappable ? null : found.get(0);
    }

    private static void findTexts(View view, String text, boolean shown, List<View> found) {
        if (shown && !view.isShown()) {
            return;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())) || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            // The child drawn last first: it lies on top, where a finger meets it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                findTexts(((ViewGroup) view).getChildAt(i), text, shown, found);
            }
        }
    }

    private static View findField(View view, boolean empty) {
        if (view instanceof EditText && view.isShown() && (!empty || ((EditText) view).getText().length() == 0)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findField(((ViewGroup) view).getChildAt(i), empty);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
