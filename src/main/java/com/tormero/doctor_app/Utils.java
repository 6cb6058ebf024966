/*
 * Static helpers for files and installed packages. They launch the system installer for a package
 * file, recursively total or delete the files under a path, scan installed packages for one
 * package name, read a whole file into memory, and compute an MD5 digest. No state is kept between
 * calls. MessageModule chains toByteArray into calculateMd5Byte to hash a file, and uses
 * getFileSize and deleteFile on its cache directories.
 */
package com.tormero.doctor_app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Utils {
    /**
     * Returns false without launching anything when the context is null or the file does not
     * exist. Otherwise it builds a VIEW intent typed as a package archive. FLAG_ACTIVITY_NEW_TASK
     * lets a non-Activity context start it.
     */
    public static boolean installApp(Context context, String filePath) {
        if (context == null) {
            return false;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return false;
        }

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 7.0以上要通过FileProvider将File转化为Uri
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            //设置intent的data和Type属性。
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            openIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        // True only means the installer activity was started, not that installation finished. A
        // launch failure is logged and reported as false.
        try {
            Log.d("WMA-WMA", "start");
            context.startActivity(openIntent);
            return true;
        } catch (Exception e) {
            Log.d("WMA-WMA", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sums sizes by recursing into each child path. For example, a directory holding files of 100
     * and 250 bytes returns 350. A path that does not exist contributes 0.
     */
    public static Long getFileSize(String path) {
        File file = new File(path);

        if (file.exists()) {
            if (file.isDirectory()) {
                Long fileSize = 0L;
                for (String element : file.list()) {
                    fileSize += getFileSize(path + "/" + element);
                }
                return fileSize;
            } else {
                return file.length();
            }
        } else {
            return 0L;
        }

    }

    /**
     * Walks the tree and deletes only regular files. The directories themselves, including the
     * root, are kept, and each delete result is ignored.
     */
    public static void deleteFile(String path) {
        File file = new File(path);

        if (file.exists()) {
            if (file.isDirectory()) {
                for (String element : file.list()) {
                    deleteFile(path + "/" + element);
                }
            } else {
                Log.d("WMA-WMA", "fileName = " + file.getName() + " path = " + path);
                file.delete();
            }
        }
    }

    /**
     * Linear scan of every installed package, fetched with no extra flags, for the exact name
     * com.tencent.mm. An empty or null list gives false.
     */
    public static boolean isWeChatInstalled(Context context) {
        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);
        if (packageInfo != null && packageInfo.size() > 0) {
            for (int i = 0; i < packageInfo.size(); i++) {
                if (packageInfo.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The output buffer starts at the file's length, and the file is then read in 1024-byte chunks
     * until read returns -1. A read error is logged and rethrown. The stream is closed in finally,
     * and any error while closing is only logged.
     */
    public static byte[] toByteArray(File file) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            while (-1 != (len = in.read(buffer, 0, buf_size))) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    /**
     * Returns the raw 16-byte digest of the whole array. A missing algorithm becomes an unchecked
     * RuntimeException, so callers need no checked handling.
     */
    public static byte[] calculateMd5Byte(byte[] bytes){
        byte[] digest;
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5"); //返回实现指定摘要算法的 MessageDigest 对象。
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not found.");
        }

        //第一步，输入需要计算 MD5 的字节
        md5.update(bytes);

        //第二步，通过digest方法得到MD5的哈希值的字节数组
        digest = md5.digest();
        return digest;
    }
}
