package com.zentetor.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManagerGlobal;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import com.zentetor.camera.WifiCamera;
import com.zentetor.camera.WifiCameraHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README "Start"): does the host's part only. It starts the manifest's launcher
 * activity, with the intent -Daction / -Ddata / -Dtype as another app would send it (SEND puts
 * the data into EXTRA_STREAM), taps the views showing the texts -Dtap (comma-separated, e.g. a
 * drawer row; "swipe" swipes left), follows an activity the app starts, then writes
 * target/screen.png and prints the texts on screen and the notifications. -Dseed=DIR first copies
 * DIR into the working folder. -Dcamera=NAME first switches on the stand-in Wi-Fi camera NAME
 * (WifiCameraHost). Steps beside texts: "wait" gives the app's threads two seconds (a camera to be
 * found), "shutter" presses the stand-in camera's own button (it stores an image), "back" presses
 * Back (a finished activity gives way to the one it was started from), "hold=TEXT" long-presses
 * the view showing TEXT, "type=TEXT" puts TEXT into the text field in front.
 * Not named *Test, so a plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp") // the screenshot's size
public class StartApp {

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
        String seed = System.getProperty("seed");
        if (seed != null && !seed.isEmpty()) {
            Path from = Paths.get(seed);
            Path to = Paths.get(SDManager.getSysPath());
            for (Path file : (Iterable<Path>) Files.walk(from)::iterator) {
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to.resolve(from.relativize(file).toString()));
                } else {
                    Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }

        String cameraName = System.getProperty("camera");
        WifiCamera camera = cameraName != null && !cameraName.isEmpty() ? WifiCameraHost.start(cameraName) : null;

        Activity activity = Robolectric.buildActivity(start, intent).setup().get();
        settle();
        List<Activity> behind = new java.util.ArrayList<>();
        String tap = System.getProperty("tap");
        for (String step : tap == null || tap.isEmpty() ? new String[0] : tap.split(",")) {
            System.out.println("== " + step);
            if (step.equals("swipe")) {
                swipe(activity.getWindow().getDecorView());
            } else if (step.equals("touch")) {
                touch(activity.getWindow().getDecorView());
            } else if (step.equals("wait")) {
                Thread.sleep(2000);
            } else if (step.equals("back")) {
                activity.onBackPressed();
                if (activity.isFinishing() && !behind.isEmpty()) {
                    activity = behind.remove(behind.size() - 1);
                }
            } else if (step.equals("shutter")) {
                camera.resources.store();
            } else if (step.startsWith("hold=")) {
                View target = find(step.substring(5));
                while (!target.isLongClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performLongClick();
            } else if (step.startsWith("type=")) {
                List<View> windows = windows();
                EditText field = findField(windows.get(windows.size() - 1));
                field.setText(step.substring(5));
            } else {
                tap(step);
            }
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                behind.add(activity);
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                settle();
            } else if (started != null) {
                Intent inner = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
                System.out.println("(started) " + started.getAction() + " " + inner.getAction() + " " + inner.getType() + " "
                        + (inner.getData() != null ? inner.getData() : inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
            }
        }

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
        for (android.app.Notification notification : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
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
        if (camera != null) {
            camera.stop();
        }
    }

    /**
     * Lets the app's threads post their results, then runs what they posted, a millisecond
     * apart, so that animations that post themselves again come to their end.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                Thread.sleep(200);
            }
            for (int n = 0; n < 5000 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /**
     * Taps the view showing the text, or described by it, in the window in front first; a view on
     * screen before one that is not (like a row of the closed drawer).
     */
    private static void tap(String text) {
        View target = find(text);
        View item = target;
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof Spinner) {
            ((View) item.getParent()).performClick();
        } else if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            // A row's text sits inside the clickable view.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
        }
    }

    private static View find(String text) {
        List<View> windows = windows();
        View target = null;
        for (int i = windows.size() * 2 - 1; i >= 0 && target == null; i--) {
            target = findText(windows.get(i % windows.size()), text, i >= windows.size());
        }
        if (target == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        return target;
    }

    private static EditText findField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = findField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** The root views of the windows on screen, the one in front last. */
    private static List<View> windows() {
        return ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance"), "mViews");
    }

    /** A finger drawn from right to left across the middle, resting before it lifts. */
    private static void swipe(View root) {
        long t = SystemClock.uptimeMillis();
        int y = root.getHeight() / 2, from = root.getWidth() * 9 / 10, to = root.getWidth() / 10;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 8, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, to, y, 0));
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

    private static View findText(View view, String text, boolean shown) {
        if (shown && !view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())) || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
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
