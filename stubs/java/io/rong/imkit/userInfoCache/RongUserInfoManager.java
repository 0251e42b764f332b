/*
 * Stand-in for the IM kit (io.rong.*, not served by any registry): members the attachment
 * plugin calls. No IM server is connected here.
 */
package io.rong.imkit.userInfoCache;

import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The IM kit's cache of groups and users met; it fills from the IM server, so stays empty here. */
public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    public Group getGroupInfo(String groupId) {
        return groupId == null ? null : groups.get(groupId);
    }

    public UserInfo getUserInfo(String userId) {
        return userId == null ? null : users.get(userId);
    }
}
