/*
 * Turns incoming XMPP Message stanzas into SDK entities and passes them to one
 * CMMessageReceivedCallBack held in a field. Each message that has a packet ID is first answered
 * with a delivery receipt. Then own-room status echoes are dropped, and messages from the pubacct
 * subdomain are parsed as system messages. Everything else becomes a CMMessage that goes to one of
 * four paths: an offline-pull request, chat or group chat dispatch by extension (file, member
 * update, @ text, plain), read-receipt acks, or body-less group notifications. Chat type is set
 * before file parsing because handleExtentionFileMessage picks the chat or group callback from it,
 * reading the field rather than a parameter.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.MessageDeliveryReceipt;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CMPacketListener implements PacketListener {

    /**
     * Used only for warnings and diagnostics, such as dropped own-room echoes, rejected receipt
     * guids and unparsable file fields.
     */
    private MyLogger logger = MyLogger.getLogger("CMPacketListener");
    /**
     * Target of every delivery in this class; it is invoked without a null check, so it must be
     * set before packets arrive.
     */
    private CMChatListener.CMMessageReceivedCallBack messageCallBack;

    public CMPacketListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        this.messageCallBack = messageCallBack;
    }

    /**
     * Replaces the receiver for packets processed afterwards; handleExtentionFileMessage reads
     * this field directly, so it also sees the new value.
     */
    public void setMessageCallBack(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        this.messageCallBack = messageCallBack;
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // Only Message stanzas are handled; presence, IQ and null packets are ignored before any
        // receipt is sent.
        if (packet == null || !(packet instanceof Message))
            return;

        // Runs before the own-echo and type checks, so even messages dropped below still get a
        // delivery receipt when they carry a packet ID.
        responseDeliverReceipt(packet);

        Message msg = (Message) packet;
        // Kept for later: besides filtering status codes here, its item decides exit and
        // add-member notifications in the body-less branch.
        MUCUser mucUser = (MUCUser) msg.getExtension("x", "http://jabber.org/protocol/muc#user");
        if (null != mucUser && mucUser.getStatus() != null) {
            String statusCode = mucUser.getStatus().getCode();
            // Status 100 or 201 marks presence-style echoes about the user's own room membership;
            // they produce no callback.
            if (statusCode.equals("100") || statusCode.equals("201")) {
                logger.w("自己消息" + msg.getFrom());
                return;
            }
        }
        // Senders whose address ends with "pubacct." plus the configured service name are treated
        // as public-account system messages rather than chats.
        if ( msg.getFrom().endsWith(("pubacct." + CMChatConfig.ServerConfig.xmppServiceName))) {
            SystemMessage sysMessage = handleSystemMessage(msg);
            messageCallBack.onReceivedSystemMessage(sysMessage);
        } else {
            String from = msg.getFrom();
            // The packet ID becomes the message ID; time and guid come from the stanza, and
            // direction is fixed to received for every path below.
            CMMessage cmMsg = new CMMessage(msg.getPacketID());
            cmMsg.setSendOrRecv(MessageConstants.Message.MSG_RECV);
            cmMsg.setTime(msg.getTimeStamp());
            cmMsg.setGuid(msg.getGuid());

            OffinePushPull push = (OffinePushPull) msg.getExtension("x",
                    "cmcc:offline:pushpull:count");
            if (push != null) {
                int pullCount = push.getCount();
                // A count of exactly 1, or no extension at all, falls through to normal handling.
                // For example, a count of 5 sends the parsed stanza XML and 5 to the pull
                // callback, and the message itself is not delivered.
                if (pullCount > 1) {// 收到多于1条的离线消息时，进行拉取
                    messageCallBack.onReceivedToPullMessages(
                            MessageParserUtils.resovleMessageXML(msg.toString()),
                            pullCount);
                    return;
                }
            }
            if (msg.getBody() != null) {
                switch (msg.getType()) {
                    case chat:
                        // One-to-one messages take the sender address with the flag false and no
                        // nickname split.
                        cmMsg.setFrom(SdkUtils.getAddressFromString(from, false));
                        handleChatMessage(msg, cmMsg, messageCallBack);
                        break;
                    case groupchat:
                        String id_nick = SdkUtils.getAddressFromString(from, false);
                        logger.e("id_nick:" + id_nick);
                        // Group senders carry "id nick" separated at the first space. For example,
                        // "u123 Tom Lee" gives from "u123" and fromNick "Tom Lee"; without a space
                        // the whole string is the sender and no nickname is set.
                        int index = id_nick.indexOf(" ");
                        if (index != -1) {
                            cmMsg.setFrom(id_nick.substring(0, index));
                            cmMsg.setFromNick(id_nick.substring(index + 1, id_nick.length()));
                        } else {
                            cmMsg.setFrom(id_nick);
                        }
                        // Group identity is derived from the same raw sender address, this time
                        // with the flag true.
                        cmMsg.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(msg.getFrom(), true)));
                        handleGroupChatMessage(msg, cmMsg, messageCallBack);
                        break;
                    // Other message types with a body, such as normal or headline, are silently
                    // ignored.
                    default:
                        break;
                }
            } else {
                // A body-less stanza is either a receipt or a group notification; a present
                // receipt extension always takes the receipt branch.
                DeliveryReceipt receiptExtension = (DeliveryReceipt) msg.getExtension("received", "urn:xmpp:receipts");
                if (receiptExtension != null) {
                    String guid = receiptExtension.getGuid();
                    // Only receipts whose type contains "readed" and that carry a non-empty guid
                    // produce an ack; other receipts end here with no callback.
                    if (receiptExtension.getReceiptType().contains("readed") && !TextUtils.isEmpty(guid)) {
                        Long ackGuid;
                        try {
                            // The guid must be a decimal long. For example, "42" yields ack guid
                            // 42, while "abc" is logged and the stanza is dropped.
                            ackGuid = Long.valueOf(guid);
                        } catch (NumberFormatException e) {
                            logger.w("invalid receipt guid:" + guid);
                            return;
                        }
                        // The ack is addressed to the current user's own address, with the
                        // receipt's sender as from.
                        AckMessage ackMsg = new AckMessage(SdkUtils.getAddressFromString(SdkUtils.myJid, false), ackGuid);
                        ackMsg.setFrom(SdkUtils.getAddressFromString(from, false));
                        messageCallBack.onReceivedAckMessage(ackMsg);
                    }
                } else {
                    // Body-less, receipt-less stanzas are treated as group notifications; the
                    // sender is split into id and nick exactly as for group chat.
                    cmMsg.setChatType(MessageConstants.Conversation.TYPE_GROUP);
                    cmMsg.setContentType(MessageConstants.Message.TYPE_NOTIFY);
                    String id_nick = SdkUtils.getAddressFromString(from, false);
                    int index = id_nick.indexOf(" ");
                    if (index != -1) {
                        cmMsg.setFrom(id_nick.substring(0, index));
                        cmMsg.setFromNick(id_nick.substring(index + 1, id_nick.length()));
                    } else {
                        cmMsg.setFrom(id_nick);
                    }

                    GroupChatSetName groupNameExtention = (GroupChatSetName) msg
                            .getExtension("x", "set-natural-name");
                    // A set-natural-name extension takes precedence and reports the new group
                    // name; otherwise the MUC item's affiliation decides the event.
                    if (groupNameExtention != null) {
                        cmMsg.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(msg.getFrom(), true)));
                        messageCallBack.onReceivedSetGroupNameMessage(cmMsg, cmMsg.getGroupInfo().getGroupId(), groupNameExtention.getGroupName());
                    } else if (mucUser != null && mucUser.getItem() != null && !cmMsg.getFrom().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage.getInstance().getLoginUserName(), false))) {
                        cmMsg.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(msg.getFrom(), true)));
                        // Affiliation "none" is reported as an exit; "member" as a single added
                        // member; "owner" produces no callback.
                        if (mucUser.getItem().getAffiliation().equals("none")) {
                            messageCallBack.onReceivedExitGroupMessage(cmMsg, cmMsg.getGroupInfo().getGroupId());
                        } else if (mucUser.getItem().getAffiliation().equals("member")) {
                            ArrayList<CMMember> memberList = new ArrayList<CMMember>();
                            // The added member's id and nickname come from the item's JID, split
                            // at the first space like the sender above; with no space the nickname
                            // is null.
                            id_nick = SdkUtils.getId_NickFromString(mucUser.getItem().getJid());
                            index = id_nick.indexOf(" ");
                            if (index != -1) {
                                memberList.add(new CMMember(id_nick.substring(0, index), id_nick.substring(index + 1, id_nick.length())));
                            } else {
                                memberList.add(new CMMember(id_nick, null));
                            }
                            messageCallBack.onReceivedAddMembersMessage(cmMsg, cmMsg.getGroupInfo().getGroupId(), memberList);
                        } else if (mucUser.getItem().getAffiliation().equals("owner")) {
                            mucUser.getItem().getRole().equals("none");
                        }
                    }

                }
            }
        }
    }

    /**
     * Echoes the received packet ID back to the service domain inside a MessageDeliveryReceipt. A
     * disconnected connection only prints the stack trace, and processing of the packet continues.
     */
    private void responseDeliverReceipt(Packet packet) {
        if (packet.getPacketID() != null) {
            Message response = new Message(CMChatConfig.ServerConfig.xmppServiceName);
            response.addExtension(new MessageDeliveryReceipt(packet.getPacketID()));
            try {
                XMPPConnectionManager.getInstance().getConnection().sendPacket(response);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析服务推送的群成员变化消息
     */
    private void handleMemberUpdatedMessage(PacketExtension msgExtension, CMMessage message,
                                            CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        // Only group creation is handled; every other member-update type falls to the default
        // branch and produces no callback.
        DefaultPacketExtension ex = (DefaultPacketExtension) msgExtension;
        message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
        message.setContentType(MessageConstants.Message.TYPE_NOTIFY);
        String groupId = ex.getValue("groupId");
        CMGroupManager.Type type = CMGroupManager.Type.fromString(ex
                .getValue("member_updated_type"));
        switch (type) {
            case TYPE_CREATEGROUP:
                try {
                    // The MultiUserChat is created and registered under the group id before the
                    // members are parsed, so a malformed members string still leaves it registered
                    // but skips the callback.
                    MultiUserChat muc = new MultiUserChat(
                            XMPPConnectionManager.getInstance().getConnection(),
                            SdkUtils.getJidWithServiceName(groupId, true));
                    CMMessageManager.getInstance().addMUC(groupId, muc);
                    CMGroup group = new CMGroup(groupId, ex.getValue("groupName"));
                    String membersStr = ex.getValue("members");
                    // Members arrive as a JSON array, e.g. [{"memberId":"a","memberNick":"A"}]
                    // gives one CMMember("a","A"); optString turns missing keys into empty
                    // strings.
                    JSONArray array = new JSONArray(membersStr);
                    ArrayList<CMMember> memberList = new ArrayList<CMMember>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        CMMember member = new CMMember(obj.optString("memberId"),
                                obj.optString("memberNick"));
                        memberList.add(member);
                    }
                    group.setMembers(memberList);
                    messageCallBack.onReceivedCreateGroupMessage(message, group);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 1V1聊天收到的消息
     */
    private void handleChatMessage(Message msg, CMMessage message,
                                   CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        // Set first because the file path chooses between the chat and group callbacks from this
        // chat type.
        message.setChatType(MessageConstants.Conversation.TYPE_SINGLE);
        PacketExtension exFileMessage = msg.getExtension("x", "jabber:x:fileMessageExtention");
        if (exFileMessage != null) {
            // File messages are delivered inside handleExtentionFileMessage, which may drop them
            // if their fields are invalid.
            handleExtentionFileMessage(exFileMessage, message);
        } else {
            message.setContentType(MessageConstants.Message.TYPE_TEXT);
            message.setMessageBody(new TextMessageBody(msg.getBody()));
            messageCallBack.onReceivedChatMessage(message);
        }
    }

    /**
     * 收到系统消息
     */
    private SystemMessage handleSystemMessage(Message msg) {
        // Sender and timestamp are set up front, so a null body or a parse failure still returns
        // an entity with those two fields.
        SystemMessage entity = new SystemMessage(
                SdkUtils.getAddressFromString(msg.getFrom(), false), msg.getTimeStamp());
        String xmlStr = msg.getBody();
        if (xmlStr != null) {
            try {
                String eleName = null;
                String msgContent = "";
                XmlPullParser xmlParse = XmlPullParserFactory.newInstance().newPullParser();
                // First pass: scan the body XML for the first msg_content element and take its
                // text, which is itself an XML document.
                xmlParse.setInput(new ByteArrayInputStream(xmlStr.getBytes()), "utf-8");
                int eventType = xmlParse.getEventType();
                boolean isGetMsgContent = false;
                // Stops as soon as msg_content is read or the document ends; nextText consumes the
                // element's text, leaving msgContent empty if none is found.
                while (!isGetMsgContent && eventType != XmlPullParser.END_DOCUMENT) {
                    eleName = xmlParse.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (eleName.equalsIgnoreCase("msg_content")) {
                                msgContent = xmlParse.nextText();
                                isGetMsgContent = true;
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = xmlParse.next();
                }

                // Second pass reuses the parser on the trimmed inner XML, filling type, packet ID
                // and content from media_type, msgid and text.
                xmlParse.setInput(new ByteArrayInputStream(msgContent.trim().getBytes()),
                        "utf-8");
                eventType = xmlParse.getEventType();
                boolean isGetSysMsg = false;
                while (!isGetSysMsg && eventType != XmlPullParser.END_DOCUMENT) {
                    eleName = xmlParse.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("media_type".equalsIgnoreCase(eleName)) {
                                entity.setType(xmlParse.nextText());
                            } else if ("text".equals(eleName)) {
                                entity.setContent(xmlParse.nextText());
                                // Parsing stops at the first text element, so media_type or msgid
                                // appearing after it are not read.
                                isGetSysMsg = true;
                            } else if ("msgid".equals(eleName)) {
                                entity.setPacketId(xmlParse.nextText());
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = xmlParse.next();
                }
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return entity;
    }

    /**
     * 群聊收到的消息
     */
    private void handleGroupChatMessage(Message msg, CMMessage message,
                                        CMChatListener.CMMessageReceivedCallBack messageCallBack) {
        // The group chat type is set before delegating so file messages reach
        // onReceivedGroupChatMessage.
        message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
        message.setPacketId(msg.getPacketID());
        PacketExtension exFileMessage = msg.getExtension("x", "jabber:x:fileMessageExtention");
        PacketExtension memberExtension = msg.getExtension("x",
                "jabber:x:MemberUpdatedMessageExtention");
        PacketExtension atMessageExtention = msg.getExtension("x", "jabber:x:atMessageExtention");
        // Extensions are checked in priority order: file, then member update, then @ mention, then
        // plain text.
        if (exFileMessage != null) {
            handleExtentionFileMessage(exFileMessage, message);
        } else if (memberExtension != null) {
            handleMemberUpdatedMessage(memberExtension, message, messageCallBack);
        } else if (atMessageExtention != null) {
            DefaultPacketExtension ext = (DefaultPacketExtension) atMessageExtention;
            String names = ext.getValue("names");
            // Names are ';'-separated. For example, "bob;carol" with the current user name "carol"
            // marks the message TYPE_AT_TEXT; otherwise this method leaves the content type unset,
            // but it still attaches the full name list.
            String[] atNames = names.split(";");
            String myUserName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
            List<String> list = Arrays.asList(atNames);
            if (list.contains(myUserName)) {
                // 当前用户被@
                message.setContentType(MessageConstants.Message.TYPE_AT_TEXT);
            }
            message.setMessageBody(new AtTextMessageBody(msg.getBody(), list));
            messageCallBack.onReceivedGroupChatMessage(message);
        } else {
            message.setContentType(MessageConstants.Message.TYPE_TEXT);
            message.setMessageBody(new TextMessageBody(msg.getBody()));
            messageCallBack.onReceivedGroupChatMessage(message);
        }
    }

    private void handleExtentionFileMessage(PacketExtension exFileMessage, CMMessage message) {
        // fileType becomes the content type; a non-numeric value is logged and the message is
        // dropped without a callback.
        DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
        int fileType;
        try {
            fileType = Integer.parseInt(ex.getValue("fileType"));
        } catch (NumberFormatException e) {
            logger.w("invalid fileType:" + ex.getValue("fileType"));
            return;
        }
        message.setContentType(fileType);
        MessageBody messageBody = null;
        switch (message.getContentType()) {
            case MessageConstants.Message.TYPE_AUDIO:
                // Audio duration and length default to 0 when absent or non-numeric.
                String dur = ex.getValue("duration");
                String len = ex.getValue("fileLength");
                messageBody = new AudioMessageBody(ex.getValue("fileName"),
                        ex.getValue("original_link"), parseIntOrDefault(dur, 0));
                ((AudioMessageBody) messageBody).setFileLength(parseIntOrDefault(len, 0));
                break;
            case MessageConstants.Message.TYPE_PIC:
                messageBody = new ImageMessageBody(ex.getValue("fileName"),
                        ex.getValue("original_link"), ex.getValue("middle_link"),
                        ex.getValue("small_link"));
                // Image length parses as a long and defaults to 0; height and width default to 100
                // when missing or invalid.
                try {
                    String fLength = ex.getValue("fileLength");
                    ((ImageMessageBody) messageBody).setFileLength(Long.valueOf(fLength));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setFileLength(0);
                }
                try {
                    ((ImageMessageBody) messageBody).setHeight(Integer.valueOf(ex
                            .getValue("height")));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setHeight(100);
                }
                try {
                    ((ImageMessageBody) messageBody)
                            .setWidth(Integer.valueOf(ex.getValue("width")));
                } catch (Exception e) {
                    ((ImageMessageBody) messageBody).setWidth(100);
                }
                break;
            case MessageConstants.Message.TYPE_LOCATION:
                double latitude;
                double longitude;
                // Both coordinates must parse as doubles, otherwise the message is dropped. The
                // description comes from location_desc, and the fourth constructor argument is
                // null.
                try {
                    latitude = Double.parseDouble(ex.getValue("latitude"));
                    longitude = Double.parseDouble(ex.getValue("longitude"));
                } catch (Exception e) {
                    logger.w("invalid location coordinates");
                    return;
                }
                messageBody = new LocationMessageBody(latitude,
                        longitude, ex.getValue("location_desc"),
                        null);
                // Optional snapshot fields follow the image defaults: length 0, height and width
                // 100; file name and original link are copied as given.
                try {
                    ((LocationMessageBody) messageBody).setFileLength(Long.valueOf(ex
                            .getValue("fileLength")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setFileLength(0);
                }
                try {
                    ((LocationMessageBody) messageBody).setHeight(Integer.valueOf(ex
                            .getValue("height")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setHeight(100);
                }
                try {
                    ((LocationMessageBody) messageBody)
                            .setWidth(Integer.valueOf(ex.getValue("width")));
                } catch (Exception e) {
                    ((LocationMessageBody) messageBody).setWidth(100);
                }

                try {
                    ((LocationMessageBody) messageBody).setFileName(ex.getValue("fileName"));
                } catch (Exception e) {
                }

                try {
                    ((LocationMessageBody) messageBody).setOriginalUri(ex.getValue("original_link"));
                } catch (Exception e) {
                }
                break;
            case MessageConstants.Message.TYPE_VIDEO:
                // Video length and duration are parsed as int, so a value beyond int range, such
                // as "3000000000", fails to parse and becomes 0.
                String videoLength = ex.getValue("fileLength");
                String videoDuration = ex.getValue("duration");
                messageBody = new VideoMessageBody(ex.getValue("fileName"),
                        ex.getValue("original_link"), ex.getValue("middle_link"),
                        parseIntOrDefault(videoLength, 0),
                        parseIntOrDefault(videoDuration, 0));
                break;
            case MessageConstants.Message.TYPE_VOICE_MAIL:
                // Voice mail uses the same defaults as audio: 0 for a missing or invalid duration
                // and length.
                String duration = ex.getValue("duration");
                String fileLength = ex.getValue("fileLength");
                messageBody = new VoiceMailMessageBody(ex.getValue("fileName"),
                        ex.getValue("original_link"), parseIntOrDefault(duration, 0));
                ((VoiceMailMessageBody) messageBody).setFileLength(parseIntOrDefault(fileLength, 0));
                break;
            case MessageConstants.Message.TYPE_FILE:
                // A file length that is missing or not a valid long leaves the size at 0.
                long fileSize = 0;
                try {
                    fileSize = Long.valueOf(ex.getValue("fileLength"));
                } catch (Exception e) {
                }
                messageBody = new FileMessageBody(ex.getValue("fileName"), fileSize,
                        ex.getValue("original_link"));
                break;
            // An unrecognised content type leaves messageBody null, so nothing is delivered.
            default:
                break;
        }
        if (messageBody != null) {
            message.setMessageBody(messageBody);
            // Delivery goes to the group or chat callback according to the chat type set by the
            // caller, using the current callback field.
            if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
                messageCallBack.onReceivedGroupChatMessage(message);
            } else {
                messageCallBack.onReceivedChatMessage(message);
            }
        }
    }

    /**
     * Returns the default for null or unparsable input. For example, "30" gives 30, while null,
     * "12a" or an out-of-range number gives defaultValue.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

}
