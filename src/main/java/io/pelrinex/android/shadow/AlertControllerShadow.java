/*
 * Reads private fields by reflection. The constructor fetches the controller object from the
 * dialog once, and getTitle and getMessage read from it on every call, so they return the current
 * title and message.
 */
package io.pelrinex.android.shadow;

import android.app.AlertDialog;

import java.lang.reflect.Field;

/**
 * Reads the title and message of an AlertDialog from its AlertController (the dialog's private
 * field mAlert, with mTitle and mMessage), which the dialog does not expose.
 */
public class AlertControllerShadow {

    private final Object mAlertController;

    public AlertControllerShadow(AlertDialog alertDialog) throws NoSuchFieldException, IllegalAccessException {
        mAlertController = readField(AlertDialog.class, alertDialog, "mAlert");
    }

    public CharSequence getTitle() throws NoSuchFieldException, IllegalAccessException {
        // The field is looked up on the controller's runtime class, which must declare it
        // directly. getDeclaredField does not search superclasses, so a missing field throws
        // NoSuchFieldException to the caller.
        return (CharSequence) readField(mAlertController.getClass(), mAlertController, "mTitle");
    }

    public CharSequence getMessage() throws NoSuchFieldException, IllegalAccessException {
        return (CharSequence) readField(mAlertController.getClass(), mAlertController, "mMessage");
    }

    private static Object readField(Class<?> clazz, Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
