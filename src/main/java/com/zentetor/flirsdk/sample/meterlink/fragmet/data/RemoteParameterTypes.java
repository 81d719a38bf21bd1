/*
 * Each constant defines how a remote resource value is shown in, and written back from, a text
 * field or a toggle. setViewValue takes the subscription manager from the view, reads the value
 * through getValue on a new thread, and posts the view update through a Handler bound to the
 * calling thread. setValueBool and setValueDouble queue a new value only when the resource's
 * cached value already has the matching type. TEMPERATURE and DISTANCE convert between SI and the
 * default display unit, BOOLEAN and ON_OFF drive the toggle, and the rest use the base behaviour.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;

import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningTextEditor;
import com.zentetor.flirsdk.sample.meterlink.view.RemoteListeningToggleButton;

import java.util.Locale;

public enum RemoteParameterTypes {

    TEMPERATURE {
        @Override
        protected String getValue(ResourceLeaf<?> path, String valueFormat, Context ctx) {
            // Returned unformatted when the value is not a Double.
            String val = VALUE_ZERO;
            try {
                // Converts the SI Double to the default temperature unit, then formats with the
                // English locale so the decimal separator is always a dot.
                val = String.format(Locale.ENGLISH, valueFormat, ((Units.UnitInterface) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(ctx)).getValue((Double)path.getValue(mSubscribeMgr)));
            } catch (ClassCastException e) {
                Log.w(TAG, "The resource " + path + " is not double");
            }
            return val;
        }

        @Override
        public void setViewValue(RemoteListeningTextEditor textView, RemoteListeningToggleButton toggleView, String valueFormat) {
            super.setViewValue(textView, toggleView, valueFormat);
            // Allows a sign, since temperatures can be negative. No decimal flag is set.
            textView.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public void setValueDouble(Context ctx, ResourceLeaf<?> res, double val) {
            // Converts the entered display-unit value back to SI before the base method
            // type-checks and queues it.
            super.setValueDouble(ctx, res, ((Units.UnitInterface) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(ctx)).getSiValue(val));
        }
    },
    DISTANCE {
        @Override
        protected String getValue(ResourceLeaf<?> path, String valueFormat, Context ctx) {
            String val = VALUE_ZERO;
            try {
                val = String.format(Locale.ENGLISH, valueFormat, ((Units.UnitInterface) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(ctx)).getValue((Double)path.getValue(mSubscribeMgr)));
            } catch (ClassCastException e) {
                Log.w(TAG, "The resource " + path + " is not double");
            }
            return val;
        }

        @Override
        public void setViewValue(RemoteListeningTextEditor textView, RemoteListeningToggleButton toggleView, String valueFormat) {
            super.setViewValue(textView, toggleView, valueFormat);
            // Unsigned numeric input only, unlike TEMPERATURE.
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        @Override
        public void setValueDouble(Context ctx, ResourceLeaf<?> res, double val) {
            super.setValueDouble(ctx, res, ((Units.UnitInterface) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(ctx)).getSiValue(val));
        }

    },
    /**
     * Uses every default, formatting the raw value into the text field.
     */
    FRACTURE,
    BOOLEAN {

        @Override
        public void setViewValue(RemoteListeningTextEditor textView, final RemoteListeningToggleButton toggleView, String valueFormat) {
            // The text field is ignored; the manager and the resource both come from the toggle.
            if (toggleView != null) {
                mSubscribeMgr = toggleView.getSubscribeManager();
            }
            // The no-argument Handler binds to the calling thread's Looper, so setChecked runs
            // back on that thread while the read runs on the new one.
            final Handler handler = new Handler();
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // A non-Boolean value throws ClassCastException here, which is caught and
                        // leaves the toggle unchanged.
                        final boolean value = (Boolean) toggleView.getResource().getValue(mSubscribeMgr);
                        handler.post(new Runnable() {
                            public void run() {
                                toggleView.setChecked(value);
                            }
                        });
                    } catch (ClassCastException e) {
                        Log.w(TAG, "The resource " + toggleView.getResource() + " is not boolean");
                    }
                }
            };
            t.start();
        }

    },
    STRING {
        @Override
        protected String getValue(ResourceLeaf<?> path, String valueFormat, Context ctx) {
            // Uses the default locale, unlike the base getValue, so numeric formats follow the
            // device's separators.
            return String.format(valueFormat, path.getValue(mSubscribeMgr));
        }
    },
    ON_OFF {
        @Override
        public void setViewValue(RemoteListeningTextEditor textView, final RemoteListeningToggleButton toggleView, final String valueFormat) {
            if (toggleView != null) {
                mSubscribeMgr = toggleView.getSubscribeManager();
            }
            final Handler handler = new Handler();
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The toggle is checked only when the value equals VALUE_ON; any other string,
                    // including the VALUE_OFF fallback, unchecks it.
                    final String value = getValue(toggleView.getResource(),valueFormat, toggleView.getContext());
                    handler.post(new Runnable() {
                        public void run() {
                            toggleView.setChecked(VALUE_ON.equals(value));
                        }
                    });
                }
            };
            t.start();
        }

        @Override
        protected String getValue(ResourceLeaf<?> path, String valueFormat, Context ctx) {
            // Falls back to VALUE_OFF when the resource does not hold a String.
            String val=VALUE_OFF;
            try {
                val = ((String) path.getValue(mSubscribeMgr));
            } catch (ClassCastException e) {
                Log.w(TAG, "The resource " + path + " is not string");
            }
            return val;
        }

        @Override
        public void setValueBool(ResourceLeaf<?> res, boolean val) {
            // Writes only to String-valued resources, mapping true to "$ON" and false to "$OFF".
            if (res.getCachedValue() instanceof String) {
                ((ResourceLeaf) res).queueResource(mSubscribeMgr, (Object) (val? VALUE_ON : VALUE_OFF));
            }
        }

    },
    /**
     * Uses every default.
     */
    NONE();


    /**
     * String tokens that ON_OFF resources use for their two states.
     */
    public static final String VALUE_OFF = "$OFF";
    public static final String VALUE_ON = "$ON";

    protected static final String VALUE_ZERO = "0";
    protected static final String TAG = RemoteParameterTypes.class.getSimpleName();
    /**
     * One field per constant, so every view using a constant shares it. Each setViewValue call
     * replaces it, and the setValue methods queue through whatever manager was stored last.
     */
    protected SubscriptionManager mSubscribeMgr;

    /**
     * Text-field version; toggleField is not used.
     */
    public void setViewValue(RemoteListeningTextEditor textField, RemoteListeningToggleButton toggleField, final String valueFormat) {
        if (textField!=null) {
            mSubscribeMgr = textField.getSubscribeManager();
        }
        final Handler handler = new Handler();
        Thread t = new Thread() {
            @Override
            public void run() {
                // getValue runs off the calling thread; only setText is posted back.
                final String value = getValue(textField.getResource(),valueFormat, textField.getContext());
                handler.post(new Runnable() {
                    public void run() {
                        textField.setText(value);
                    }
                });
            }
        };
        t.start();
    }

    protected String getValue(ResourceLeaf<?> path, String valueFormat, Context ctx) {
        // Formats the raw value with the English locale; "%.2f" with 21.456 gives "21.46". The
        // value's type must suit the format specifier.
        return String.format(Locale.ENGLISH, valueFormat, path.getValue(mSubscribeMgr));
    }

    public void setValueBool(ResourceLeaf<?> res, boolean val) {
        // Queues only when the cached value is a Boolean; for any other type the call does
        // nothing.
        if (res.getCachedValue() instanceof Boolean) {
            ((ResourceLeaf) res).queueResource(mSubscribeMgr, (Object) Boolean.valueOf(val));
        }
    }

    public void setValueDouble(Context ctx, ResourceLeaf<?> res, double val) {
        // Same rule for Double values; subclasses convert units before reaching this check.
        if (res.getCachedValue() instanceof Double) {
            ((ResourceLeaf) res).queueResource(mSubscribeMgr, (Object) Double.valueOf(val));
        }
    }
}
