/*
 * Fetches chat history and offline read receipts from the history server over HTTP POST and hands
 * the results to caller-supplied callbacks. The public entry points check their arguments, build a
 * JSON body whose "from" is the current user's name cut from SdkUtils.myJid, and start an
 * HttpPostTask subclass. Each subclass handles the reply in onPostExecute. History replies are a
 * JSON array of message XML strings, each turned into a CMMessage. Receipt replies are parsed as
 * XMPP messages and reduced to the highest "readed" guid per sender. getInstance creates one
 * shared instance lazily, under a lock on the class.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.utils.CMChatConstant.ErrorCode;
import com.selrilin.sdk.utils.HttpPostTask;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistoryMessageManager {
    private MyLogger logger = MyLogger.getLogger("HistoryMessageManager");
    private final static int DEFAULTNUMBERS = 100;

    /**
     * errorType passed to AckMessageCallback.Error when the HTTP status is not 200;
     * ERROR_DATA_RESOLVE below is the errorType both tasks report when the reply body cannot be
     * parsed.
     */
    public static int ERROR_RESPONSE = 0;
    public static int ERROR_DATA_RESOLVE = 1;


    private HistoryMessageManager() {
    }

    private static HistoryMessageManager hisMsgManger;

    /**
     * The class lock makes concurrent first calls share a single instance; later calls return that
     * same object.
     */
    protected static HistoryMessageManager getInstance() {
        synchronized (HistoryMessageManager.class) {
            if (hisMsgManger == null)
                hisMsgManger = new HistoryMessageManager();
        }
        return hisMsgManger;
    }

    /**
     * 拉取单聊消息记录
     *
     * @param history
     */
    public void getChatMessages(MessageHistory history, HistoryMessageCallback historyCallback) {
        // A null history, target name or callback throws before any request is built, so no
        // callback fires for these cases.
        if (history == null || history.getTargetUserName() == null || historyCallback == null) {
            throw new NullPointerException();
        }
        // Single-chat targets must pass SdkUtils.checkUserName, while the group variant below only
        // rejects a name that is blank after trimming.
        if (!SdkUtils.checkUserName(history.getTargetUserName())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 0 selects the single-chat history address and the "to" key in the request body.
        getHistoryMessage(0, history, historyCallback);
    }

    /**
     * 拉取群聊消息记录
     *
     * @param history
     */
    public void getGroupChatMessages(MessageHistory history, HistoryMessageCallback historyCallback) {
        if (history == null || history.getTargetUserName() == null || historyCallback == null) {
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(history.getTargetUserName().trim())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 1 selects the group history address and the "group" key in the request body.
        getHistoryMessage(1, history, historyCallback);
    }


    /**
     * @param type    指定是请求单聊还是群聊：0表单；1表群
     * @param history
     */
    private void getHistoryMessage(int type, MessageHistory history, HistoryMessageCallback historyCallback) {
        String to = SdkUtils.getStringWithAppkey(history.getTargetUserName());
        // A count of zero or less is reported at once through Error with -1 as errorCode, and no
        // request is sent.
        if (history.getCount() <= 0) {
            historyCallback.Error(ErrorCode.ERROR_MSG_HISTORY_COUNT_ILLEGAL, -1);
        } else {
            // Keeps the part of the JID before "@" plus the service name; for example
            // "alice@svc/res" with service "svc" splits into "alice" and "/res", giving "alice".
            String from = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];
            // The requested count goes to the task so it can recognise a short page as the end of
            // history.
            RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(historyCallback, history.getCount());
            String url = CMChatConfig.ServerConfig.getHistoryServerAddress(type);

            JSONObject jsonObject = new JSONObject();
            try {
                // Any type other than 0 or 1 puts neither "to" nor "group" into the body.
                if (type == 0) {
                    jsonObject.put("to", to);
                } else if (type == 1) {
                    jsonObject.put("group", to);
                }
                jsonObject.put("from", from);
                //begin 的guid不为空时才把它放进json
                if (history.getBeginGuid() > 0) {
                    jsonObject.put("begin", history.getBeginGuid());
                }
                //end 的guid不为空时才把它放进json
                if (history.getEndGuid() > 0) {
                    jsonObject.put("end", history.getEndGuid());
                }
                //limit字段，需要获取的条数
                jsonObject.put("limit", history.getCount());
                //direction，表示拉取指定guid的顺逆：0正序，1逆序
                jsonObject.put("direction", history.isInverse() ? "1" : "0");
                //拉取begin，end的包容：0不包含，1包含
                if (history.isInclude()) {
                    jsonObject.put("includebegin", "1");
                }

                requestHistoryMsg.addJsonEntity(jsonObject.toString());
                requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");

                logger.e("uri 是：" + url);
                logger.e(jsonObject.toString());
                // With an empty server address nothing is sent and the callback is never invoked.
                if (!TextUtils.isEmpty(url)) {
                    requestHistoryMsg.execute(url);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拉取离线期间已读回执
     *
     * @param to        可以拉取单个人或者全部
     * @param mCallback
     */
    public void getAckMessages(String to, AckMessageCallback mCallback) {
        // A null "to" leaves the key out, which requests receipts from all senders; a non-null one
        // must pass checkUserName.
        if (mCallback == null) {
            throw new NullPointerException();
        }
        String from = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];
        String url = CMChatConfig.ServerConfig.getHistoryServerAddress(-1);
        RequestAckMessage requestAckMessage = new RequestAckMessage(mCallback);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", from);
            if (to != null) {
                if (!SdkUtils.checkUserName(to)) {
                    // This exception is not a JSONException, so the catch below does not handle it
                    // and it reaches the caller.
                    throw new IllegalArgumentException("targetUserName illegal");
                }
                jsonObject.put("to", SdkUtils.getStringWithAppkey(to));
            }
            requestAckMessage.addJsonEntity(jsonObject.toString());
            requestAckMessage.addHeadValuePair("Content-Type", "application/json");

            logger.v("url 是：" + url);
            logger.v("post数据：" + jsonObject.toString());
            if (!TextUtils.isEmpty(url)) {
                requestAckMessage.execute(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class RequestHistoryMsg extends HttpPostTask {

        private HistoryMessageCallback callback;
        // A response array shorter than the requested count means no further history remains.
        private int count;

        public RequestHistoryMsg(HistoryMessageCallback historyCallback, int count) {
            callback = historyCallback;
            this.count = count;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.w("getResponseCode():" + getResponseCode() + ",返回结果：" + result);

            // Any status other than 200 goes to Error with the history error code as errorType and
            // the HTTP status as errorCode.
            if (getResponseCode() != 200) {
                callback.Error(ErrorCode.ERROR_MSG_HISTORY_RESPONSECODE_NOT_OK, getResponseCode());
            } else if (getResponseCode() == 200 && result.equals("[]")) {
                callback.RequestedAll();
            } else {
                List<CMMessage> msgList = new ArrayList<CMMessage>();
                try {
                    JSONArray json = new JSONArray(result);
                    // With fewer entries than requested, RequestedAll fires before parsing, and
                    // Success can still follow for the same response. For example, 7 entries for
                    // a count of 10 give RequestedAll, then Success with up to 7 messages.
                    if (json.length() < count) {
                        callback.RequestedAll();
                    }
                    for (int i = 0; i < json.length(); i++) {
                        // Each array element is a message XML string; entries the parser returns
                        // as null are skipped, so the Success list can be shorter than the array.
                        CMMessage message = MessageParserUtils.resovleMessageXML(json.get(i).toString());
                        if (message != null)
                            msgList.add(message);
                    }

                    if (callback != null) {
                        if (msgList.size() > 0) {
                            callback.Success(msgList);
                        } else if (json.length() >= count) {
                            // A full page in which every entry failed to parse is reported as
                            // RequestedAll, once.
                            callback.RequestedAll();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.Error(ERROR_DATA_RESOLVE, -1);
                }
            }
        }
    }

    /**
     * 发送请求到服务器请求已读
     */
    class RequestAckMessage extends HttpPostTask {
        /**
         * Receives the map of read guids, or an error, for one receipt request.
         */
        private AckMessageCallback callback;

        public RequestAckMessage(AckMessageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.v("返回结果：" + result);
            logger.v("返回响应码：" + getResponseCode());
            // A status other than 200 reports ERROR_RESPONSE with the HTTP status as errorCode.
            if (getResponseCode() != 200) {
                callback.Error(ERROR_RESPONSE, getResponseCode());
            } else {
                // A LinkedHashMap keeps senders in the order their first receipt was seen;
                // replacing a sender's guid keeps its position.
                HashMap<String, Long> guids = new LinkedHashMap<String, Long>();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    // An empty array still counts as success and delivers an empty map.
                    if (jsonArray.length() <= 0) {
                        callback.Success(guids);
                    } else {
                        String from;
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // A fresh parser per element with namespace processing on, since
                                // the receipt extension is looked up by its namespace below.
                                XmlPullParser parser = XmlPullParserFactory
                                        .newInstance().newPullParser();
                                parser.setFeature(
                                        "http://xmlpull.org/v1/doc/features.html#process-namespaces",
                                        true);
                                parser.setInput(new StringReader(jsonArray
                                        .get(i).toString()));
                                int eventType = parser.getEventType();
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        // Only "message" start tags are parsed; other events just
                                        // advance the parser.
                                        if (parser.getName().equals("message")) {
                                            Message message = PacketParserUtils.parseMessage(parser);
                                            from = SdkUtils.getAddressFromString(message.getFrom(), false);
                                            DeliveryReceipt dr = (DeliveryReceipt) message
                                                    .getExtension("received", "urn:xmpp:receipts");
                                            // Only "readed" receipts count, and each sender keeps
                                            // its largest guid; guids 5, 9 and 7 from one sender
                                            // leave 9 in the map.
                                            if (dr.getReceiptType().equals("readed")){
                                                if (guids.get(from) == null || guids.get(from) < new Long(dr.getGuid())) {
                                                    guids.put(from, new Long(dr.getGuid()));
                                                }
                                            }
                                        }
                                    }
                                    eventType = parser.next();// 进入下一个元素
                                }
                            }
                            // Success fires once, after every element has been parsed.
                            callback.Success(guids);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.Error(ERROR_DATA_RESOLVE, -1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.Error(ERROR_DATA_RESOLVE, -1);
                }
            }
        }
    }

    /**
     * errorType is an ErrorCode constant or ERROR_DATA_RESOLVE; errorCode is the HTTP status or
     * -1. RequestedAll marks the end of history and can arrive in the same reply as Success.
     */
    public interface HistoryMessageCallback {
        public void Success(List<CMMessage> msgs);

        public void Error(int errorType, int errorCode);

        public void RequestedAll();
    }

    /**
     * Success maps each sender address to the largest read-receipt guid found; Error uses
     * ERROR_RESPONSE or ERROR_DATA_RESOLVE as errorType.
     */
    public interface AckMessageCallback {
        public void Success(HashMap<String, Long> readAckGuidMap);

        public void Error(int errorType, int errorCode);
    }

}
