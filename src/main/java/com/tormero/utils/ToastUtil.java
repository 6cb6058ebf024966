/*
 * Shows short toasts while keeping at most one on screen: each call cancels the previously stored
 * toast before creating and showing a new one. The static field is shared by all three overloads,
 * so any overload replaces a toast shown by another.
 */
package com.tormero.utils;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast = null;

    public static void showToast(final Context ctx, final int resId) {
        //判断当前Context是否存在
        if (ctx == null) {
            return;
        }
        if (toast != null) {
            //取消当前显示的toast
            toast.cancel();
        }
        toast = Toast.makeText(ctx, resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(final Context ctx, final String text) {
        //判断当前Context是否存在
        if (ctx == null) {
            return;
        }
        if (toast != null) {
            //取消当前显示的toast
            toast.cancel();
        }
        toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(final Context ctx, final Spanned text) {
        //判断当前Context是否存在
        if (ctx == null) {
            return;
        }
        if (toast != null) {
            //取消当前显示的toast
            toast.cancel();
        }
        toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        // Only the Spanned overload centers the toast; the other two keep the platform's default
        // position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
