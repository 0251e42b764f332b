/*
 * Starts apps on the other side of a host/sub-app pairing on Android and relays launch events from
 * the pairing manager to one settable listener. A sub app calls launchHostApp, which resolves a
 * host activity, attaches the caller's own task intent for returning, and starts it with a JSON
 * parameter extra. A host app calls either public launchSubApp; both funnel into the private
 * launchSubApp, which validates, builds the same JSON extra plus the complete shared data, pushes
 * that data to the sub app and only then starts it. isSubApp reads the SDK flags to decide which
 * side the process is on, and init must supply a context before the host launcher fallback can
 * run.
 */
package com.garsadex.sdk.entry;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.atrust.SdpLog.Log;
import com.garsadex.sdk.SFMobileSecuritySDK;
import com.garsadex.sdk.SFSecuritySDK;
import com.garsadex.sdk.SFSecuritySDKFactory;
import com.garsadex.sdk.base.SFBaseMessage;
import com.garsadex.sdk.base.SFEventListener;
import com.garsadex.sdk.base.SFEventType;
import com.garsadex.sdk.base.SFLaunchReason;
import com.garsadex.sdk.sandbox.masterslave.MasterSlaveModeManager;
import com.garsadex.sdk.sandbox.masterslave.message.SFLaunchAppMessage;
import com.garsadex.sdk.sandbox.masterslave.model.SubAppInfo;
import com.garsadex.sdk.storageipc.RemoteSyncManager;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SFLaunchEntry {
    private static final String TAG = "SFLaunchEntry";

    private static final String EXTRA_LAUNCH_REASON = "com.garsadex.key.LaunchReason";

    /**
     * Action that a host activity must declare to be chosen first by launchHostApp.
     */
    public static final String ACTION_HOST_AUTH =
            "garsadex.sdk.action.apply_hostapp_auth";

    /**
     * Source of the complete shared data sent to sub apps by getShareData; set only by the
     * constructor.
     */
    private SFDataSyncEntry mDataSyncEntry = null;
    /**
     * Single receiver for launch events; a later setAppLaunchListener call replaces the earlier
     * one.
     */
    private SFAppLaunchListener mAppLaunchListener = null;
    /**
     * Set only by init, and read only by getHostAppLauncherIntent when the action lookup finds
     * nothing.
     */
    private Context mAppContext = null;

    private void ensureDataSyncEntry() {
        if(null == mDataSyncEntry) {
            throw new RuntimeException("native\u5f15\u7528\u4e3a\u7a7a! \u53ef\u80fd\u539f\u56e0\n1.\u60a8\u672a\u521d\u59cb\u5316(\u8bf7\u521d\u59cb\u5316)\n2.\u521d\u59cb\u5316\u5931\u8d25(\u68c0\u67e5\u521d\u59cb\u5316\u65f6\u4f20\u5165\u53c2\u6570\u662f\u5426\u6b63\u786e)");
        }
    }

    /**
     * Each instance registers its own callback with the pairing manager, so constructing several
     * instances delivers each launch event to each of them.
     */
    public SFLaunchEntry(SFDataSyncEntry dataSyncEntry) {
        mDataSyncEntry = dataSyncEntry;

        //注册SFAppEntry监听
        MasterSlaveModeManager.getInstance().registerSFAppCallbackListener(new SFEventListener() {
            @Override
            public void onEvent(SFEventType eventType, SFBaseMessage message) {
                SFLogN.info(TAG, "onEvent called, type: " + eventType + ", message: " + message);
                // Other event types, or a launch event whose message is not an SFLaunchAppMessage,
                // are only logged and ignored.
                if (eventType == SFEventType.SFEventTypeLaunchApp && message instanceof SFLaunchAppMessage) {
                    SFLaunchInfo launchInfo = ((SFLaunchAppMessage) message).getLaunchInfo();
                    SFLogN.info(TAG, "reveive SFEventListener packageName: " + launchInfo.getPackageName());
                    notifyLaunchAppEvent(launchInfo);
                }
            }
        });
    }

    //拉业务应用,通过action的方式
    //只有在launchReason为
    //(1)Launch_HOSTAPP_AUTH_AUTHORIZATION或者
    //(2)Launch_HOSTAPP_APPLOCK_AUTHORIZATION的时候
    //才能调用
    public void launchHostApp(Activity context, String packageName, SFLaunchReason launchReason) {
        SFLogN.info(TAG, "launchHostApp in, activity:" + context + "packageName:" + packageName + " launchReason:" + launchReason);
        // Rejects calls from a host process; isSubApp also returns false when the SDK is not
        // initialised, so an uninitialised process fails here too.
        if(!isSubApp()) {
            SFLogN.error2(TAG, "launchHostApp failed.", "only subapp can call this interface!");
            throw new RuntimeException("only subapp can call this interface!");
        }

        if(null == context) {
            SFLogN.error2(TAG, "launchHostApp failed.", "activity is null");
            throw new IllegalArgumentException("activity is null");
        }
        if(TextUtils.isEmpty(packageName)) {
            SFLogN.error2(TAG, "launchHostApp failed.", "packageName is empty");
            throw new IllegalArgumentException("packageName is empty");
        }

        // Only the two host authorization reasons are accepted; the sub-app reasons belong to
        // launchSubApp.
        if((launchReason != SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION)
                && (launchReason != SFLaunchReason.Launch_HOSTAPP_APPLOCK_AUTHORIZATION)) {
            SFLogN.error2(TAG, "launchHostApp failed.", "unexpected LaunchReason:" + launchReason.toString());
            throw new IllegalArgumentException("unexpected LaunchReason:" + launchReason.toString() +
                    ", launchHostApp only support Launch_HOSTAPP_AUTH_AUTHORIZATION or Launch_HOSTAPP_APPLOCK_AUTHORIZATION");
        }

        try {
                //1.优先从action里面找
                Intent hostIntent = getIntentByAction(context, packageName, ACTION_HOST_AUTH);

                //2.通过getLaunchIntentForPackage
                if(null == hostIntent) {
                    SFLogN.info(TAG, "launchHostApp can't get activity by action:" + ACTION_HOST_AUTH + " will use launcher activity");
                    // Falls back to the package's launcher intent; this path uses mAppContext, so
                    // init must have run first.
                    hostIntent = getHostAppLauncherIntent(packageName);
                }
                if(null == hostIntent) {
                    SFLogN.error2(TAG, "launchHostApp failed.", "no activity to launch in " + packageName);
                    throw new IllegalArgumentException("no activity to launch in " + packageName);
                }

                //3.准备回退用的share数据
                Intent goBackIntent = getHostAppCallbackIntent(context);

                //4.准备要返回的参数
                hostIntent.putExtra("com.garsadex.easyapp.extra_hostapp_go_back_package", context.getPackageName());
                hostIntent.putExtra("com.garsadex.easyapp.extra_hostapp_go_back_base_intent", goBackIntent);

                //5.准备所有的参数
                Map<String, String> paramsMap = new HashMap<String, String>();

                // The host receives these three keys as one JSON string; launch_reason carries the
                // enum's intValue, not its name.
                paramsMap.put("sdk_version", SFMobileSecuritySDK.getInstance().getSdkVersion());
                paramsMap.put("launch_reason",
                        String.valueOf(launchReason.intValue()));
                paramsMap.put("calling_package", context.getPackageName());
                //最终需要塞到拉起的activity里面的数据
                hostIntent.putExtra("com.garsadex.easyapp.extra_all_shared_data", RemoteSyncManager.mapToJsonStr(paramsMap));

                //6.准备启动参数
                hostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //7.直接通过startActivity拉起
                context.startActivity(hostIntent);
        } catch (Exception e) {
            SFLogN.error2(TAG, "launchApp failed: " + packageName, "exception occured" + e.getMessage());
            // Logs and rethrows the same exception, including the IllegalArgumentException raised
            // inside the try when no activity was found.
            throw e;
        }
    }

    public void launchSubApp(Context context,
                             String packageName,
                             SFLaunchReason launchReason) {
        SFLogN.info(TAG, "launchSubApp in, context:" + context + "packageName:" + packageName + " launchReason:" + launchReason);

        // Checked here before resolving an intent; the private overload repeats the same check for
        // callers that arrive through launchInfo.
        if ((launchReason != SFLaunchReason.Launch_SUBAPP_ACTIVE) &&
                (launchReason != SFLaunchReason.Launch_SUBAPP_AUTH_BACK) &&
                (launchReason != SFLaunchReason.Launch_SUBAPP_APPLOCK_BACK)) {
            SFLogN.error2(TAG, "launchSubApp failed.", "unexpected LaunchReason:" + launchReason.toString());
            throw new IllegalArgumentException("unexpected LaunchReason:" + launchReason + ", launchSubApp only support Launch_SUBAPP_ACTIVE " +
                    "or Launch_SUBAPP_AUTH_BACK or Launch_SUBAPP_APPLOCK_BACK");
        }

        // Can return null, which the private launchSubApp turns into an IllegalArgumentException.
        Intent intent = getGeneralLaunchIntent(context, packageName);

        launchSubApp(context, intent, packageName, launchReason);
    }

    /**
     * Without a listener the event is dropped after a warning; nothing is queued for a listener
     * set later.
     */
    protected void notifyLaunchAppEvent(SFLaunchInfo launchInfo) {
        SFLogN.info(TAG, "notifyLaunchAppEvent called, launchInfo: " + launchInfo);
        if (mAppLaunchListener != null) {
            mAppLaunchListener.onAppLaunched(launchInfo);
        } else {
            SFLogN.warn2(TAG, "notifyLaunchAppEvent donothing", "launchInfo is null");
        }
    }

    public interface SFAppLaunchListener {
        void onAppLaunched(SFLaunchInfo info);
    }

    public SFAppLaunchListener getAppLaunchListener() {
        return mAppLaunchListener;
    }

    public void setAppLaunchListener(SFAppLaunchListener listener) {
        mAppLaunchListener = listener;
    }

    /**
     * Stores the context used only by the launcher fallback of launchHostApp; calling it again
     * replaces the stored context.
     */
    public final void init(Context context) {
        mAppContext = context;
    }

    /**
     * 根据launchInfo回拉子应用
     * @param context  [in]调用者上下文
     * @param launchInfo [in]拉起子应用信息（包括子应用Intent、包名和拉起原因）
     * @return 无返回值
     * @throws IllegalArgumentException 非法输入参数
     */
    public void launchSubApp(Context context, SFLaunchInfo launchInfo) {
        SFLogN.info(TAG, "launchSubApp in, context:" + context + " launchInfo:" + launchInfo);

        if ((null) == launchInfo) {
            SFLogN.error2(TAG, "launchSubApp failed.", "launchInfo is null");
            throw new IllegalArgumentException("launchInfo is null");
        }

        SubAppInfo subAppInfo = launchInfo.getSubAppInfo();
        if ((null) == subAppInfo) {
            SFLogN.error2(TAG, "launchSubApp failed.", "launchInfo getSubAppInfo is null");
            throw new IllegalArgumentException("launchInfo getSubAppInfo is null");
        }

        // An invalid SubAppInfo is reported with the same message as a null one.
        if (!subAppInfo.isValid()){
            SFLogN.error2(TAG, "launchSubApp failed.", "subAppInfo in launchInfo isValid ret false");
            throw new IllegalArgumentException("launchInfo getSubAppInfo is null");
        }

        SFLaunchReason launchReason = launchInfo.getLaunchReason();
        SFLaunchReason launchBackReason;
        // Maps the reason the host was started with to the matching return reason:
        // APPLOCK_AUTHORIZATION becomes SUBAPP_APPLOCK_BACK, AUTH_AUTHORIZATION becomes
        // SUBAPP_AUTH_BACK, and any other reason is rejected.
        if( launchReason == SFLaunchReason.Launch_HOSTAPP_APPLOCK_AUTHORIZATION) {
            launchBackReason = SFLaunchReason.Launch_SUBAPP_APPLOCK_BACK;
        } else {
            if (launchReason == SFLaunchReason.Launch_HOSTAPP_AUTH_AUTHORIZATION) {
                launchBackReason = SFLaunchReason.Launch_SUBAPP_AUTH_BACK;
            } else {
                SFLogN.error2(TAG, "launchSubApp failed.", "invalid launchreason:" + launchReason + " in launchInfo");
                throw new IllegalArgumentException("invalid launchreason:" + launchReason + " in launchInfo");
            }
        }

        // Reuses the intent and package stored in the sub-app info instead of resolving a fresh
        // launcher intent.
        launchSubApp(context, subAppInfo.getSubAppIntent(), subAppInfo.getSubAppPackageName(), launchBackReason);
    }

    /**
     * 判断是否为子应用
     * @return [out]SDK标志位中未设置0x8时返回true, SDK未初始化时返回false.
     */
    public static boolean isSubApp() {
        SFLogN.info(TAG, "exec isSubApp... ");

        SFSecuritySDK sdk = SFSecuritySDKFactory.getInstance().getSecuritySDK();
        if (sdk == null) {
            SFLogN.warn2(TAG, "isSubApp failed", "SFSecuritySDK not inited");
            return false;
        }

        // Bit 8 marks the host; for example flags 9 gives 9 & 8 = 8, so the process is a host,
        // while flags 1 gives 0, so it is a sub app.
        return (sdk.getFlags() & 8) == 0;
    }

    /**
     * Builds a MAIN/LAUNCHER intent limited to the package and pins it to the first resolved
     * activity, so no chooser appears.
     */
    private Intent getGeneralLaunchIntent(Context context, String packageName) {
        Intent intent = null;
        PackageManager packageManager = context.getPackageManager();
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);

        //1.queryIntent
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfoList.isEmpty()) {
            intent.setComponent(new ComponentName(resolveInfoList.get(0).activityInfo.packageName,
                    resolveInfoList.get(0).activityInfo.name));
        } else {
            SFLogN.info(TAG, "queryIntentActivities ret empty.will try getLaunchIntentForPackage");

            //2.getLaunchIntentForPackage
            intent = packageManager.getLaunchIntentForPackage(packageName);
            if (null == intent) {
                Log.w(TAG, "getLaunchIntent failed, getLaunchIntentForPackage ret null");
            }
        }

        return intent;
    }

    //根据Activity找taskInfo
    private Intent getHostAppCallbackIntent(Activity caller) {
        final int taskId = caller.getTaskId();
        if(taskId < 0) {
            SFLogN.error(TAG, "taskId invalid: " + taskId);
            return null;
        }

        ActivityManager activityManager = (ActivityManager)(caller.getSystemService(Context.ACTIVITY_SERVICE));

        Intent intent = null;

        // The do-while(false) gives a break target: once the app-task search fills intent, the
        // recent-task search is skipped.
        do {
            //这段用于5.0以上的查找
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                if (appTasks != null) {
                    for (ActivityManager.AppTask at : appTasks) {
                        ActivityManager.RecentTaskInfo taskInfo = at.getTaskInfo();
                        // From Android Q the task id is read from taskId; earlier versions only
                        // offer the deprecated id field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (taskInfo.taskId == taskId) {
                                intent = taskInfo.baseIntent;
                                break;
                            }
                        } else {
                            //noinspection deprecation
                            if (taskInfo.id == taskId) {
                                intent = taskInfo.baseIntent;
                                break;
                            }
                        }
                    }
                }
            }

            if(null != intent) {
                break;
            }

            //上面未找到时从最近任务列表里查找
            List<ActivityManager.RecentTaskInfo> recentTaskInfos = activityManager.getRecentTasks(100, ActivityManager.RECENT_WITH_EXCLUDED);

            if(null != recentTaskInfos) {
                for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTaskInfos) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (recentTaskInfo.taskId == taskId) {
                            intent = recentTaskInfo.baseIntent;
                            break;
                        }
                    } else {
                        //noinspection deprecation
                        if (recentTaskInfo.id == taskId) {
                            intent = recentTaskInfo.baseIntent;
                            break;
                        }
                    }
                }
            }
        } while(false);

        if (intent != null) {
            //去除FLAG_ACTIVITY_MULTIPLE_TASK标志
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return intent;
    }

    /**
     * Returns null when the package has no launcher activity, which launchHostApp then reports as
     * an error.
     */
    private final Intent getHostAppLauncherIntent(String hostAppPkgName) {
        //主要是拉上MainActivity呢
        return mAppContext.getPackageManager().getLaunchIntentForPackage(hostAppPkgName);
    }

    private Intent getIntentByAction(Context context, String packageName, String action) {
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT keeps the query to activities that an implicit startActivity would also
        // accept.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // 查询对应包名中响应该action的activity
        intent.setPackage(packageName);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!resolveInfoList.isEmpty()) {

            // Pinning the component to the first match makes the later start go to exactly this
            // activity.
            intent.setComponent(new ComponentName(resolveInfoList.get(0).activityInfo.packageName,
                    resolveInfoList.get(0).activityInfo.name));
            return intent;
        } else {
            return null;
        }
    }

    /**
     * Returns the push result; the caller only warns on failure and still starts the sub app.
     */
    private boolean syncDataToSubApp(Context context, String packageName,
                                     HashMap<String, String> paramsMap) {
        boolean syncRet = RemoteSyncManager.pushAllDataToSubApp(context, packageName, paramsMap);
        if (!syncRet) {
            SFLogN.error2(TAG, "sync data to subapp is fali", "pushAllDataToSubApp return false");
        } else {
            SFLogN.info(TAG, "sync data to subapp is success");
        }

        return syncRet;
    }

    private void launchSubApp(Context context, Intent intent,
                              String packageName,
                              SFLaunchReason launchReason) {

        SFLogN.info(TAG, "launchSubApp() called with: context = [" + context + "], intent = [" + intent + "], packageName = [" + packageName + "], launchReason = [" + launchReason + "]");
        // The inverse of launchHostApp's guard: only a host process may start a sub app.
        if(isSubApp()) {
            SFLogN.error2(TAG, "launchSubApp failed.", "only hostapp can call this interface!");
            throw new RuntimeException("only hostapp can call this interface!");
        }

        if(null == context) {
            SFLogN.error2(TAG, "launchSubApp failed.", "context is null");
            throw new IllegalArgumentException("context is null");
        }
        if(TextUtils.isEmpty(packageName)) {
            SFLogN.error2(TAG, "launchSubApp failed.", "packageName is empty");
            throw new IllegalArgumentException("packageName is empty");
        }

        if ((launchReason != SFLaunchReason.Launch_SUBAPP_ACTIVE) &&
                (launchReason != SFLaunchReason.Launch_SUBAPP_AUTH_BACK) &&
                (launchReason != SFLaunchReason.Launch_SUBAPP_APPLOCK_BACK)) {
            SFLogN.error2(TAG, "launchSubApp failed.", "unexpected LaunchReason:" + launchReason.toString());
            throw new IllegalArgumentException("unexpected LaunchReason:" + launchReason + ", launchSubApp only support Launch_SUBAPP_ACTIVE " +
                    "or Launch_SUBAPP_AUTH_BACK or Launch_SUBAPP_APPLOCK_BACK");
        }
        // The intent check comes after the reason check, so a bad reason is reported even when no
        // activity was found.
        if(null == intent) {
            SFLogN.error2(TAG, "launchSubApp failed.", "no launcher activity in " + packageName);
            throw new IllegalArgumentException("no launcher activity in " + packageName);
        }

        try {
                //1.准备所有的参数
                String allShareData = getShareData();
                HashMap<String, String> paramsMap = new HashMap<String, String>();

                paramsMap.put("all_shared_data", allShareData);
                paramsMap.put("sdk_version", SFMobileSecuritySDK.getInstance().getSdkVersion());
                paramsMap.put("launch_reason",
                        String.valueOf(launchReason.intValue()));
                paramsMap.put("calling_package", context.getPackageName());

                //2.最终需要塞到拉起的activity里面的数据
                intent.putExtra("com.garsadex.easyapp.extra_all_shared_data", RemoteSyncManager.mapToJsonStr(paramsMap));

                //3.准备启动方式参数
                if(!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                //4.给拉起子应用传递参数数据
                boolean syncRet = syncDataToSubApp(context, packageName, paramsMap);
                if (!syncRet) {
                    SFLogN.warn2(TAG, "launchSubApp push data failed.", "syncDataToSubApp failed.");
                }

                //5.拉起子应用

                //一定要最后一个拉起!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
                context.startActivity(intent);
        } catch (Exception e) {
            SFLogN.error2(TAG, "launchApp failed: " + packageName, "exception occured" + e.getMessage());
            throw e;
        }
    }

    /**
     * Returns the complete data from the entry passed to the constructor, used as all_shared_data
     * in sub-app launches.
     */
    public final String getShareData() {
        return mDataSyncEntry.getCompleteData();
    }
}
