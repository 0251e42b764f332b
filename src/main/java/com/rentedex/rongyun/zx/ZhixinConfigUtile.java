/*
 * Builds a watermark text from locally stored config and the current user. It also decides a
 * group's file send and receive rights and a chat's video-call rights by asking server endpoints.
 * File rights are cached per group id in the static zxAuthMap, which getZhixinConfig, getGroupInfo
 * and the getters share. Fetched results are also saved under "zx_config", so getAuthByKey can
 * reload them once the map is gone. A group passes getCanSendFile or getCanReceiveFile only after
 * its entry has been filled by getZhixinConfig, getGroupInfo or the saved copy. When the V_7_0_SP1
 * version check fails, and for non-group chats, file access is allowed without any lookup.
 */
package com.rentedex.rongyun.zx;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.rentedex.cmp.R;
import com.rentedex.cmp.cmpex.CMPErrorCode;
import com.rentedex.cmp.cmpex.CMPToJsErrorEntityUtile;
import com.rentedex.cmp.common.utils.GsonUtil;
import com.rentedex.cmp.common.utils.LogUtils;
import com.rentedex.cmp.common.utils.ResourcesUtile;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;
import com.rentedex.cmp.lib_http.utile.M3UrlUtile;
import com.rentedex.cmp.lib_http.utile.OkHttpRequestUtil;
import com.rentedex.cmp.m3_base.db.manager.serverinfo.ServerInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager;
import com.rentedex.cmp.m3_base.db.manager.userinfo.entity.UserInfo;
import com.rentedex.cmp.m3_base.entity.CMPResultCallback;
import com.rentedex.cmp.m3_base.utils.LocalDataUtile;

import io.rong.imlib.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhixinConfigUtile {

    /**
     * Maps a group id to the permission items granted for it. It stays null until first filled.
     * Lists only hold items whose value was "true", so a missing key or item means denied.
     */
    private static Map<String, List<ZXAuthItem>> zxAuthMap;

    /**
     * Returns null when there is no config, when the config fails to parse, or when
     * materMarkEnable is off. Otherwise it joins the enabled parts, and it returns an empty string
     * if all three parts are off or yield nothing.
     */
    public static String getMarkString() {
        String currentDate = null;
        boolean days = false;
        boolean people = false;
        boolean department = false;
        boolean zhixin = false;
        boolean matemarkenable = false;
        // Every flag starts false. If "data" is missing, getJSONObject throws before any flag is
        // read, materMarkEnable stays false, and the method returns null.
        try {
            String config = LocalDataUtile.getDataForKey("config_key", true, true);
            if (TextUtils.isEmpty(config)) {
                return null;
            }
            JSONObject mJsonObject = new JSONObject(config);
            days = mJsonObject.getJSONObject("data").optBoolean("materMarkTimeEnable", false);
            people = mJsonObject.getJSONObject("data").optBoolean("materMarkNameEnable", false);
            department = mJsonObject.getJSONObject("data").optBoolean("materMarkDeptEnable", false);
            matemarkenable = mJsonObject.getJSONObject("data").optBoolean("materMarkEnable", false);
            zhixin = mJsonObject.getJSONObject("data").optBoolean("materMarkZxEnable", false);
        } catch (Exception e) {
        }
        if (!matemarkenable) {
            return null;
        }
        // When versionCompare reports true for V_7_1, the separate materMarkZxEnable flag must
        // also be on before any text is built.
        if (ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1)) {
            if (!zhixin) {
                return null;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (days) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            currentDate = sdf.format(new Date().getTime());
        }
        UserInfo userInfo = CMPUserInfoManager.getUserInfo();
        String peoplestr = "";
        if (people && userInfo != null) {
            peoplestr = userInfo.getUserName();
        }
        String departmentstr = "";
        if (department && userInfo != null) {
            departmentstr = userInfo.getAccShortName();
        }
        // Fixed order is name, department short name, then the yyyy-MM-dd date. Each non-empty
        // part is followed by six spaces, so the result always ends in spaces: with name "A" and
        // date only, it is "A", six spaces, the date, six spaces.
        sb.append(TextUtils.isEmpty(peoplestr) ? "" : peoplestr + "      ");
        sb.append(TextUtils.isEmpty(departmentstr) ? "" : departmentstr + "      ");
        sb.append(!TextUtils.isEmpty(currentDate) ? currentDate + "      " : "");
        return sb.toString();
    }


    /**
     * 获取致信操作权限
     **/
    public static  void getZhixinConfig(Conversation.ConversationType conversationType, String groupId, final CMPResultCallback<Boolean> callback) {
        // Grants immediately, with no request, when the version check fails or the chat is not a
        // group.
        boolean hasZhixin = ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_0_SP1);
        if (!hasZhixin) {
            callback.onSuccess(true);
            return;
        }
        if (!conversationType.equals(Conversation.ConversationType.GROUP)) {
            callback.onSuccess(true);
            return;
        }
        // The map is created lazily here. The saved "zx_config" copy is not read on this path, so
        // an in-memory map built here replaces what getAuthByKey would otherwise have loaded.
        if (zxAuthMap == null) {
            zxAuthMap = new HashMap<>();
        }
        List<ZXAuthItem> zxAuthLt = zxAuthMap.get(groupId);
        if (zxAuthLt == null) {
            zxAuthLt = new ArrayList<>();
            zxAuthMap.put(groupId, zxAuthLt);
        }
            // Drops old grants before asking again. The list object stays in the map, so
            // getCanSendFile and getCanReceiveFile report false for this group until the response
            // fills it.
            zxAuthLt.clear();
            // The body is built by string concatenation with groupId and the user id unescaped.
            // getUserInfo() must return a user, or this line throws before any request is sent.
            String params = "{\"groupId\":" + "\"" + groupId + "\"" + "," + "\"memberId\":" + "\"" + CMPUserInfoManager.getUserInfo().getUserID() + "\"" + "," + "\"groupAuthType\":\"\"" + "}";
            String requestUrl = M3UrlUtile.getRequestV5Path("/rest/m3/individual/zx/getGroupAuth");
            OkHttpRequestUtil.postAsync(requestUrl, params, new CMPStringHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (TextUtils.isEmpty(response)) {
                        CMPErrorCode cmpErrorCode = new CMPErrorCode(500, ResourcesUtile.getStringByResourcesId(R.string.result_error), "返回数据结果为空");
                        callback.onError(cmpErrorCode);
                        return;
                    }
                    try {
                        Map<String, Object> resultMap = GsonUtil.fromJson(response, new TypeToken<Map<String, Object>>() {
                        }.getType());
                        // Gson turns JSON numbers inside a Map<String, Object> into Double, so the
                        // code arrives as "200.0" and is compared numerically. Any other code
                        // falls through to the parse-error callback below.
                        if (200 == Double.valueOf(resultMap.get("code").toString()) ) {
                            Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
                            // If SENDFILE, RECEIVEFILE or their "data" entry is missing, a
                            // NullPointerException is caught below and the caller gets the 500
                            // parse error.
                            Map<String, Object> sendFileAuth = (Map<String, Object>) dataMap.get("SENDFILE");
                            Map<String, Object> receiveFileAuth = (Map<String, Object>) dataMap.get("RECEIVEFILE");
                            String sendFileData = sendFileAuth.get("data").toString();
                            String receiveFileData = receiveFileAuth.get("data").toString();
                            // Reads the list again from the map by group id rather than using the
                            // one cleared above. Whatever list is mapped when the response arrives
                            // gets the grants.
                            List<ZXAuthItem> zxAuthLt = zxAuthMap.get(groupId);
                            if ("true".equals(sendFileData)) {
                                ZXAuthItem sendFileItem = new ZXAuthItem();
                                sendFileItem.setAuthKey("SENDFILE");
                                sendFileItem.setAuthValue("true");
                                zxAuthLt.add(sendFileItem);
                            }
                            if ("true".equals(receiveFileData)) {
                                ZXAuthItem receiveFileItem = new ZXAuthItem();
                                receiveFileItem.setAuthKey("RECEIVEFILE");
                                receiveFileItem.setAuthValue("true");
                                zxAuthLt.add(receiveFileItem);
                            }
                            // Saves the whole map, covering all groups, so getAuthByKey can
                            // rebuild it from storage after the static field is lost.
                            LocalDataUtile.saveDataForKey("zx_config", GsonUtil.toJson(zxAuthMap), true, true);
                            callback.onSuccess(true);
                            return;
                        }
                    } catch (Exception e) {
                        LogUtils.e("获取致信操作权限错误");
                        e.printStackTrace();
                    }
                    CMPErrorCode cmpErrorCode = new CMPErrorCode(500, ResourcesUtile.getStringByResourcesId(R.string.result_error), "解析数据结果错误");
                    callback.onError(cmpErrorCode);
                }

                @Override
                public void onError(JSONObject error) {
                    // Transport failures are turned into a CMPErrorCode and passed on unchanged.
                    CMPErrorCode errorCode = CMPToJsErrorEntityUtile.getCMPError(error);
                    callback.onError(errorCode);
                }
            });
    }

    /**
     * 获取视频操作权限
     **/
    public static void getVideoConfig(Conversation.ConversationType conversationType, String id, final CMPResultCallback<ArrayList<String>> callback) {
        // Every denial, unsupported server and failure is reported as onError(null), so callers
        // cannot tell a refusal from an error.
        boolean hasVideoCal = ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_1_SP1);
        if (!hasVideoCal) {
            callback.onError(null);
            return;
        }
        String requestUrl = null;
        // Only group and private chats have an auth endpoint, and the id is appended to the path.
        // Any other chat type is refused.
        if (conversationType.equals(Conversation.ConversationType.GROUP)) {
            requestUrl = "/rest/uc/rong/video/group/auth/" + id;
        } else if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            requestUrl = "/rest/uc/rong/video/personal/auth/" + id;
        } else {
            callback.onError(null);
            return;
        }
        OkHttpRequestUtil.getAsync(M3UrlUtile.getRequestV5Path(requestUrl), new CMPStringHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObjects = new JSONObject(response);
                    // For groups, "data" must be an array of strings, and success carries that
                    // list only when it is non-empty. A missing array makes jsonArray null, and
                    // the loop's exception ends in onError(null).
                    if (conversationType.equals(Conversation.ConversationType.GROUP)) {
                        ArrayList<String> groupMembers = new ArrayList<>();
                        JSONArray jsonArray = jsonObjects.optJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            groupMembers.add(jsonArray.getString(i));
                        }
                        if (groupMembers.size() > 0) {
                            callback.onSuccess(groupMembers);
                        } else {
                            callback.onError(null);
                        }
                    } else {
                        // For private chats, only the exact string "1" in "data" allows the call,
                        // and success carries null instead of a list.
                        String isEnable = jsonObjects.optString("data");
                        if ("1".equals(isEnable)) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(null);
                        }
                    }
                } catch (Exception e) {
                    callback.onError(null);
                }

            }

            @Override
            public void onError(JSONObject error) {
                callback.onError(null);
            }
        });
    }

    /**
     * 是否可以发送文件
     */
    public static boolean getCanSendFile(Conversation.ConversationType type, String group_id) {
        // Both gates must pass: the global upload switch and the group's SENDFILE grant.
        return getCanSendMediaEnable() && getAuthByKey(type, group_id, "SENDFILE");
    }

    public static boolean getCanSendMediaEnable() {
        // The default "1" applies when the setting is absent. Only the exact value "0" disables
        // uploads.
        String fileUploadEnable = CMPUserInfoManager.getUcConfig("fileUploadEnable", "1");
        return !"0".equals(fileUploadEnable);
    }


    /**
     * 是否可以接收文件
     */
    public static boolean getCanReceiveFile(Conversation.ConversationType type, String group_id) {
        return getAuthByKey(type, group_id, "RECEIVEFILE");
    }

    /**
     * Reads only the cache or the saved copy and never calls the network, so a group that was
     * never fetched is denied.
     */
    private static boolean getAuthByKey(Conversation.ConversationType type, String group_id, String key) {
        boolean hasZhixin = ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_0_SP1);
        if (!hasZhixin) {
            return true;
        }
        if (!type.equals(Conversation.ConversationType.GROUP) || TextUtils.isEmpty(group_id)) {
            return true;
        }
        // Storage is read only while the map is null. Once any in-memory map exists, the saved
        // copy is not read again, even if it holds other groups.
        if (zxAuthMap == null) {
            //从本地取数据
            zxAuthMap = GsonUtil.fromJson(LocalDataUtile.getDataForKey("zx_config", true), new TypeToken<Map<String, List<ZXAuthItem>>>() {
            }.getType());
            // A missing or empty saved copy means no group has grants, so the answer is false.
            if (zxAuthMap == null || zxAuthMap.size() == 0) {
                return false;
            }
        }
        List<ZXAuthItem> authLt = zxAuthMap.get(group_id);
        if (authLt == null) {
            return false;
        }
        // Any item with the requested key and the value "true" grants access. Duplicate items do
        // not change the result.
        for (ZXAuthItem item : authLt) {
            if (key.equals(item.getAuthKey())) {
                if ("true".equals(item.getAuthValue())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 是否可以接收文件(只提供给插件使用)
     */
    public static boolean getCanReceiveFile4Plugin(Conversation.ConversationType type, String group_id) {
        // Unlike getCanReceiveFile, this fetches missing data itself through getGroupInfo's
        // synchronous request, so the caller waits for the server. It never consults the saved
        // "zx_config" copy.
        boolean hasZhixin = ServerInfoManager.versionCompare(ServerInfoManager.VERSION.V_7_0_SP1);
        if (!hasZhixin) {
            return true;
        }
        if (!type.equals(Conversation.ConversationType.GROUP) || TextUtils.isEmpty(group_id)) {
            return true;
        }
        if (zxAuthMap == null || zxAuthMap.get(group_id) == null) {
            try {
                // getGroupInfo catches its own parsing errors. Only exceptions raised before its
                // try block reach here, such as a null user or a failed request, and those deny
                // access.
                getGroupInfo(group_id);
            } catch (Exception e) {
                return false;
            }
        }
        // A non-200 code or an empty response leaves the map null or without this group, and that
        // case is denied.
        if (zxAuthMap == null) {
            return false;
        }
        final List<ZXAuthItem> authLt = zxAuthMap.get(group_id);
        if (authLt == null) {
            return false;
        }
        for (ZXAuthItem item : authLt) {
            if ("RECEIVEFILE".equals(item.getAuthKey())) {
                if ("true".equals(item.getAuthValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the same endpoint as getZhixinConfig but blocks for the reply and fills the map in
     * place. It appends to any existing list without clearing it, and the plugin path calls it
     * only when the group has no list. It gives no result of its own: callers check zxAuthMap
     * afterwards.
     */
    private static void getGroupInfo(String groupId) throws Exception {
        String params = "{\"groupId\":" + "\"" + groupId + "\"" + "," + "\"memberId\":" + "\"" + CMPUserInfoManager.getUserInfo().getUserID() + "\"" + "," + "\"groupAuthType\":\"\"" + "}";
        String requestUrl = M3UrlUtile.getRequestV5Path("/rest/m3/individual/zx/getGroupAuth");
        String response = OkHttpRequestUtil.postSyncString(requestUrl, params);
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            Map<String, Object> resultMap = GsonUtil.fromJson(response, new TypeToken<Map<String, Object>>() {
            }.getType());
            // As in getZhixinConfig, the code is compared as a Double. Any code other than 200
            // returns without touching the map.
            if (200== Double.valueOf(resultMap.get("code").toString())) {
                Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
                Map<String, Object> sendFileAuth = (Map<String, Object>) dataMap.get("SENDFILE");
                Map<String, Object> receiveFileAuth = (Map<String, Object>) dataMap.get("RECEIVEFILE");
                String sendFileData = sendFileAuth.get("data").toString();
                String receiveFileData = receiveFileAuth.get("data").toString();
                // This can be the first place the map is created, because the plugin path may run
                // before any other lookup.
                if (zxAuthMap == null) {
                    zxAuthMap = new HashMap<>();
                }
                List<ZXAuthItem> zxAuthLt = zxAuthMap.get(groupId);
                if (zxAuthLt == null) {
                    zxAuthLt = new ArrayList<>();
                    zxAuthMap.put(groupId, zxAuthLt);
                }
                if ("true".equals(sendFileData)) {
                    ZXAuthItem sendFileItem = new ZXAuthItem();
                    sendFileItem.setAuthKey("SENDFILE");
                    sendFileItem.setAuthValue("true");
                    zxAuthLt.add(sendFileItem);
                }
                if ("true".equals(receiveFileData)) {
                    ZXAuthItem receiveFileItem = new ZXAuthItem();
                    receiveFileItem.setAuthKey("RECEIVEFILE");
                    receiveFileItem.setAuthValue("true");
                    zxAuthLt.add(receiveFileItem);
                }
                // Saves all groups, so a later getAuthByKey with a null map can load this group's
                // grants.
                LocalDataUtile.saveDataForKey("zx_config", GsonUtil.toJson(zxAuthMap), true, true);
                return;
            }
        } catch (Exception e) {
            // Malformed data, such as a missing SENDFILE or RECEIVEFILE, is logged and swallowed
            // here. The map is left without an entry for this group, so the caller denies access.
            LogUtils.e("获取致信操作权限错误");
            e.printStackTrace();
        }
    }

}
