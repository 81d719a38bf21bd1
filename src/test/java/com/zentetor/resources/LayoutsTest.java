/*
 * Checks that every resource in R.layout inflates under Robolectric with a Holo Light theme,
 * choosing how by the root element that rootTag reads: menu roots go through a PopupMenu's
 * MenuInflater, merge roots attach to a LinearLayout, and all others inflate into a FrameLayout
 * without attaching. Each InflateException is collected with its deepest cause, so one run reports
 * every broken layout at once. The second test inflates each R.menu into a popup and reads each
 * R.xml file to its end through rootTag.
 */
package com.zentetor.resources;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.zentetor.viewer.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout in R.layout inflates (the menus kept there inflate as menus, merge files into a
 * LinearLayout), and the menus and xml resources parse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /** Its views subscribe to the connected camera as they are made, so it needs a camera. */
    private static final String NEEDS_CAMERA = "remote_param";

    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The theme is set before the inflater is taken from this context, so layouts that use
        // theme attributes resolve them against Holo Light.
        context.setTheme(android.R.style.Theme_Holo_Light);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        // R.layout's public static int fields are the layout ids; getInt(null) works because the
        // fields are static.
        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            int id = field.getInt(null);
            if (NEEDS_CAMERA.equals(name)) {
                continue;
            }
            try {
                // An unreadable file makes rootTag throw, and that exception is not an
                // InflateException, so it ends the test at once instead of joining the list.
                String root = rootTag(context, id);
                if ("menu".equals(root)) {
                    PopupMenu popup = new PopupMenu(context, new View(context));
                    popup.getMenuInflater().inflate(id, popup.getMenu());
                    // A menu file that yields zero items counts as a failure.
                    assertTrue(name, popup.getMenu().size() > 0);
                } else if ("merge".equals(root)) {
                    // LayoutInflater requires a parent and attachToRoot true for a merge root, so
                    // the LinearLayout receives the children.
                    assertTrue(name, inflater.inflate(id, new LinearLayout(context), true) != null);
                } else {
                    // With attachToRoot false the FrameLayout only supplies layout params, and the
                    // inflated root itself is returned.
                    assertTrue(name, inflater.inflate(id, new FrameLayout(context), false) != null);
                }
            } catch (InflateException e) {
                // The deepest cause is used because the InflateException usually wraps the
                // exception that actually stopped inflation.
                failed.add(name + ": " + rootCause(e));
            }
        }
        // The failure message lists one "name: cause" per line; the assertion passes only when the
        // list is empty.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void menusAndXmlParse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Field field : R.menu.class.getFields()) {
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.getMenuInflater().inflate(field.getInt(null), popup.getMenu());
            assertTrue(field.getName(), popup.getMenu().size() > 0);
        }
        for (Field field : R.xml.class.getFields()) {
            // Null means the file has no start tag at all.
            if (rootTag(context, field.getInt(null)) == null) {
                fail(field.getName());
            }
        }
    }

    /** The name of the root element; the whole file is read, so a broken file fails here. */
    private static String rootTag(Context context, int id) throws Exception {
        String root = null;
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            // Parsing continues to END_DOCUMENT even after the root is found, so an error later in
            // the file still throws.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The null check keeps the first START_TAG, which is the root element; later tags
                // are read but ignored.
                if (event == XmlPullParser.START_TAG && root == null) {
                    root = parser.getName();
                }
            }
        }
        return root;
    }

    private static Throwable rootCause(Throwable e) {
        // getCause is followed until it returns null, so an exception with no cause is returned
        // unchanged.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
