/*
 * Holds only string constants: parameter key names for each way of authenticating, the request
 * path for each login method, configuration keys with their enable and disable values, timeout
 * option keys and SharedPreferences key names. Nothing here is computed, so changing a value
 * changes the exact text every user of that constant sends or looks up.
 */
package com.garsadex.sdk.base;

public class SFConstants {

    /**
     * These three keys share the svpn_ prefix, but the renewal, token and SMS keys that follow do
     * not, so a key's group cannot be told from its prefix.
     */
    public static final String AUTH_KEY_USERNAME      = "svpn_name";  /* 用户名 */
    public static final String AUTH_KEY_PASSWORD      = "svpn_password";  /* 用户密码 */
    public static final String AUTH_KEY_RADIUS_CODE   = "svpn_inputradius"; /* 用户radius码 */

    public static final String AUTH_KEY_RENEW_OLD_PASSWORD = "pripsw";  /* 旧密码 */
    public static final String AUTH_KEY_RENEW_NEW_PASSWORD = "newpsw"; /* 新密码 */

    public static final String AUTH_KEY_CERT_PATH     = "svpn_cert_path";   /* 证书路径 */
    public static final String AUTH_KEY_CERT_PASSWORD = "svpn_cert_password"; /* 证书密码 */

    public static final String AUTH_KEY_TOKEN         = "svpn_inputtoken"; /* 动态码 */

    public static final String AUTH_KEY_RANDCODE      = "svpn_rand_code"; /* 验证码 */

    public static final String AUTH_KEY_SMS           = "svpn_inputsms";  /* 短信验证码 */

    /**
     * The key text is the generic word "action" rather than a token name, and it pairs with
     * AUTH_VALUE_TOTP_TOKEN, so together they read action=rebind.
     */
    public static final String AUTH_KEY_TOTP_TOKEN    = "action"; /* TOTP验证码 */
    public static final String AUTH_VALUE_TOTP_TOKEN  = "rebind"; /* TOTP重新绑定 */

    public static final String AUTH_KEY_PRIMARYSMS_CODE = "sms_code"; /* 短信验证码key */
    public static final String AUTH_KEY_PRIMARYSMS_PHONE = "sms_phone"; /* 短信验证手机号 key  */
    public static final String AUTH_KEY_DINGTALK_CODE = "dingtalk_code"; /* 钉钉认证*/

    public static final String AUTH_KEY_USER_CONTENT_DATA = "kAuthKeyUserContentData"; /* 用户扩展key */

    //=============================================//

    /* 认证path */
    public static final String AUTH_PATH_PASSWORD     = "/por/login_psw.csp"; /* 用户名 & 密码认证接口 */
    /**
     * Every authentication path starts at the root with /por/ and ends in .csp.
     */
    public static final String AUTH_PATH_SESSION      = "/por/share_session.csp"; /* share session认证接口 */
    public static final String AUTH_PATH_TWFID        = "/por/login_sid.csp"; /* sid认证接口 */
    public static final String AUTH_PATH_RADIUS       = "/por/login_radius.csp"; /* radius认证接口 */
    public static final String AUTH_PATH_TOKEN        = "/por/login_token.csp"; /* token认证接口 */
    public static final String AUTH_PATH_RANDCODE     = "/por/rand_code.csp"; /* 随机码认证接口 */
    public static final String AUTH_PATH_SMS1         = "/por/login_sms1.csp"; /* 短信验证码认证接口 */
    public static final String AUTH_PATH_RENEW_PWD    = "/por/changepwd.csp"; /* 修改密码 */

    public static final String AUTH_PATH_CERTIFICATE  = "/por/login_cert.csp";      /* 证书认证接口 */
    public static final String AUTH_PATH_TICKET       = "/por/login_ticket.csp"; /* ticket认证接口 */
    public static final String AUTH_PATH_DINGTALK     = "/por/login_dingtalk.csp"; /* 钉钉认证 */

    /* 信使方式 */
    public static final String EXTRA_CONF_ENCAP_TYPE  = "KEncapType";

    public static final String INTERNAL_CONF_KEY_AWORK_NAME = "aworkName"; /* awork连接名 */
    /* 配置取值 1:开启 0:关闭 */
    public static final String INTERNAL_CONF_ENABLE_VALUE = "1";
    public static final String INTERNAL_CONF_DISABLE_VALUE = "0";
    /* 开启/关闭应用商店 */
    public static final String EXTRA_CONF_ENABLE_APPSTORE    = "kExtraEnableAppStore";
    /**
     * Enabling and disabling the app store use two separate keys rather than one key holding the
     * values above.
     */
    public static final String EXTRA_CONF_DISENABLE_APPSTORE    = "kExtraDisenableAppStore";

    /* 登录成功状态的登录字段 */
    public static final String INTERNAL_KEY_LOGIN_STATE = "login_state";

    /* 个性信息 */
    public static final String INTERNAL_KEY_ENABLE_AUTO_LOGIN = "enableautologin";  // 是否允许自动登录相关设置
    /**
     * These keys mix naming styles (enablesavepwd, ExpireCertInfo, chg_pwd_enable), so each one
     * has to be matched exactly as written.
     */
    public static final String INTERNAL_KEY_ENABLE_SAVE_PASSWORD= "enablesavepwd";  // 是否允许保存用户密码
    public static final String INTERNAL_KEY_EXPIRED_CERT_INFO = "ExpireCertInfo";   // 过期证书信息
    public static final String INTERNAL_KEY_LOCAL_USER = "isLocal";                 // 是否本地用户
    public static final String INTERNAL_KEY_PUBLIC_USER = "isPubUser";              // 是否匿名用户
    public static final String INTERNAL_KEY_ALLOW_CHANGE_PASSWORD = "chg_pwd_enable"; // 是否允许修改密码
    public static final String INTERNAL_KEY_LINE_SELECT_URL = "selectLine";             // 选线路

    /**
     * 超时时间
     */
    public static final String EXTRA_KEY_AUTH_CONNECT_TIMEOUT = "timeOut";
    public static final String EXTRA_KEY_AUTH_READ_TIMEOUT = "readTimeOut";
    /**
     * 登录时，关闭自动登录标志位
     */
    public static final String EXTRA_KEY_AUTO_LOGIN_OFF = "kOptionsAutoLoginOff";

    /**
     * key for last server type in sp.
     */
    public static final String SP_LAST_SERVER_TYPE_KEY = "SP_LAST_SERVER_TYPE_KEY";
    /**
     * key for last server input url in sp.
     */
    public static final String SP_LAST_SERVER_INPUT_URL = "SP_LAST_SERVER_INPUT_URL";

    /**
     * As with the two keys above, the stored key text is the same as the constant's own name.
     */
    public static final String SP_SDK_VERSION = "SP_SDK_VERSION";

}
