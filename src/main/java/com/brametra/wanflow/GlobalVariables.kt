/*
 * Holds process-wide mutable state in a singleton: an application Context kept through a weak
 * reference, plus account, session, selection, proxy, routing and update fields that other code
 * reads and writes directly. No field is synchronized or validated. Strings start empty and
 * numbers zero, so readers must treat those as unset. getAppContext returns null until
 * setAppContext has run.
 */
package com.brametra.wanflow

import android.content.Context
import android.util.Log
import com.brametra.wanflow.model.NodeInfo
import java.lang.ref.WeakReference

object GlobalVariables {
    // 应用上下文引用 - 用于安全地获取Context而不导致内存泄漏
    private var applicationContextRef: WeakReference<Context>? = null

    /**
     * 初始化应用上下文引用
     */
    fun setAppContext(context: Context) {
        // Keeping applicationContext instead of the passed Context avoids holding an Activity, and
        // the weak reference lets it be collected.
        applicationContextRef = WeakReference(context.applicationContext)
        Log.d("GlobalVariables", "应用上下文已设置")
    }

    /**
     * 安全获取应用上下文
     */
    fun getAppContext(): Context? {
        // This is null both before setAppContext is called and after collection. The warning is
        // logged in either case, so callers must handle null.
        val context = applicationContextRef?.get()
        if (context == null) {
            Log.w("GlobalVariables", "无法获取应用上下文，可能已被释放")
        }
        return context
    }
    //传递参数 给各个类使用

    var tos_link: String = ""

    var privacy_link: String = ""

    var announcement_link: String = "" //系统公告界面地址

    var support_link: String = "" // 帮助文档地址

    var wf_roles: String = ""

    var wf_uuid:String = ""

    var wf_session:String = ""

    var wf_os: String = ""

    var wf_devicename: String = ""

    /**
     * Both base addresses are plain vars, so any code can repoint requests while the app runs.
     */
    var wf_api_offical: String = "https://api.app-vendor.example/api/"
    var wf_api_asset: String = "https://api.app-vendor.example/"

    var wf_email: String = ""

    var wf_phone: String = ""

    var wf_nickname: String = ""

    var wf_uid: String = ""

    var wf_user_max_count: Int = 0

    var wf_token: String = ""

    var wf_saas_rule_only: Int = 0
    var wf_upload_limit: Int = 0
    var wf_download_limit: Int = 0

    var wf_token_type: String = ""

    var wf_company: String = ""

    var wf_org_is_verified: Int = 0
    var wf_face_verified: Boolean = false

    // 代理服务器配置
    var proxyHost: String? = null
    /**
     * The port starts at 0 next to a null host until something assigns them.
     */
    var proxyPort: Int = 0
    var proxyUsername: String? = null
    var proxyPassword: String? = null
    var proxyProtocol: String = "socks"

    // 本地规则配置
    var enableChinaRoute: Boolean = true // 默认启用中国大陆路由规则

    var wf_session_expire: String = ""

    var wf_selectServerID: String = ""

    var wf_selectSaaSID: String = ""

    var wf_selectRulePackageID: String = ""

    /**
     * This flag is kept as the text "1" rather than a Boolean, as wf_saas_rules is, so it must be
     * compared as a string.
     */
    var wf_remote_dns: String = "1" // 是否启用远程DNS

    var wf_selectServerType: String = ""

    var wf_selected_saas_id : String = "" // 选中规则页面的id


    // 是否是主站 是否走代理
    var wf_ProxyisSite: Boolean = false

    // 判断是否有场景应用满足执行自动匹配
    var wf_AppMatch: Int = 0

    var wf_selectServerSaasIds = ""

    var wf_saas_rules: String = "1" // 流量模式默认开启Saas规则

    var wf_CustomRule: String = ""

    var wf_content_flow : String = "" // 自己配置单圈的时候保存主要的flow信息

    var wf_site_content_flow: String = "" // 保存站点服务器的FLow


    var currentNodeInfo: NodeInfo? = null

    /**
     * In this template, the three listed domain suffixes go Direct and FINAL sends everything else
     * to MainProxy. defaultRuleContent instead adds SubProxy, chains both into ChainProxy, sends
     * private CIDRs and GEOIP CN Direct, and ends with FINAL Direct. Brace tokens in both
     * templates stay literal, because nothing in this object replaces them.
     */
    var wf_SiteRule:String = """
[General]
tun-fd = xxaxx
dns-interface = 192.168.177.101
routing-domain-resolve = false
always-fake-ip = *
dns-server = 223.5.5.5, 114.114.114.114
interface = 127.0.0.1
port = 1087
socks-interface = 127.0.0.1
socks-port = 1086

[Proxy]
Direct = direct
Reject = reject
MainProxy = {mainproxy}

[Rule]
DOMAIN-SUFFIX, partner-one.example, Direct
DOMAIN-SUFFIX, app-vendor.example, Direct
DOMAIN-SUFFIX, partner-two.example, Direct
FINAL, MainProxy
"""


    /**
     * 默认规则配置文本模板
     */
     var defaultRuleContent = """
[General]
loglevel = info
tun-fd = xxaxx
dns-interface = 192.168.177.101
routing-domain-resolve = false
always-fake-ip = *
dns-server = 223.5.5.5, 114.114.114.114
interface = 127.0.0.1
port = 1087
socks-interface = 127.0.0.1
socks-port = 1086

[Proxy]
Direct = direct
Reject = reject
MainProxy = {mainproxy}
SubProxy = {subproxy}

[Proxy Group]
ChainProxy = chain, MainProxy, SubProxy


[Rule]
#NETWORK, UDP, MainProxy
IP-CIDR, 1.1.1.1/32, ChainProxy 
IP-CIDR, 8.8.8.8/32, ChainProxy 
IP-CIDR, 119.28.28.28/32, Direct
IP-CIDR, 10.0.0.0/8, Direct
IP-CIDR, 127.0.0.0/8, Direct
IP-CIDR, 172.16.0.0/12, Direct
IP-CIDR, 192.168.0.0/16, Direct
IP-CIDR, 224.0.0.0/24, Direct
DOMAIN-SUFFIX, partner-one.example, Direct
DOMAIN-SUFFIX, app-vendor.example, Direct
DOMAIN-SUFFIX, partner-two.example, Direct
DOMAIN-SUFFIX, ip.sb, ChainProxy
{rules}
GEOIP,CN,Direct
FINAL, Direct
"""

    var app_link: String = "" // 更新app使用的下载链接
    var newVersion: String = ""
    /**
     * The version is fixed at build time, while newVersion and app_link start empty until
     * assigned.
     */
    var curVersion: String = "1.6.4"

    // Clash API相关配置
    const val CLASH_API_CONTROLLER = "127.0.0.1:9090" // Clash API 地址
    const val CLASH_API_SECRET = "YOUR_CLASH_API_SECRET" // Clash API 密钥


}
