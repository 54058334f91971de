/*
 * Builds AlertDialogs with the AlertDialog style and optionally shows them. Resource-id overloads
 * resolve their strings through the context and delegate to the String overloads, and each show
 * variant builds through getAlertDialog and then calls show. The one-listener form gives a single
 * "Ok" button. The two-listener form gives yes/no buttons whose labels come from string resources.
 */
package ru.lorvator.coreapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import ru.lorvator.coreapp.R;

/**
 * Класс создания диалога AlertDialog (сообщение пользователю)
 */
public class AlertUtility {

    /**
     * No listener is passed, so the dialog stays cancelable and "Ok" only dismisses it.
     */
    public static void showAlertDialog(Context context, String title, String text) {
        getAlertDialog(context, title, text).show();
    }

    public static void showAlertDialog(Context context, String title, String text, DialogInterface.OnClickListener listener) {
        getAlertDialog(context, title, text, listener).show();
    }

    /**
     * Both ids are resolved through the context's resources, so an id that does not exist fails
     * here before any dialog is built.
     */
    public static void showAlertDialog(Context context, int id_title, int id_text) {
        getAlertDialog(context, context.getResources().getString(id_title), context.getResources().getString(id_text)).show();
    }

    public static void showAlertDialog(Context context, int id_title, int id_text, DialogInterface.OnClickListener listener) {
        getAlertDialog(context, context.getResources().getString(id_title), context.getResources().getString(id_text), listener).show();
    }

    public static AlertDialog getAlertDialog(Context context, String title, String text) {
        return getAlertDialog(context, title, text, null);
    }

    /**
     * Both branches add the same "Ok" button. A non-null listener also makes the dialog
     * non-cancelable, so the back key or an outside tap cannot close it without running the
     * callback. With a null listener the dialog keeps the default cancelable behavior.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String text, DialogInterface.OnClickListener listener) {
        return listener == null
                ? new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Ok", listener)
                .create()
                : new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("Ok", listener)
                .setCancelable(false)
                .create();
    }

    /**
     * This dialog is always non-cancelable, so it closes only through yes or no. Either listener
     * may be null, and then that button just dismisses.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String text,
                                             DialogInterface.OnClickListener listener_ok,
                                             DialogInterface.OnClickListener listener_no) {
        return new AlertDialog.Builder(context, R.style.AlertDialog)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(context.getString(R.string.yes), listener_ok)
                .setNegativeButton(context.getString(R.string.no), listener_no)
                .setCancelable(false)
                .create();
    }

    /**
     * The ids are resolved to strings first, then the call goes to the two-listener String
     * overload, which gives yes/no buttons.
     */
    public static AlertDialog getAlertDialog(Context context, int id_title, int id_text, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener_no) {
        return getAlertDialog(context, context.getResources().getString(id_title), context.getResources().getString(id_text), listener, listener_no);
    }

    public static AlertDialog getAlertDialog(Context context, int id_title, int id_text, DialogInterface.OnClickListener listener) {
        return getAlertDialog(context, context.getResources().getString(id_title), context.getResources().getString(id_text), listener);
    }
}
