package com.tormero.tencent.im;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Badge helpers; each vendor uses its own launcher mechanism, and brands not matched below get no
 * badge.
 */
public class TencentImUtil {

    /**
     * 设置未读消息数
     */
    public static void setTotalUnreadMessageCount(Context context, int number) {
        if (context == null) {
            return;
        }
        // Negative counts are clamped, e.g. -3 becomes 0.
        if (number < 0) {
            number = 0;
        }
        // Brand match ignores case; Redmi shares the Xiaomi path and HONOR the Huawei path.
        if ("Xiaomi".equalsIgnoreCase(Build.BRAND) || "Redmi".equalsIgnoreCase(Build.BRAND)) { //小米
            setXiaoMiBadge(context, number);
        } else if ("Huawei".equalsIgnoreCase(Build.BRAND) || "HONOR".equalsIgnoreCase(Build.BRAND)) { //华为
            setHuaWeiBadge(context, number);
        } else if ("Meizu".equalsIgnoreCase(Build.BRAND) || "OPPO".equalsIgnoreCase(Build.BRAND)) { //魅族
        } else if ("vivo".equalsIgnoreCase(Build.BRAND)) { // vivo
            setVivoBadge(context, number);
        }
    }

    public static void setVivoBadge(Context context, int number) {
        Intent intent = new Intent();
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", "com.android.xxxx");
        intent.putExtra("className", "com.android.xxxx.Mainxxxx"); // 包名和类名参数输入自己应用的启动页面信息
        intent.putExtra("notificationNum", number);
        // The extra flag is added only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(0x01000000);
        }
        context.sendBroadcast(intent);
    }

    public static void setXiaoMiBadge(Context context, int number) {
        try {
            Notification notification = new NotificationCompat.Builder(context, "default").build();
            // Reflection on an extraNotification field; where it does not exist the lookup throws
            // and is caught below, so no badge is set.
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.invoke(extraNotification, number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setHuaWeiBadge(Context context, int number) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", "com.tormero.doctor_app"); // com.tormero.doctor_app
            bundle.putString("class", "com.tormero.doctor_app.MainActivity");
            bundle.putInt("badgenumber", number);
            // Launcher content-provider call; any failure, such as a missing provider, is caught
            // and only printed.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
