/*
 * Turns a raw XMPP message stanza string into the SDK's CMMessage. resovleMessageXML pull-parses
 * the XML up to the first message element and hands it to Smack's PacketParserUtils.
 * parseCMMessage then marks the message as sent or received by comparing the sender with
 * SdkUtils.myJid. It routes stanzas with a body to the chat or group-chat handlers and builds
 * group notifications from body-less stanzas that carry set-name or MUC user extensions.
 * File-style extensions are decoded into typed message bodies, and a member-updated extension in a
 * group chat becomes a create-group notice.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.groupinfo.AddMembersMessage;
import com.selrilin.sdk.entity.groupinfo.CreateGroupMessage;
import com.selrilin.sdk.entity.groupinfo.ExitGroupMessage;
import com.selrilin.sdk.entity.groupinfo.GroupInfo;
import com.selrilin.sdk.entity.groupinfo.SetNameMessage;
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
import com.selrilin.sdk.manager.CMGroupManager;
import com.selrilin.sdk.manager.CMIMHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageParserUtils {

	/**
	 * 解析消息XML<br>
	 * 采用Pull方式解析
	 */
	public static CMMessage resovleMessageXML(String messageXML) {
		// Stays null when the XML has no message element or parsing throws before one is reached,
		// so callers receive null in both cases.
		CMMessage message = null;
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// Namespace processing is on, so element names and namespaces are reported separately
			// to PacketParserUtils.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(messageXML));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// The parser is left on the message start tag, where parseMessage expects it.
					// Returning at once means any later message elements in the same string are
					// ignored.
					if (name.equals("message")) {
						message = parseCMMessage(PacketParserUtils
								.parseMessage(parser));
						return message;
					}
					break;
				default:
					break;
				}
				// Text, end tags and non-message start tags only advance the parser.
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	private static CMMessage parseCMMessage(Message message) {
		if (message == null) {
			return null;
		}
		// The stanza's packet ID becomes the CMMessage's identity.
		CMMessage cmMessage = new CMMessage(message.getPacketID());
		String fromStr = message.getFrom();
		// 0: sent by the current user, 1: received
		if (message.getType() == Message.Type.chat) {
			// Only the user-name parts are compared, so a message from another resource of the own
			// account still counts as sent.
			if (SdkUtils.getUserNameFromUserId(fromStr).equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
				cmMessage.setSendOrRecv(MessageConstants.Message.MSG_SEND);
			} else {
				cmMessage.setSendOrRecv(MessageConstants.Message.MSG_RECV);
			}
		} else if (message.getType() == Message.Type.groupchat) {
			// The sender string for group chat can carry the id and a nick separated by a space.
			// Only the text before the first space is compared with the own user name, so "u1 Bob"
			// is compared as "u1".
			String from = SdkUtils.getAddressFromString(fromStr, false); 
			int index = from.indexOf(" ");
			if(index !=-1){
				from = from.substring(0,index);
			}
			if (from.equals(SdkUtils.getUserNameFromUserId(SdkUtils.myJid))) {
				cmMessage.setSendOrRecv(MessageConstants.Message.MSG_SEND);
			} else {
				cmMessage.setSendOrRecv(MessageConstants.Message.MSG_RECV);
			}
		}
		// For stanza types other than chat and groupchat the sent/received flag is left unset, but
		// guid and time are still copied.
		cmMessage.setGuid(message.getGuid());
		cmMessage.setTime(message.getTimeStamp());
		// A body means chat content. A missing body means an instruction or a group notification.
		if (message.getBody() != null) {
			switch (message.getType()) {
			case chat:

				cmMessage.setFrom(SdkUtils.getAddressFromString(fromStr, false));
				handleChatMessage(message, cmMessage);
				break;
			case groupchat:
				String from = SdkUtils.getAddressFromString(fromStr, false); 
				int index = from.indexOf(" ");
				if(index !=-1){
					// The split happens at the first space only, so "u1 Bob Lee" gives from "u1"
					// and fromNick "Bob Lee".
					cmMessage.setFrom(from.substring(0,index));
					cmMessage.setFromNick(from.substring(index+1,from.length()));
				}else{
					cmMessage.setFrom(from);
				}
				cmMessage.setGroupInfo(new GroupInfo(SdkUtils.getAddressFromString(message.getFrom(),true)));
				handleGroupChatMessage(message, cmMessage);
				break;

			default:
				break;
			}
		} else {
			// Body-less instruction stanzas yield no CMMessage at all.
			if (message.getExtension("Instruction", "http://jabber.org/protocol/Instruction") != null) {
				return null;
			} else {
				
				MUCUser mucUser = (MUCUser) message.getExtension("x",
						"http://jabber.org/protocol/muc#user");
				cmMessage.setChatType(MessageConstants.Conversation.TYPE_GROUP);
				cmMessage.setContentType(MessageConstants.Message.TYPE_NOTIFY);
				String from = SdkUtils.getAddressFromString(fromStr, false); 
				int index = from.indexOf(" ");
				if(index !=-1){
					cmMessage.setFrom(from.substring(0,index));
					cmMessage.setFromNick(from.substring(index+1,from.length()));
				}else{
					cmMessage.setFrom(from);
				}
				// A set-name extension takes precedence over any MUC user item.
				GroupChatSetName groupChatSetName = (GroupChatSetName) message.getExtension("x","set-natural-name");
				if (groupChatSetName != null) {
					String groupname = groupChatSetName.getGroupName();
					String groupId = SdkUtils.getAddressFromString(message.getFrom(), true);
					cmMessage.setGroupInfo(new GroupInfo(groupId));
					SetNameMessage setNameMessage = new SetNameMessage(groupId, groupname);
					cmMessage.setGroupInfo(setNameMessage);
					// The Chinese text reads "<name> changed the group name to \"<groupname>\"".
					// The nick is used when present, otherwise the sender id.
					cmMessage.setMessageBody(new TextMessageBody(((cmMessage
							.getFromNick() == null) ? cmMessage.getFrom()
							: cmMessage.getFromNick())
							+ "修改群名字为\"" + groupname + "\""));

				} else {
					// Without a MUC user item, the returned message has only chat type, content
					// type and sender set, with no body or group info.
					if (mucUser != null && mucUser.getItem() != null) {
						// Affiliation changes about the logged-in user are dropped unless the new
						// affiliation is "member".
						if (cmMessage.getFrom().equalsIgnoreCase(
								SdkUtils.getAddressFromString(CMChatGlobalStorage
										.getInstance().getLoginUserName(),false))
								&& !mucUser.getItem().getAffiliation()
										.equals("member")) {
							return null;
						} else {
							String groupId = SdkUtils.getAddressFromString(message.getFrom(),true);
							cmMessage.setGroupInfo(new GroupInfo(groupId));
							// Affiliation "none" is turned into an exit notice, "<name> left the
							// group".
							if (mucUser.getItem().getAffiliation()
									.equals("none")) {
								cmMessage.setGroupInfo(new ExitGroupMessage(cmMessage.getGroupInfo().getGroupId()));
								cmMessage.setMessageBody(new TextMessageBody(((cmMessage.getFromNick() == null) ? cmMessage.getFrom()
										: cmMessage.getFromNick())
										+ "退出了该群"));
							} else if (mucUser.getItem().getAffiliation()
									.equals("member")) {
								ArrayList<CMMember> mList = new ArrayList<CMMember>();
								// The item's JID is reduced to an "id nick" string and split at
								// the first space into member id and nick. Without a space the
								// nick is null.
								String id_nick = SdkUtils.getId_NickFromString(mucUser.getItem().getJid());
								index = id_nick.indexOf(" ");
								if(index !=-1){
									mList.add(new CMMember(id_nick.substring(
											0, index), id_nick.substring(
											index + 1, id_nick.length())));
								}else {
									mList.add(new CMMember(id_nick,null));
								}
								StringBuilder sb = new StringBuilder();
								for (CMMember mem : mList) {
									// Two fixed ids get fixed display names. The logged-in user is
									// shown as "你" ("you"), and anyone else by nick.
									if (mem.getMemberId().equals("default_user_1")) {
										sb.append("小小");
									}else if (mem.getMemberId().equals("default_user_2")) {
										sb.append("溪溪");
									}else {
										sb.append(mem.getMemberId().equalsIgnoreCase(SdkUtils.getAddressFromString(CMChatGlobalStorage
												.getInstance().getLoginUserName(),false)) ? "你"
												: mem.getMemberNick());
									}
									sb.append("、");
								}
								// mList holds exactly one member here, so there is always a
								// trailing "、" to remove, e.g. "你、" becomes "你".
								sb.deleteCharAt(sb.length() - 1);
								cmMessage
										.setGroupInfo(new AddMembersMessage(groupId,
												mList));
								// The text reads "<inviter> invited <members> to join the group
								// chat".
								cmMessage.setMessageBody(new TextMessageBody(
										(cmMessage.getFromNick() == null ? cmMessage
												.getFrom() : cmMessage
												.getFromNick())
												+ "邀请" + sb.toString() + "加入了群聊 ")); 
							} else if (mucUser.getItem().getAffiliation()
									.equals("owner")
									&& mucUser.getItem().getRole().equals("none")) { 
								// Owner entries with role "none" or "moderator" produce no
								// message. Other affiliations fall through and return a message
								// with group info but no body.
								return null;
							} else if (mucUser.getItem().getAffiliation()
									.equals("owner")
									&& mucUser.getItem().getRole()
											.equals("moderator")) {
								return null;
							}
						}
					}
				}
			}
		}
		return cmMessage;
	}

	/**
	 * 处理成员更新类型消息
	 */
	private static void handleMemberUpdatedMessage(
			PacketExtension msgExtension, CMMessage message) {
		// The cast and the getValue lookups expect the extension to have been parsed into a
		// DefaultPacketExtension.
		DefaultPacketExtension ex = (DefaultPacketExtension) msgExtension;
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setContentType(MessageConstants.Message.TYPE_NOTIFY);
		String groupId = ex.getValue("groupId");
		CMGroupManager.Type type = CMGroupManager.Type.fromString(ex
				.getValue("member_updated_type"));
		switch (type) {
		// Only group creation is turned into a notice. Other update types leave chat and content
		// type set but no group info or body.
		case TYPE_CREATEGROUP:
			try {
				// A MultiUserChat on the current connection is built for the group's full JID and
				// registered under the bare groupId.
				MultiUserChat muc = new MultiUserChat(XMPPConnectionManager
						.getInstance().getConnection(), SdkUtils
						.getJidWithServiceName(groupId,true));
				CMIMHelper.getCmMessageManager().addMUC(groupId, muc);
				CMGroup group = new CMGroup(groupId, ex
						.getValue("groupName"));
				String membersString = ex.getValue("members");
				// members is a JSON array such as [{"memberId":"u1","memberNick":"Bob"}].
				// optString yields "" for a missing key rather than failing.
				JSONArray jsonArr = new JSONArray(membersString);

				ArrayList<CMMember> memberList = new ArrayList<CMMember>();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					memberList.add(new CMMember(jsonObj.optString("memberId"),
							jsonObj.optString("memberNick")));
				}
				group.setMembers(memberList);
				message.setGroupInfo(new CreateGroupMessage(groupId,
						group));
				// The text reads "<creator> created group (<name>), members include <m1>、<m2>…".
				message.setMessageBody(new TextMessageBody(((message
						.getFromNick() == null) ? message.getFrom() : message
						.getFromNick())
						+ "创建群（"
						+ group.getGroupName()
						+ "），"
						+ "成员包括 " + group.getMembersString("、")));
			} catch (Exception e) {
				// A bad members string or connection failure is printed and swallowed. The message
				// keeps its types but gets no group info or body.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 单点聊天处理
	 */
	private static void handleChatMessage(Message msg, CMMessage message) {
		// One-to-one messages are file messages when the file extension is present and plain text
		// otherwise.
		message.setChatType(MessageConstants.Conversation.TYPE_SINGLE);
		PacketExtension exFileMessage = msg.getExtension("x",
				"jabber:x:fileMessageExtention");
		if (exFileMessage != null) {
			handleExtentionFileMessage(exFileMessage, message);
		} else {
			message.setContentType(MessageConstants.Message.TYPE_TEXT);
			message.setMessageBody(new TextMessageBody(msg.getBody()));
		}
	}

	/**
	 * 群聊处理
	 */
	private static void handleGroupChatMessage(Message msg,
			CMMessage message) {
		message.setChatType(MessageConstants.Conversation.TYPE_GROUP);
		message.setPacketId(msg.getPacketID());
		PacketExtension exFileMessage = msg.getExtension("x",
				"jabber:x:fileMessageExtention");
		PacketExtension memberExtension = msg.getExtension("x",
				"jabber:x:MemberUpdatedMessageExtention");
		PacketExtension atMessageExtention = msg.getExtension("x",
				"jabber:x:atMessageExtention");
		// Precedence is file extension, then member update, then @-mention, then plain text. Only
		// the first one found is used.
		if (exFileMessage != null) {
			handleExtentionFileMessage(exFileMessage, message);
		} else if (memberExtension != null) {
			handleMemberUpdatedMessage(memberExtension, message);
		} else if (atMessageExtention != null) {
			DefaultPacketExtension exAtMessage = (DefaultPacketExtension) atMessageExtention;
			String names = exAtMessage.getValue("names");
			// names is semicolon-separated, e.g. "u1;u2" gives [u1, u2]. Content type becomes
			// TYPE_AT_TEXT only when the own user name is listed, but the body is an
			// AtTextMessageBody either way.
			String[] name = names.split(";");
			String userName = SdkUtils.getUserNameFromUserId(SdkUtils.myJid);
			List<String> lists = Arrays.asList(name);
			if (lists.contains(userName)) {
				message.setContentType(MessageConstants.Message.TYPE_AT_TEXT);
			}
			message.setMessageBody(new AtTextMessageBody(msg.getBody(), lists));
		} else {
			message.setContentType(MessageConstants.Message.TYPE_TEXT);
			message.setMessageBody(new TextMessageBody(msg.getBody()));
		}

	}

	/**
	 * 解析扩展文件消息
	 */
	private static void handleExtentionFileMessage(PacketExtension exFileMessage,
			CMMessage message) {
		DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
		// A missing or non-numeric fileType throws here. The exception travels up to
		// resovleMessageXML, whose catch returns null for the whole stanza.
		message.setContentType(Integer.valueOf(ex.getValue("fileType")));
		MessageBody messageBody = null;
		String fileLengthText;
		switch (message.getContentType()) {
		case MessageConstants.Message.TYPE_PIC:
			messageBody = new ImageMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"),
					ex.getValue("middle_link"),
					ex.getValue("small_link"));
			// For images, an unreadable length falls back to 0 and unreadable height or width to
			// 100.
			try {
				((ImageMessageBody) messageBody).setFileLength(Long.valueOf(ex
						.getValue("fileLength")));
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
				((ImageMessageBody) messageBody).setWidth(Integer.valueOf(ex
						.getValue("width")));
			} catch (Exception e) {
				((ImageMessageBody) messageBody).setWidth(100);
			}
			break;
		case MessageConstants.Message.TYPE_AUDIO:
			// Missing duration or length become 0, but non-numeric text throws past this method.
			// Audio length is read as an int, unlike image and file lengths.
			String duration = ex.getValue("duration");
			fileLengthText = ex.getValue("fileLength");
			messageBody = new AudioMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"),
					duration == null ? 0 : Integer.valueOf(duration));
			((AudioMessageBody) messageBody)
					.setFileLength(fileLengthText == null ? 0 : Integer
							.valueOf(fileLengthText));
			break;
		case MessageConstants.Message.TYPE_VIDEO:
			fileLengthText = ex.getValue("fileLength");
			duration = ex.getValue("duration");
			messageBody = new VideoMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"),
					ex.getValue("middle_link"),
					fileLengthText == null ? 0
							: Integer.valueOf(fileLengthText),
					duration == null ? 0 : Integer.valueOf(duration));
			break;
		case MessageConstants.Message.TYPE_FILE:
			// A missing or unreadable file length stays 0 instead of failing the message.
			long fileLength = 0;
			try {
				fileLength = Long.valueOf(ex.getValue("fileLength"));
			} catch (Exception e) {

			}
			messageBody = new FileMessageBody(ex.getValue("fileName"),
					fileLength, ex.getValue("original_link"));
			break;
		case MessageConstants.Message.TYPE_LOCATION:
			// Latitude and longitude are required. parseDouble throws on missing or non-numeric
			// values, which drops the whole stanza.
			messageBody = new LocationMessageBody(Double.parseDouble(ex
					.getValue("latitude")), Double.parseDouble(ex
					.getValue("longitude")), ex
					.getValue("location_desc"), null);
			try {
				((LocationMessageBody) messageBody).setFileLength(Long
						.valueOf(ex.getValue("fileLength")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setFileLength(0);
			}
			try {
				((LocationMessageBody) messageBody).setHeight(Integer
						.valueOf(ex.getValue("height")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setHeight(100);
			}
			try {
				((LocationMessageBody) messageBody).setWidth(Integer
						.valueOf(ex.getValue("width")));
			} catch (Exception e) {
				((LocationMessageBody) messageBody).setWidth(100);
			}
			try {
				((LocationMessageBody) messageBody).setFileName(ex.getValue("fileName"));
			} catch (Exception e) {
			}
			// A location's image URI comes from middle_link, not original_link.
			try {
				((LocationMessageBody) messageBody).setOriginalUri(ex.getValue("middle_link"));
			} catch (Exception e) {
			}
			break;
		case MessageConstants.Message.TYPE_VOICE_MAIL:
			String duration_voicemail = ex.getValue("duration");
			String fileLength_voicemail = ex.getValue("fileLength");
			messageBody = new VoiceMailMessageBody(ex.getValue("fileName"),
					ex.getValue("original_link"),
					duration_voicemail == null ? 0 : Integer
					.valueOf(duration_voicemail));
			((VoiceMailMessageBody) messageBody)
					.setFileLength(fileLength_voicemail == null ? 0 : Integer
							.valueOf(fileLength_voicemail));
			break;
		default:
			break;
		}
		// An unknown fileType keeps its numeric content type but gets no body.
		if (messageBody != null) {
			message.setMessageBody(messageBody);
		}
	}
}
