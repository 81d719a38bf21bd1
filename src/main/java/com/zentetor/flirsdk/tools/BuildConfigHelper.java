/*
 * Exposes a DEBUG flag that is read once, at class load, from a static DEBUG field of another
 * module's helper class found by reflection. Log builds its level flags from it.
 */
package com.zentetor.flirsdk.tools;

import java.lang.reflect.Field;

/**
 * Reads build configuration values from the parent module's helper class by reflection.
 */
public class BuildConfigHelper
{

    // constants

    private static final String PARENT_MODULE_HELPER_CLASS = "com.zentetor.viewer.BuildConfigHelper";

    // variables

    public static final boolean DEBUG = getDebug();


    // private helper methods

    private static Object getBuildConfigValue(String fieldName)
    {
        // If the class or field is missing, or the read is denied, this prints a stack trace and
        // returns null instead of throwing.
        try
        {
            Class<?> buildConfigHelperClazz = Class.forName(PARENT_MODULE_HELPER_CLASS);
            Field field = buildConfigHelperClazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean getDebug()
    {
        Object valueObj = getBuildConfigValue("DEBUG");
        // Anything but a Boolean, including the null from a failed lookup, gives false.
        if (valueObj instanceof Boolean)
            return (Boolean)valueObj;
        else
            return false;
    }
}
