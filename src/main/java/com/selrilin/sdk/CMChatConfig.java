/*
 * Holds the SDK's server settings as mutable statics (app key, XMPP port, hosts, XMPP service
 * names) and builds HTTP endpoint URLs from them. Each getter reads the host fields and appKey on
 * every call, so a change to them affects every URL built afterwards.
 */
package com.selrilin.sdk;

/**
 * 有关SDK的服务器IP及端口号的配置
 *
 */
public class CMChatConfig {

    /**
     * Appended as the appkey query value of the port adapter URL.
     */
    public static String appKey = "default_appKey";

    public static class APPConfig {
        public static final String EXTRA_STORAGE_ROOT_DIR = "/xmpp";
        public static final boolean LOG_OUT = true;
    }

    public static class ServerConfig {

        /**
         * Login overwrites this with a cached port before connecting, and a connection is created
         * with the value held at that moment.
         */
        public static int XMPP_PORT = 5222;

        /**
         * Both stay empty until Login finishes a fresh connect; the conference name is the service
         * name prefixed with "conference.".
         */
        public static String xmppServiceName = "";
        public static String xmppConferenceServiceName = "";

        public static String IM_HOST = "203.0.113.29";

        public static String FILE_HOST = "203.0.113.29";
        public static String PORT_HOST = "203.0.113.29";

        //文件上传地址
        public static String getFileServerAddress() {
            return "http://" + FILE_HOST + "/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4";
        }

        //常用文件上传地址
        public static String getCommonFileServerAddress() {
            return "http://" + FILE_HOST + "/pafs/rest/uploadservices/uploadfile?type=0";
        }

        //Port适配服务地址
        public static String getPortAdapterAddress() {
            return "http://" + PORT_HOST + "/imadapter/client/ofport?appkey=" + appKey;
        }

        //HMS服务地址
        public static String getHistoryServerAddress(int type) {
            StringBuilder sb = new StringBuilder();
            sb.append("http://" + IM_HOST);
            // Only these three hosts get ":8100" appended; any other host uses the scheme's
            // default port.
            if (IM_HOST.equals("203.0.113.50") || IM_HOST.equals("203.0.113.32") || IM_HOST.equals("203.0.113.29")) {
                sb.append(":8100");
            }
            if (type == 0) {
                //单聊
                sb.append("/hms/manage/selectchat");
            } else if (type == 1) {
                //群聊
                sb.append("/hms/manage/selectgroup");
            } else {
                // Any type other than 0 or 1, including negatives, falls through to this path.
                sb.append("/hms/manage/selectreceived");
            }
            return sb.toString();
        }
    }
}
