/*
 * Keeps linked accounts as one Gson JSON list in a private preferences file, which load() reads
 * whole and save() rewrites whole. The current account is found from the server in use and that
 * server's current user, and is cached in cur. If it is not stored yet, it is built from those two
 * records. Accounts that share its groupId are its linked ones, and pages get copies whose login
 * name and password went through AndroidDesUtil.decode. Call reset() after a server or user switch
 * so the current account is looked up again.
 */
package com.rentedex.cmp.m3_base.db.manager.serverinfo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rentedex.cmp.common.utils.safe.AndroidDesUtil
import com.rentedex.cmp.m3_base.db.manager.serverinfo.entity.AssociatedAccount
import com.rentedex.cmp.m3_base.db.manager.userinfo.CMPUserInfoManager
import com.rentedex.uc.AppContext
import java.util.UUID

/**
 * 关联账号的存取。账号按 groupId 分组：当前账号（当前服务器与当前用户）所在组的其他账号就是它的关联账号。
 * 用户名、密码按登录时的编码（AndroidDesUtil）保存，查出的账号里是解码后的。
 */
object AssociatedAccountManager {
    /**
     * The preferences file and the key that hold the whole account list as one JSON array.
     */
    private const val SP_NAME = "associated_account"
    private const val KEY_LIST = "list"

    /** 当前账号 */
    class Cur(val assAcc: AssociatedAccount)

    /**
     * Cache of the current account, reused only while its serverId and userId match; it may be an
     * unsaved account with no id or groupId yet.
     */
    private var cur: AssociatedAccount? = null

    private fun load(): MutableList<AssociatedAccount> {
        // A missing key gives an empty list, so callers can add to it and then save.
        val json = sp().getString(KEY_LIST, null) ?: return ArrayList()
        // Each call parses new objects, so changes to them reach storage only through save().
        return Gson().fromJson(json, object : TypeToken<ArrayList<AssociatedAccount>>() {}.type)
    }

    private fun save(list: List<AssociatedAccount>) {
        // apply() writes in the background, but the next load() in this process already sees the
        // new list.
        sp().edit().putString(KEY_LIST, Gson().toJson(list)).apply()
    }

    private fun sp() = AppContext.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /**
     * Entries are identified by server id plus user id; two null ids count as equal.
     */
    private fun same(a: AssociatedAccount, serverId: String?, userId: String?) =
        a.serverId == serverId && a.userId == userId

    /** 交给页面的副本，用户名、密码已解码 */
    private fun decoded(acc: AssociatedAccount): AssociatedAccount =
        Gson().fromJson(Gson().toJson(acc), AssociatedAccount::class.java).apply {
            // Decoding works on a Gson round-trip copy, so the stored or cached object keeps its
            // encoded fields.
            loginName = AndroidDesUtil.decode(loginName)
            password = AndroidDesUtil.decode(password)
        }

    /** 当前服务器上当前用户的账号；未登录时为 null */
    @JvmStatic
    fun queryCur(): Cur? = storedCur()?.let { Cur(decoded(it)) }

    private fun storedCur(): AssociatedAccount? {
        // There is no current account unless there is both a server in use and a current user for
        // it.
        val server = ServerInfoManager.getServerInfo() ?: return null
        val user = CMPUserInfoManager.getUserInfo() ?: return null
        // A cached account for a different server or user is passed over even without reset().
        cur?.let { if (same(it, server.serverID, user.userID)) return it }
        val stored = load().firstOrNull { same(it, server.serverID, user.userID) }
        // If nothing is stored yet, a new account without id or groupId is built from the two
        // records; it is only cached here, not saved.
        val acc = stored ?: AssociatedAccount().apply {
            serverId = server.serverID
            userId = user.userID
            pKey = server.getpKey()
            schema = server.scheme
            ip = server.host
            port = server.port.toString()
            desc = server.hint
            loginName = user.loginName
            // The login name and password are copied still encoded, matching how the list keeps
            // them.
            password = user.userPassword
            companyShortName = user.accShortName
            originShortName = user.accShortName
        }
        return acc.also { cur = it }
    }

    /** 与当前账号同组的其他账号 */
    @JvmStatic
    fun queryAssociatedAccountOfCur(): List<AssociatedAccount> {
        val me = storedCur() ?: return emptyList()
        // There is no group until something is linked to the current account, so the result is
        // empty before that.
        val groupId = me.groupId ?: return emptyList()
        // Leaves out the current account itself and returns decoded copies.
        return load().filter { it.groupId == groupId && !same(it, me.serverId, me.userId) }.map(::decoded)
    }

    /** 把账号加入当前账号的组（当前账号还没有组时建一个） */
    @JvmStatic
    fun addAssociatedAccountToCur(acc: AssociatedAccount) {
        val me = storedCur() ?: return
        val list = load()
        // On the first link, the current account gets a new group and id and is stored along with
        // the added one.
        if (me.groupId == null) {
            me.groupId = UUID.randomUUID().toString()
            me.id = UUID.randomUUID().toString()
            list.add(me)
        }
        acc.groupId = me.groupId
        if (acc.id == null) acc.id = UUID.randomUUID().toString()
        linkServer(acc)
        if (acc.originShortName == null) acc.originShortName = acc.companyShortName
        // Any stored entry for the same server-user pair is replaced by the caller's object,
        // including the fields set above.
        list.removeAll { same(it, acc.serverId, acc.userId) }
        list.add(acc)
        save(list)
    }

    /** 按 id 替换 */
    @JvmStatic
    fun modifyAssociatedAccount(acc: AssociatedAccount) {
        val list = load()
        val index = list.indexOfFirst { it.id == acc.id }
        // An unknown id changes nothing.
        if (index < 0) return
        // The group is taken from the stored entry, so this method cannot move an account into
        // another group.
        acc.groupId = list[index].groupId
        linkServer(acc)
        if (acc.originShortName == null) acc.originShortName = list[index].originShortName
        list[index] = acc
        save(list)
        // Clears the cache so the next storedCur() reads the updated entry.
        cur = null
    }

    /** 账号没有服务器记录的 pKey 时，取它所在服务器的关联账号记录 */
    private fun linkServer(acc: AssociatedAccount) {
        // A pKey that still names a saved server record is kept.
        if (acc.pKey != null && ServerInfoManager.getServerInfo(acc.pKey) != null) return
        val servers = ServerInfoManager.getServerInfoList().filter { it.serverID == acc.serverId }
        // Otherwise it picks a record with the same serverID, preferring one from a linked
        // account; if there is none, pKey becomes null.
        acc.pKey = (servers.firstOrNull { it.isFromAssAccount } ?: servers.firstOrNull())?.getpKey()
    }

    @JvmStatic
    fun deleteAssociatedAccount(acc: AssociatedAccount) {
        // Removes by id only; the other accounts of the group stay.
        save(load().filter { it.id != acc.id })
    }

    /** 记下当前账号最后一次收取消息的时间 */
    @JvmStatic
    fun upDateCurReceiveTime() {
        val me = storedCur() ?: return
        me.lastGetMessageTime = System.currentTimeMillis()
        // The time is saved only once the current account has an id, that is, after it joined a
        // group; until then it lives only in the cache.
        if (me.id != null) modifyAssociatedAccount(me)
    }

    /** 当前服务器或用户变了：下次重新查当前账号 */
    @JvmStatic
    fun reset() {
        // Only the cache is dropped; stored accounts stay as they are.
        cur = null
    }
}
