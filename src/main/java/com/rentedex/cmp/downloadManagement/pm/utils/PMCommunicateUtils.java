/*
 * Builds and reads the JSON of sync messages and keeps this device's sync role in one shared
 * instance. Outgoing data passes through send, which stamps the screen orientation, tags the JSON
 * with a data type, wraps it in an app message and hands it to the shared client. parseData reads
 * incoming JSON back, and the is...Data checks tell its type. inviteSync marks this device as
 * presenter only if sending works, acceptSync marks it as follower, stopSync clears the role, and
 * the reader senders do nothing unless this device is a syncing presenter.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentedex.cmp.downloadManagement.pm.communicate.PMCommunicateClient;
import com.rentedex.cmp.downloadManagement.pm.communicate.common.domain.PMMessage;
import com.rentedex.cmp.downloadManagement.pm.model.CommunicateData;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * 同屏数据：CommunicateData 与JSON的转换，数据的类别（阅读器、公共、服务器），以及本端的同屏状态
 * （是否同屏中、是否主持人）
 */
public class PMCommunicateUtils {

    /** The JSON key that tells the kind of data. */
    public static final String KEY_DATA_TYPE = "dataType";
    public static final String DATA_TYPE_READER = "reader";
    public static final String DATA_TYPE_GLOBAL = "global";
    public static final String DATA_TYPE_SERVER = "server";
    /** Application messages on the socket. */
    public static final int MSG_TYPE_APP = 3;

    private static final PMCommunicateUtils sInstance = new PMCommunicateUtils();

    /**
     * Volatile, so a role change made on one thread is seen by other threads that read it.
     */
    private volatile boolean mSyncing;
    private volatile boolean mPersider;
    private volatile String mPresiderId;
    private volatile String mPresiderName;

    public static PMCommunicateUtils getInstance() {
        return sInstance;
    }

    /**
     * Missing keys fall back to the empty string or 0 (zm to 0 as well), so even an empty JSON
     * object gives a data object with no null strings.
     */
    public static CommunicateData parseData(JSONObject json) {
        CommunicateData data = new CommunicateData();
        data.setCmd(json.optString("cmd"));
        data.setUser(json.optString("user"));
        data.setDjUser(json.optString("djUser"));
        data.setP(json.optInt("p"));
        data.setW(json.optInt("w"));
        data.setH(json.optInt("h"));
        data.setX(json.optInt("x"));
        data.setY(json.optInt("y"));
        data.setZm((float) json.optDouble("zm", 0));
        data.setSd(json.optString("sd"));
        data.setOfp(json.optString("ofp"));
        data.setOrien(json.optInt("orien"));
        data.setExt(json.optString("ext"));
        return data;
    }

    /**
     * Strings go through putOpt, so a null field is left out of the JSON; put rejects a NaN or
     * infinite zm with a JSONException, which send turns into false.
     */
    static JSONObject toJson(String dataType, CommunicateData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_DATA_TYPE, dataType);
        json.put("cmd", data.getCmd());
        json.putOpt("user", data.getUser());
        json.putOpt("djUser", data.getDjUser());
        json.put("p", data.getP());
        json.put("w", data.getW());
        json.put("h", data.getH());
        json.put("x", data.getX());
        json.put("y", data.getY());
        json.put("zm", data.getZm());
        json.putOpt("sd", data.getSd());
        json.putOpt("ofp", data.getOfp());
        json.put("orien", data.getOrien());
        json.putOpt("ext", data.getExt());
        return json;
    }

    /**
     * Only the dataType tag is compared; a missing tag reads as empty and matches none of the
     * three checks.
     */
    public static boolean isReaderData(JSONObject json) {
        return DATA_TYPE_READER.equals(json.optString(KEY_DATA_TYPE));
    }

    public static boolean isGlobalData(JSONObject json) {
        return DATA_TYPE_GLOBAL.equals(json.optString(KEY_DATA_TYPE));
    }

    public static boolean isServerData(JSONObject json) {
        return DATA_TYPE_SERVER.equals(json.optString(KEY_DATA_TYPE));
    }

    /** This device's id on the sync server, made once and kept. */
    public static String getMyTerminalCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("pm_pref", Context.MODE_PRIVATE);
        String code = preferences.getString("pm_terminal_code", "");
        if (TextUtils.isEmpty(code)) {
            code = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("pm_terminal_code", code).commit();
        }
        return code;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public boolean isPersider() {
        return mPersider;
    }

    public boolean isPersiderSyncing() {
        return mSyncing && mPersider;
    }

    public void setPresiderId(String presiderId) {
        this.mPresiderId = presiderId;
    }

    public void setPresiderName(String presiderName) {
        this.mPresiderName = presiderName;
    }

    public String getPresiderName() {
        return mPresiderName;
    }

    /** Invites the receiver ("" = the whole meeting) to follow this device on the material. */
    public boolean inviteSync(Context context, String receiver, String materialId, String originJson) {
        CommunicateData data = new CommunicateData();
        data.setCmd(CommunicateData.CMD_INVITE_SYNC);
        data.setUser(CMPUserInfoManager.getUserInfo().getUserName());
        data.setOfp(originJson);
        data.setExt(materialId);
        boolean sent = send(context, DATA_TYPE_GLOBAL, data, receiver);
        if (sent) {
            mSyncing = true;
            mPersider = true;
        }
        return sent;
    }

    /** A viewer tells the presenter it follows. */
    public void acceptSync(Context context) {
        // The role is set before sending and send's result is not checked; the message goes to the
        // presider id given earlier through setPresiderId.
        mSyncing = true;
        mPersider = false;
        CommunicateData data = new CommunicateData();
        data.setCmd(CommunicateData.CMD_ACCEPT_SYNC);
        data.setUser(CMPUserInfoManager.getUserInfo().getUserName());
        send(context, DATA_TYPE_GLOBAL, data, mPresiderId);
    }

    /** Ends this device's part; a presenter tells the meeting. */
    public void stopSync(Context context) {
        // Checked before the flags are cleared, since clearing first would make a presenter skip
        // the stop notice; the empty receiver addresses the whole meeting.
        if (isPersiderSyncing()) {
            CommunicateData data = new CommunicateData();
            data.setCmd(CommunicateData.CMD_STOP_SYNC);
            send(context, DATA_TYPE_GLOBAL, data, "");
        }
        mSyncing = false;
        mPersider = false;
        mPresiderId = null;
    }

    /** Only a syncing presenter sends its position. */
    public void sendReaderPosition(Context context, CommunicateData data, String receiver) {
        if (!isPersiderSyncing()) {
            return;
        }
        // Sets the command on the caller's own object.
        data.setCmd(CommunicateData.CMD_CHANGE_POSITION);
        send(context, DATA_TYPE_READER, data, receiver);
    }

    /** Only a syncing presenter sends its nodes. */
    public void sendReaderSignData(Context context, String signData, String userName, String receiver) {
        if (!isPersiderSyncing()) {
            return;
        }
        CommunicateData data = new CommunicateData();
        data.setCmd(CommunicateData.CMD_CHANGE_SIGNED);
        data.setUser(userName);
        data.setDjUser(userName);
        data.setSd(signData);
        send(context, DATA_TYPE_READER, data, receiver);
    }

    private boolean send(Context context, String dataType, CommunicateData data, String receiver) {
        try {
            // Read from the current configuration on each send, overwriting any orientation
            // already in data.
            data.setOrien(context.getResources().getConfiguration().orientation);
            PMMessage message = new PMMessage(MSG_TYPE_APP, receiver, toJson(dataType, data).toString());
            return PMCommunicateClient.getInstance().sendMessage(message);
        } catch (JSONException e) {
            return false;
        }
    }
}
