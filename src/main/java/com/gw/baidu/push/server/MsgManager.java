/*
 * Routes incoming chat and contact events from the SDK listeners to the app. Text messages are
 * posted straight to a shared Handler. Audio messages are first downloaded to the cache directory
 * by a worker thread, which then posts a ready MsgApi to the same Handler. The Handler passes each
 * message to every EventMsgHandler in CMMsgList. Only when that list is empty does it save the
 * message, update the recent-conversation row and possibly raise a notification. Group and contact
 * events are fanned out to the EventNotify listeners in CMNotify, and all of this state lives in
 * static fields.
 */
package com.gw.baidu.push.server;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.gw.baidu.push.R;
import com.gw.baidu.push.activity.ChatActivity;
import com.gw.baidu.push.activity.MsgFragActivity;
import com.gw.baidu.push.app.PushApplication;
import com.gw.baidu.push.db.MessageGroupDB;
import com.gw.baidu.push.db.MsgStateDB;
import com.gw.baidu.push.db.RecentGroupDB;
import com.gw.baidu.push.entity.RecentMsgItem;
import com.gw.baidu.push.util.HttpReqImg;
import com.gw.baidu.push.util.HttpRequest;
import com.gw.baidu.push.util.SharePreferenceUtil;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.client.ClientProtocolException;

public class MsgManager {
    /**
     * what codes the handler switches on: text arrives as a raw CMMessage, while audio arrives as
     * a MsgApi only after its file is downloaded.
     */
    private static final int LOAD_TEXT_SUCCESS = 101;
    private static final int LOAD_FILE = 102;
    private static final int LOAD_AUDIO_SUCCESS = 103;
    /**
     * When at least one listener is registered, messages are only handed over, and this class
     * neither stores them nor shows a notification for them.
     */
    public static ArrayList<EventMsgHandler> CMMsgList = new ArrayList<EventMsgHandler>();
    /**
     * Receivers of group and contact events; with none registered these events are only logged and
     * then dropped.
     */
    public static ArrayList<EventNotify> CMNotify = new ArrayList<EventNotify>();
    /**
     * Set to true after each successful audio download; the download thread never resets it, and
     * only FileDownLoadAsyncTask sets it back to false on failure.
     */
    public static boolean loadFile = false;
    /**
     * Hold the packet id of the most recent accepted message, tracked separately for single and
     * group chats so the two streams do not suppress each other.
     */
    private static String lastChatPacketId = "";
    private static String lastGroupPacketId = "";
    /**
     * Unread count read from the message database for the conversation notified last; it is shown
     * in the notification title.
     */
    public static int mNewNum = 0;
    /**
     * A single notification id, so each new notification replaces the previous one, whichever
     * conversation it belongs to.
     */
    public static final int NOTIFY_ID = 0;


    /**
     * Implemented by screens that want live messages; while one is registered, persistence and
     * notification are skipped.
     */
    public interface EventMsgHandler{
        void getCMMessage(MsgApi msgApi);
    }public interface EventNotify{
        /**
         * Called from cmMessageReceivedCallBack for group events and from cmContactListener for
         * friend events, once per registered listener.
         */
        public void onNotify(String userName, String groupId);
        public void onCMGroup(CMMessage message, CMGroup cmGroup);
        public void onCMFriend(String userName, String reason);
        public void quitGroup(CMMessage message,String group);
        public void delFriend(String userName);
        public void agreeAddFriend(String userName);
        public void disagreeAddFriend(String userName);
    }

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that first
     * initialises MsgManager, so both message kinds are handled there, in the order they were
     * posted.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case LOAD_TEXT_SUCCESS:
                    CMMessage message = (CMMessage) msg.obj;

                    //有监听时将消息传递给监听者
               if (CMMsgList.size() > 0) {

                    // One MsgApi instance is shared by all listeners, so a change made by one
                    // listener is seen by the listeners after it.
                    MsgApi msgApi = new MsgApi(message, MessageConstants.Message.UNREAD);

                    for (int i = 0; i < CMMsgList.size(); i++) {

                        CMMsgList.get(i).getCMMessage(msgApi);

                    }
                }else{
                   //否则则显示通知
                    Log.d("==没有监听","==显示showNotify==");
                    MsgApi msgApi = new MsgApi(message, MessageConstants.Message.UNREAD);
                    SharePreferenceUtil mSpUtil =PushApplication.getInstance().getSpUtil();
                    PushApplication app = PushApplication.getInstance();

                    // The chat type picks the storage key: the sender for single chats, the group
                    // id for group chats. Any other type builds the MsgApi but neither saves nor
                    // notifies.
                    if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {
                        //保存在数据库中
                        app.getMessageGroupDB().saveCMMsg(msgApi,message.getFrom());

                        // These defaults mean not pinned and notifications on; they apply when no
                        // state row exists. The second argument of getStateItem is 0 for a single
                        // chat and 1 for a group.
                        int top =0;
                        int notice =1;
                        MsgStateDB mStateDB = app.getMsgStateDB();
                        RecentMsgItem item = mStateDB.getStateItem(message.getFrom(),0);
                        if(item!=null){
                            top =item.getIsTop();
                            notice =item.getIsNotice();
                        }
                        // The recent row for a single chat carries the sender, the nickname and
                        // the text with type 0, and is owned by the logged-in user name.
                        RecentMsgItem mRecentMsg = new RecentMsgItem(msgApi.getCMMsg_FROM(),msgApi.getCMMsg_Nick(),"","", "","", msgApi.getCMMsg_CONTENT(),0, msgApi.getCMMsg_TIME(), 0, mSpUtil.getUserName() ,top,notice);
                        RecentGroupDB mRecentGroupDB  = app.getRecentGroupDB();
                        mRecentGroupDB.saveRecent(mRecentMsg);

                        // Only the value 1 raises a notification; any other stored notice value
                        // mutes the conversation, although the message is still saved.
                        if(notice ==1){
                            showNotification(msgApi);
                        }
                    }else if(message.getChatType() == MessageConstants.Conversation.TYPE_GROUP){
                        Log.d("==get groupId ===","=="+message.getGroupInfo().getGroupId());

                        //保存在数据库中
                        app.getMessageGroupDB().saveCMMsg(msgApi,message.getGroupInfo().getGroupId());

                        int top =0;
                        int notice =1;
                        MsgStateDB mStateDB = app.getMsgStateDB();
                        RecentMsgItem item = mStateDB.getStateItem(message.getGroupInfo().getGroupId(),1);
                        if(item!=null){
                            top =item.getIsTop();
                            notice =item.getIsNotice();
                        }
                        // The group recent row leaves the user fields empty, keys on the group id,
                        // puts the sender in the sixth argument and uses type 1.
                        RecentMsgItem mRecentGroup =new RecentMsgItem("","",msgApi.getCMMsg_GROUP_ID(),"","",msgApi.getCMMsg_FROM(),msgApi.getCMMsg_CONTENT(),0, msgApi.getCMMsg_TIME(), 1,mSpUtil.getUserName() ,top,notice);
                        RecentGroupDB mRecentGroupDB  = app.getRecentGroupDB();
                        mRecentGroupDB.saveRecent(mRecentGroup);

                        if(notice ==1){
                            showNotification(msgApi);
                        }
                    }
               }
                    break;
                case LOAD_AUDIO_SUCCESS:
                    // Audio arrives already wrapped, with the local file path and the received
                    // status set by FileDownLoadThread.
                    MsgApi msgApi = (MsgApi) msg.obj;

                   if (CMMsgList.size() > 0) {

                        // Audio is marked unread before it is delivered or saved, on both paths.
                        msgApi.setCMMsg_READ(MessageConstants.Message.UNREAD);
                        for (int i = 0; i < CMMsgList.size(); i++) {
                            CMMsgList.get(i).getCMMessage(msgApi);
                        }
                       Log.d("==监听==","==将消息传递下去=");
                    }else{
                       //否则则显示通知
                       Log.d("==没有监听","==显示showNotify==");
                       msgApi.setCMMsg_READ(MessageConstants.Message.UNREAD);
                       PushApplication app = PushApplication.getInstance();
                       SharePreferenceUtil mSpUtil =PushApplication.getInstance().getSpUtil();

                       // This mirrors the text branch, but the chat type is read from the MsgApi
                       // because the raw CMMessage is no longer available here.
                       if (msgApi.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_SINGLE) {
                           //保存在数据库中
                           app.getMessageGroupDB().saveCMMsg(msgApi,msgApi.getCMMsg_FROM());
                           int top =0;
                           int notice =1;
                           MsgStateDB mStateDB = app.getMsgStateDB();
                           RecentMsgItem item = mStateDB.getStateItem(msgApi.getCMMsg_FROM(),0);
                           if(item!=null){
                               top =item.getIsTop();
                               notice =item.getIsNotice();
                           }
                           // The recent list shows a fixed audio label instead of content, since
                           // an audio message has no text to preview.
                           String text = "[语音消息]";

                           // Unlike the text row, the single-chat audio row also writes the sender
                           // into the sixth argument.
                           RecentMsgItem mRecentMsg = new RecentMsgItem(msgApi.getCMMsg_FROM(),msgApi.getCMMsg_Nick(),"","", "",msgApi.getCMMsg_FROM(), text, 0, msgApi.getCMMsg_TIME(), 0,mSpUtil.getUserName(), top, notice);
                           RecentGroupDB mRecentGroupDB  = app.getRecentGroupDB();
                           mRecentGroupDB.saveRecent(mRecentMsg);

                           if(notice ==1){
                               showNotification(msgApi);
                           }
                       }else if(msgApi.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_GROUP){

                           //保存在数据库中
                           app.getMessageGroupDB().saveCMMsg(msgApi,msgApi.getCMMsg_GROUP_ID());

                           int top =0;
                           int notice =1;
                           MsgStateDB mStateDB = app.getMsgStateDB();
                           RecentMsgItem item = mStateDB.getStateItem(msgApi.getCMMsg_GROUP_ID(),1);
                           if(item!=null){
                               top =item.getIsTop();
                               notice =item.getIsNotice();
                           }
                           String text = "[语音消息]";

                           RecentMsgItem mRecentGroup =new RecentMsgItem("","",msgApi.getCMMsg_GROUP_ID(),"","",msgApi.getCMMsg_FROM(),text,0, msgApi.getCMMsg_TIME(), 1,mSpUtil.getUserName() ,top,notice);

                           RecentGroupDB mRecentGroupDB  = app.getRecentGroupDB();
                           mRecentGroupDB.saveRecent(mRecentGroup);

                           if(notice ==1){
                               showNotification(msgApi);
                           }
                       }
                   }

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * This callback object and cmContactListener below are public statics, to be registered with
     * the SDK; every callback runs on whichever thread the SDK uses.
     */
    public static CMChatListener.CMMessageReceivedCallBack cmMessageReceivedCallBack = new CMChatListener.CMMessageReceivedCallBack() {

        @Override
        public void onReceivedSystemMessage(SystemMessage systemMessage) {

        }

        @Override
        public void onReceivedGroupChatMessage(CMMessage message) {

            // Only an immediately repeated packet id is dropped; an id that comes back after a
            // different group message passes again.
            String packetId = message.getPacketId();
            // 忽略重复的消息
            if (!lastGroupPacketId.equals(packetId)) {
                lastGroupPacketId = packetId;

                MessageBody msgBody = message.getMessageBody();
                if (msgBody instanceof TextMessageBody) {
                    // This has the same effect as obtainMessage in the chat path; the message is
                    // handled later on the Handler's thread.
                    Message handleMsg = new Message();
                    handleMsg.what = LOAD_TEXT_SUCCESS;
                    handleMsg.obj = message;
                    handler.sendMessage(handleMsg);

                }else if(msgBody instanceof AudioMessageBody){

                    // Each audio message starts its own thread; message bodies that are neither
                    // text nor audio are ignored.
                    FileDownLoadThread fileThread =new FileDownLoadThread(message);
                    fileThread.start();
                }

            }
        }

        @Override
        public void onReceivedExitGroupMessage(CMMessage cMMessage,String roomJid) {

            Log.d("===退出群组的消息==","=="+cMMessage.getFrom()+"=="+cMMessage.getGroupInfo().getGroupId());

            Log.d("==监听===", "==" + CMNotify.size());
            // The roomJid from the SDK is passed on unchanged, next to the message carrying the
            // group info.
            if (CMNotify.size() > 0) {

                for (int i = 0; i < CMNotify.size(); i++) {

                    CMNotify.get(i).quitGroup(cMMessage, roomJid);

                }
            }

        }

        @Override
        public void onReceivedCreateGroupMessage(CMMessage cmMessage, CMGroup cmGroup) {
            // A newly created group is reported only to EventNotify listeners; nothing is saved
            // here.
            Log.d("==监听===", "==" + CMNotify.size());
            if (CMNotify.size() > 0) {
                for (int i = 0; i < CMNotify.size(); i++) {
                    CMNotify.get(i).onCMGroup(cmMessage, cmGroup);
                }
            }
        }

        @Override
        public void onReceivedChatMessage(CMMessage cMMessage) {
            // Single chats use their own last-id field, so a group message in between does not
            // reset this check.
            String packetId = cMMessage.getPacketId();

            // 判断要接收的消息
            if (!lastChatPacketId.equals(packetId)) {
                lastChatPacketId = packetId;
                MessageBody msgBody = cMMessage.getMessageBody();
                if (msgBody instanceof TextMessageBody) {
                    Message handleMsg = handler.obtainMessage(LOAD_TEXT_SUCCESS);
                    handleMsg.obj = cMMessage;
                    //发送事件响应
                    handler.sendMessage(handleMsg);
                }else if(msgBody instanceof AudioMessageBody){
                    FileDownLoadThread fileThread =new FileDownLoadThread(cMMessage);
                    fileThread.start();
                }
            }
        }

        // These four callbacks are accepted from the SDK but do nothing.
        @Override
        public void onReceivedAddMembersMessage(CMMessage cMMessage, String roomJid, List<CMMember> cmMembers) {

        }

        @Override
        public void onReceivedSetGroupNameMessage(CMMessage cMMessage, String roomJid, String groupName) {

        }


        @Override
        public void onReceivedAckMessage(AckMessage ackMessage) {

        }

        @Override
        public void onReceivedToPullMessages(CMMessage msg, int messageNum) {

        }

    };
    public static CMContactListener cmContactListener = new CMContactListener() {

        /**
         * 好友请求被拒
         *
         * @param username
         */
        @Override
        public void onContactRefused(String username) {

            Log.d("===被对方拒绝好友请求==", "==" + username);

            if (CMNotify.size() > 0) {
                Log.d("==MsgManager==CMNOtify监听的数量","=="+CMNotify.size());
                for (int i = 0; i < CMNotify.size(); i++) {
                    CMNotify.get(i).disagreeAddFriend(username);
                }
            }
        }

        @Override
        public void onContactInvited(String username, String reason) {
            // An incoming friend request is forwarded with its reason through onCMFriend.
            Log.d("==被申请添加好友==", "==" + username + "==" + reason);
            if (CMNotify.size() > 0) {
                Log.d("==MsgManager==CMNOtify监听的数量","=="+CMNotify.size());
                for (int i = 0; i < CMNotify.size(); i++) {
                    CMNotify.get(i).onCMFriend(username, reason);

                }

            }
        }

        @Override
        public void onContactDeleted(String username) {
            // Being deleted by the other side is forwarded as delFriend.
            Log.d("===被对方好友删除==", "==" + username);
            if (CMNotify.size() > 0) {
                for (int i = 0; i < CMNotify.size(); i++) {
                    CMNotify.get(i).delFriend(username);
                }
            }
        }

        @Override
        public void onContactAgreed(String username) {
            // An accepted friend request is forwarded as agreeAddFriend.
            Log.d("===同意好友请求==", "==" + username);

            if (CMNotify.size() > 0) {
                for (int i = 0; i < CMNotify.size(); i++) {
                    CMNotify.get(i).agreeAddFriend(username);
                }
            }
        }

        @Override
        public void onContactAdded(String username) {
            // Added contacts and info updates are only logged and are not forwarded to any
            // listener.
            Log.d("==通信录添加了联系人==", "==" + username);
        }

        @Override
        public void onContactInfoUpdated(String username, String nickname, String mark) {
            Log.d("==联系人信息更新==", "==" + username);
        }
    };
    /**
     * 文件下载线程
     */
    public static class FileDownLoadThread extends Thread {
        /**
         * The message must carry an AudioMessageBody, because run casts it without checking; any
         * other body throws ClassCastException, which is not caught.
         */
        CMMessage message;

        public FileDownLoadThread(CMMessage msg) {
            message = msg;
        }

        @Override
        public void run() {
            try {
                String url = ((AudioMessageBody) message.getMessageBody()).getOriginalUri();
                String msgfileName = ((AudioMessageBody) message.getMessageBody()).getFileName();

                // Audio files go into the rec subfolder of the chat cache path, keyed by the file
                // name from the message body.
                String filepath = ChatActivity.cachePath + File.separator + "rec";
                File dir = new File(filepath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, msgfileName);
                // A file name that resolves outside rec is refused before any download starts, for
                // example "../x" resolving to the cache root.
                if (!isInsideDir(dir, file)) {
                    Log.d("===语音下载失败==", "===语音下载失败");
                    return;
                }

                // A null or missing result is treated as a failed download.
                File result =HttpReqImg.saveFileFromHttp(url,file);

                if (result != null&&result.exists()) {
                    loadFile = true;
                    // The MsgApi is built on this worker thread, and only the finished object is
                    // handed to the Handler thread.
                    MsgApi msgApi = new MsgApi(message, MessageConstants.Message.UNREAD);
                    // The stored path is rebuilt from the folder and the file name rather than
                    // taken from result.
                    String path = filepath + File.separator
                            + msgfileName;
                    msgApi.setCMMsg_ORIGINAL_URI(path);
                    msgApi.setCMMsg_STATUS(MessageConstants.Message.STATUS_RECVED);

                    Message handlerMsg = handler.obtainMessage(LOAD_AUDIO_SUCCESS);
                    handlerMsg.obj = msgApi;

                    handler.sendMessage(handlerMsg);

                    Log.d("==load sucess==", "===语音文件下载成功==");

                } else {

                    Log.d("===语音下载失败==", "===语音下载失败");
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                Log.d("==error1==", "===error1==");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("==error2==", "===error2=");
            } catch (HttpException e) {
                e.printStackTrace();
                Log.d("==error3==", "===error3==");
            }

        }
    }

    /**
     * This task downloads through HttpRequest and only updates loadFile; it never posts to the
     * handler, so nothing is stored or delivered.
     */
    public static class FileDownLoadAsyncTask extends AsyncTask<CMMessage, Void, File> {

        @Override
        protected File doInBackground(CMMessage... messages) {
            File result = null;
            CMMessage message = messages[0];
            String url = ((AudioMessageBody) message.getMessageBody()).getOriginalUri();
            String msgfileName = ((AudioMessageBody) message.getMessageBody()).getFileName();

            String filepath = ChatActivity.cachePath + File.separator + "rec";
            try {
                File dir = new File(filepath);
                // When the name resolves outside rec, the download is skipped, result stays null,
                // and onPostExecute sets loadFile to false.
                if (isInsideDir(dir, new File(dir, msgfileName))) {
                    result = HttpRequest.getHttpAudio(
                            url,msgfileName, filepath
                    );
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file != null && file.exists()) {
                loadFile = true;
                Log.d("==load sucess==", "===语音文件下载成功==");
            } else {
                loadFile = false;
                Log.d("==fail==", "==下载失败");
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. The added separator stops a
     * sibling with the same prefix from matching: with dir /c/rec, /c/rec2/a fails the test, and
     * so does the dir itself.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static void showNotification(MsgApi msg) {
        PushApplication app = PushApplication.getInstance();
        MessageGroupDB messageGroupDB = app.getMessageGroupDB();

        //发送通知
        String mUserName = "";
        String mGroupId = "";
        // The chat type goes into the intent unchanged, so ChatActivity can tell single from
        // group.
        int flag = msg.getCMMsg_CHAT_TYPE();
        String title = "";

        if (msg.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_GROUP) {
            mGroupId = msg.getCMMsg_GROUP_ID();
            // The count comes from the database, which already includes this message because the
            // handler saved it first.
            mNewNum = messageGroupDB.getUnReadCMMsg(mGroupId);
            // The title falls back to the sender when the group is not in the cached list. If that
            // list is empty, the loop never runs and the title stays empty, giving for example
            // "(3条新消息)".
            for(int i=0;i<MsgFragActivity.groupList.size();i++){
                String groupId =MsgFragActivity.groupList.get(i).get("groupId").toString();

                if(groupId.equals(mGroupId)){
                    title=MsgFragActivity.groupList.get(i).get("groupName").toString();
                    break;
                }else {
                    title =msg.getCMMsg_FROM();
                }
            }

        } else if (msg.getCMMsg_CHAT_TYPE() == MessageConstants.Conversation.TYPE_SINGLE) {
            mUserName = msg.getCMMsg_FROM();

            // The same lookup runs over the cached friends, using the display name when found and
            // the sender id otherwise.
            for(int i=0;i<MsgFragActivity.friendList.size();i++){
                String userName =MsgFragActivity.friendList.get(i).get("userName").toString();

                if(userName.equals(mUserName)){
                    title=MsgFragActivity.friendList.get(i).get("name").toString();
                    break;
                }else {
                    title =msg.getCMMsg_FROM();
                }
            }
            mNewNum = messageGroupDB.getUnReadCMMsg(mUserName);
        }

        int icon = R.drawable.app_red;
        CharSequence tickerText = "";
        int msgType = msg.getCMMsg_CONTENT_TYPE();

        // Text shows its content and audio shows the audio label. Any other type leaves the
        // ticker empty.
        if (msgType == MessageConstants.Message.TYPE_TEXT) {
            tickerText = msg.getCMMsg_CONTENT();
        } else if (msgType == MessageConstants.Message.TYPE_AUDIO) {

            tickerText = "[语音消息]";
        }
        // With a title of "abc" and 2 unread messages, this gives "abc(2条新消息)".
        CharSequence contentTitle = title + "(" + mNewNum + "条新消息)";

        Log.d("===msg from==","=="+msg.getCMMsg_FROM()+"=="+msg.getCMMsg_Nick());
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // Assigning with = replaces any earlier flags; the notification is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // Vibration, lights and sound are added to the defaults, so every notification alerts in
        // all three ways.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.contentView = null;

        Intent intent = new Intent(app, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The RemoteViews instance is supplied by the application and is refilled here on each
        // call before it is attached.
        RemoteViews contentView = app.getRemoteViewsView();
        contentView.setImageViewResource(R.id.notification_icon, R.drawable.app_red);
        contentView.setTextViewText(R.id.notification_title, contentTitle);
        contentView.setTextViewText(R.id.notification_content, tickerText);
        notification.contentView = contentView;

        // Both name and groupName receive the same title, and both userName and groupId are always
        // sent, one of them empty; ChatActivity tells them apart by flag.
        intent.putExtra("userName", mUserName);
        intent.putExtra("groupId", mGroupId);
        intent.putExtra("name",title);
        intent.putExtra("groupName",title);
        intent.putExtra("flag", flag);
        intent.putExtra("key", "NOTICE");
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused with its
        // extras replaced, so a tap opens the most recently notified conversation.
        PendingIntent contentIntent = PendingIntent.getActivity(app,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;

        // Posting under the fixed id overwrites the notification that is currently shown.
        app.getNotificationManager().notify(NOTIFY_ID, notification);
    }
}
