/*
 * Application entry point for the plugin, which brings the cast receiver up and answers log-upload
 * requests. In attachBaseContext it installs the native-library loader. In onCreate it publishes
 * the static instance, starts the logger and registers the upload receiver, then builds and starts
 * the DLNA manager on a new thread, using a feature flag read from the host by reflection.
 * onTerminate stops that manager if it was created and unregisters the receiver.
 */
package ixvatra.plugin.dlna.huan;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.veltenia.cast.QuickCastNativeLibraries;
import com.sunrain.toolkit.utils.ReflectUtils;

public class App extends Application {

    /**
     * Assigned only on the startup thread, and stays null if the DlnaManager constructor throws,
     * which is why onTerminate checks it for null.
     */
    private DlnaManager dlnaManager;
    private static App instance = null;

    /**
     * Returns null until onCreate has run.
     */
    public static App getApp() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The loader is installed here, so it is already in place when onCreate starts the
        // receiver.
        super.attachBaseContext(base);
        // 原生库经插件 ISoManager 加载
        QuickCastNativeLibraries.installLoader(new DynamicSoLoaderAdapter());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the startup thread is created, so getApp() inside that thread returns this
        // instance and not null.
        instance = this;

        // The logger is initialised before its first use just below.
        ixvatra.plugin.dlna.huan.privatehlog.PluginLogger.init(this);
        ixvatra.plugin.dlna.huan.privatehlog.PluginLogger.i("plugin_dlna",
                "Huan plugin build identity: timestamp=20261127161054, git=c8f133d, package=ixvatra.plugin.dlna.huan, versionName=1.0, versionCode=1");
        ixvatra.plugin.dlna.huan.privatehlog.PluginLogger.i("plugin_dlna", "plugin dlna huan start");
        // 注册日志上传广播接收器
        registerLogUploadReceiver();

        // 在后台线程启动 DLNA 接收端
        new Thread(() -> {
            // A RuntimeException from construction or start is logged instead of leaving the
            // thread uncaught. Casting then stays off while the rest of the app keeps running; an
            // Error still propagates.
            try {
                dlnaManager = new DlnaManager(getApp(), true);
                // The first argument is the host's "dlna" flag. It is true whenever the host
                // config cannot be read.
                dlnaManager.startDlna(
                        getCastFeatureEnabled("dlna"),
                        false);
            } catch (RuntimeException e) {
                android.util.Log.e("DlnaApp", "Receiver startup failed; casting remains unavailable", e);
            }
        }).start();

    }

    /**
     * Kept in a field so it can be unregistered; it is null before registration and after a
     * successful unregister.
     */
    private BroadcastReceiver logUploadReceiver;

    // Broadcast Actions
    public static final String ACTION_UPLOAD_LOG = "ixvatra.plugin.dlna.ACTION_UPLOAD_LOG";
    /**
     * Reply broadcast, sent once for each upload request. EXTRA_UPLOAD_STATE holds one of the
     * STATE_ values, and the error code and message are added only for STATE_FAIL.
     */
    public static final String ACTION_UPLOAD_LOG_RESULT = "ixvatra.plugin.dlna.ACTION_UPLOAD_LOG_RESULT";
    public static final String EXTRA_UPLOAD_STATE = "upload_state";
    public static final String EXTRA_ERROR_CODE = "err_code";
    public static final String EXTRA_ERROR_MSG = "err_msg";

    public static final String STATE_SUCCESS = "success";
    public static final String STATE_FAIL = "fail";
    public static final String STATE_CANCEL = "cancel";

    private void registerLogUploadReceiver() {
        logUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits this receiver to ACTION_UPLOAD_LOG; the check also
                // guards against a null intent.
                if (intent != null && ACTION_UPLOAD_LOG.equals(intent.getAction())) {
                    android.util.Log.d("DlnaApp", "Received upload log broadcast. Current PID: " + android.os.Process.myPid());

                    // 动态获取当前日期，格式为 yyyy-MM-dd
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
                    // Only today's logs are sent, as a one-element array such as a single
                    // "yyyy-MM-dd" string, formatted with the default locale.
                    String currentDate = sdf.format(new java.util.Date());

                    // Each of the three callbacks answers with a reply broadcast through the
                    // receiver's context, so a caller can wait for exactly one outcome.
                    ixvatra.plugin.dlna.huan.privatehlog.PluginLogger.send(new String[]{currentDate}, new ixvatra.plugin.dlna.huan.privatehlog.PluginLogger.SendListener() {
                        @Override
                        public void onSendComplete() {
                            android.util.Log.d("DlnaApp", "onSendComplete");
                            Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                            resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_SUCCESS);
                            context.sendBroadcast(resultIntent);
                        }

                        @Override
                        public void onSendFail(int errCode, String errMsg) {
                            android.util.Log.d("DlnaApp", "onSendFail: " + errMsg);
                            Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                            resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_FAIL);
                            resultIntent.putExtra(EXTRA_ERROR_CODE, errCode);
                            resultIntent.putExtra(EXTRA_ERROR_MSG, errMsg);
                            context.sendBroadcast(resultIntent);
                        }

                        @Override
                        public void onSendCancel() {
                            android.util.Log.d("DlnaApp", "onSendCancel");
                            Intent resultIntent = new Intent(ACTION_UPLOAD_LOG_RESULT);
                            resultIntent.putExtra(EXTRA_UPLOAD_STATE, STATE_CANCEL);
                            context.sendBroadcast(resultIntent);
                        }
                    });
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_UPLOAD_LOG);
        // Registered once from onCreate and paired with unregisterLogUploadReceiver in
        // onTerminate.
        registerReceiver(logUploadReceiver, filter);
    }

    private void unregisterLogUploadReceiver() {
        if (logUploadReceiver != null) {
            try {
                unregisterReceiver(logUploadReceiver);
                // Cleared only after a successful unregister; if unregister throws, the field is
                // kept and a later call can try again.
                logUploadReceiver = null;
            } catch (Exception e) {
                android.util.Log.e("DlnaApp", "unregisterLogUploadReceiver error", e);
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Null if startup failed or the startup thread has not yet assigned the manager.
        if (dlnaManager != null) {
            dlnaManager.stop();
            dlnaManager = null;
        }

        unregisterLogUploadReceiver();
    }

    /**
     * 通过反射查询宿主 CastConfig 中的投屏功能开关，不可用时默认开启。
     */
    private boolean getCastFeatureEnabled(String feature) {
        try {
            // Calls the host's static isEnabled("huan", feature). A missing class or method, or
            // any other Throwable, leads to the true default. A null result also ends there,
            // because unboxing it on return throws a NullPointerException inside the try.
            return (Boolean) ReflectUtils.reflect("dradelor.plugin.ixvatra.entry.CastConfig")
                    .method("isEnabled", new Object[]{"huan", feature}).get();
        } catch (Throwable t) {
            Log.w("DlnaApp", "CastConfig not available, feature=" + feature + " defaults to true", t);
            return true;
        }
    }
}
