/*
 * Static helpers: empty-string check, date formatting, testing whether any activity can open a
 * URL, drawing account details into a PNG in the public Pictures folder, marker files recording
 * which accounts logged in on this device, and toasts shown through HYGameToast.
 */
package com.nordevik.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.nordevik.views.HYGameToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HYGameUtils {

    public static boolean checkEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /*
    * 毫秒时间戳转日期，pattern为null时使用yyyy-MM-dd HH:mm:ss
    * */
    public static String timeStampToDate(long timeStamp, String pattern) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; output uses
        // the default locale and time zone.
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern).format(new Date(timeStamp));
    }

    public static boolean canOpenUrlScheme(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // True when at least one installed activity resolves ACTION_VIEW for the parsed URI.
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /*
    * 把账号密码画成图片保存到相册目录
    * */
    public static void createPic(Activity activity, String account, String password, String title) {
        // A 600 by 300 white image; the three text lines sit at baselines 80, 160 and 230 with a
        // 40-pixel left margin.
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        canvas.drawText(title, 40, 80, paint);
        canvas.drawText("账号：" + account, 40, 160, paint);
        canvas.drawText("密码：" + password, 40, 230, paint);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Named after the account, so saving the same account again overwrites the earlier image;
        // failures are only logged.
        try (FileOutputStream out = new FileOutputStream(new File(dir, account + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.d("kxd", "createPic failed: " + e);
        }
    }

    private static File loginRecord(Activity activity, String name) {
        // One marker file per account name, inside a hidden folder named "." plus the package name
        // at the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "." + activity.getPackageName() + "/" + name);
    }

    /*
    * 记录账号在本机登录过
    * */
    public static void createFile(Activity activity, String content, String name) {
        File file = loginRecord(activity, name);
        // The parent folder is created first, otherwise opening the output stream would fail.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.d("kxd", "createFile failed: " + e);
        }
    }

    public static boolean checkUserLoginOnThisDevice(Activity activity, String name) {
        // Only existence counts; the file's contents are not read.
        return loginRecord(activity, name).exists();
    }

    public static void showToast(Activity activity, String msg, int seconds) {
        // Type 2 is not 1, so the toast is centred; seconds 0 keeps it until tapped, since it is
        // created cancelable.
        showToastAtSDK(activity, msg, 2, seconds);
    }

    public static void showToastAtSDK(Activity activity, String msg, int type, int seconds) {
        new HYGameToast(activity, msg, type, seconds, true).show();
    }
}
