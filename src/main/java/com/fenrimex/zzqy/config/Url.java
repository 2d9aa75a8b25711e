/*
 * Builds server addresses from the HOUZUI suffix: getIp maps the suffix to a base address, and the
 * other methods append fixed paths to it. HOUZUI is read on every call, so changing it before a
 * URL is requested changes the host that URL points to.
 */
package com.fenrimex.zzqy.config;

public class Url {
    //    可用域名为：ft，sit，uat，test,为空即正式域名
    public static String HOUZUI = "";
    //初始化跳转的地址（不用修改）
    public static String LOADURL = "/hyceweb/mhtml/page/index.html";

    //根据域名返回相应的ip
    public static String getIp() {
        if (HOUZUI.equals("")) {
            return "http://prod.example";
        } else if (HOUZUI.equals("ft")) {
            return "http://203.0.113.1:8002";
        } else if (HOUZUI.equals("sit")) {
            return "http://203.0.113.2";
        } else if (HOUZUI.equals("uat")) {
            return "http://203.0.113.3:8003";
        } else if (HOUZUI.equals("test")) {
            return "http://203.0.113.4:8002";
        } else if (HOUZUI.equals("crmsim")) {
            return "http://203.0.113.5:8002";
        } else if (HOUZUI.equals("sysft")) {
            return "http://203.0.113.1:8002";
        } else if (HOUZUI.equals("sys")) {
            return "http://sys.example";
        } else if (HOUZUI.equals("ft2")) {
            return "https://sit.example";
        } else if (HOUZUI.equals("ft3")) {
            return "http://203.0.113.1:8002";
        } else {
            // Any unrecognized suffix gives an empty base, so getLoadUrl and uploadUrl then return
            // bare paths such as /hyce/file/uploadFileImg.do.
            return "";
        }
    }

    //拼接初始化（首页）地址
    public static String getLoadUrl() {
        return getIp() + LOADURL;
    }

    //拼接相片上传地址
    public static String uploadUrl() {
        return getIp() + "/hyce/file/uploadFileImg.do";
    }

    public static String getUpdateUrl() {
        return getIp() + "/hyce/file/version.do";
    }

}
