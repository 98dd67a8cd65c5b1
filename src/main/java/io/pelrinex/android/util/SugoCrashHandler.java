/*
 * Installs a process-wide uncaught-exception handler that writes a crash report to logcat and to a
 * text file in a sugo_cache folder on external storage, then ends the process. init must run
 * first: it records the previous default handler and fills the info map with app and device fields
 * from manifest meta-data and Build. On a crash, handleException stamps the time, and
 * outputLogString combines that stamp, the info map and the full cause chain from logThrowable.
 * outputToFile then saves the result.
 */
package io.pelrinex.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SugoCrashHandler implements Thread.UncaughtExceptionHandler{

    public static final String TAG = "CrashHandler";

    //系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    //CrashHandler实例
    private static SugoCrashHandler INSTANCE = new SugoCrashHandler();
    //程序的Context对象
    private Context mContext;
    //用来存储设备信息
    private Map<String, String> info = new HashMap<>();

    /**
     * Folder name under the external storage root where outputToFile writes reports.
     */
    private static String storeSugoCrashDir = "sugo_cache";

    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * 保证只有一个CrashHandler实例
     */
    private SugoCrashHandler() {
    }
    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static SugoCrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化,注册Context对象,获取系统默认的UncaughtException处理器,设置该CrashHandler为程序的默认处理器
     */
    public void init(Context context) {
        mContext = context;
        // The previous handler is saved before it is replaced so that uncaughtException can
        // delegate to it.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Device info is collected once here, not at crash time, and every report reuses these
        // values.
        getDeviceInfo(context);
    }



    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        thread.getName();
        // handleException returns false only for a null throwable, so the previous handler runs
        // only then. Every non-null crash is handled here instead and the previous handler is not
        // called.
        if (!handleException(ex) && mDefaultHandler != null) {
            //如果没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // Waits 3000 ms on the crashing thread before killing the process.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            //退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 自定义错误处理,记录错误信息并写入文件
     *
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        // The stamp has second resolution, so two crashes in the same second share a file name and
        // the later write replaces the earlier one.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        String dateTime = simpleDateFormat.format(date);
        StringBuffer logText =outputLogString(new StringBuffer(), ex, dateTime);
        Log.e(TAG, "handleException: "+logText.toString() );
        outputToFile(logText,dateTime);
        return true;
    }

    /**
     * 生成手机信息与错误信息
     */
    public StringBuffer outputLogString(StringBuffer str,Throwable ex , String dateTime ) {
        str.append("\n");
        str.append("*********SUGO Throwable START**********");
        str.append("\n");
        str.append("当前日期时间:" + dateTime  +"\n" );
        // HashMap iteration order is unspecified, so field order in the report can vary.
        for (String key : info.keySet()) {
            String value = info.get(key);
            str.append("  " + key + ":" + value + ";"+"\n");
        }
        logThrowable(ex, str);
        str.append("*********SUGO Throwable END************");
        return str;
    }

    /**
     * Appends the class, the message and one line per stack frame, then recurses into getCause
     * until it returns null, so wrapping exceptions come before their causes.
     */
    public static void logThrowable(Throwable t, StringBuffer str) {
        if (t == null) {
            return;
        }
        str.append("Exception: " + t.getClass().getName() + "\n");
        str.append("Message: " + t.getMessage() + "\n");
        for (StackTraceElement ste : t.getStackTrace()) {
            str.append("  " + ste.getClassName() + "."
                    + ste.getMethodName() + "(" + ste.getFileName()
                    + ":" + ste.getLineNumber() + ")" + "\n");
        }
        logThrowable(t.getCause(), str);
    }




    /**
     * 保存数据到外部存储sugo_cache文件夹下以时间戳命名的txt文件中
     */
    public static void outputToFile(StringBuffer stringBuffer,String timeStamp){
        // The file goes under getExternalStorageDirectory, so writing needs that storage to be
        // mounted and writable by the app.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File appDir = new File(root, storeSugoCrashDir);
        if (!appDir.exists()) {
            // The mkdirs result is not checked; if the folder cannot be made, opening the file
            // throws FileNotFoundException, which is printed and swallowed.
            appDir.mkdirs();
        }
        String fileName = timeStamp+".txt";

        File file = new File(appDir, fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(stringBuffer.toString().getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when the write fails.
            try{
                if(fos != null)
                {
                    fos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }




    /**
     * 获得手机的信息
     */
    public void getDeviceInfo(Context context) {
        //获得包名
        String packageName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            // If the package lookup throws, none of the puts below run and reports carry no device
            // fields.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            // Without meta-data in the manifest, token and projectId are null.
            Bundle bundle = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;
            String token = bundle.getString("io.pelrinex.android.SGConfig.token");
            String appVersion = SystemInformation.getInstance().getAppVersionName();
            String projectId = bundle.getString("io.pelrinex.android.SGConfig.ProjectId");
            info.put("token", token);
            info.put("projectId", projectId);
            info.put("packageName", packageName);
            info.put("appVersion", appVersion);
            // The SDK version is a fixed literal, not read from the build.
            info.put("sdkVersion", "3.4.0");
            info.put("systemVersion", android.os.Build.VERSION.RELEASE);
            info.put("PhoneModel", android.os.Build.MODEL);
            info.put("phoneManufacturer", android.os.Build.BRAND);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
