/*
 * Sends one-to-one and group chat messages over an XMPP connection, uploading any attached file
 * over HTTP first. The public entry points, sendMessage and forwardMessage, check the recipient.
 * doSendMessage then picks a per-type checker by content type: text-like types go straight to
 * sendChatMessage or sendGroupChatMessage, while file-like types go through FileUploadAsyncTask.
 * Its onPostExecute stores the server's links on the message as a FileMessageExtention attribute
 * and then hands the message to those same send methods. Every XMPP send runs on one shared
 * five-thread pool, reuses cached Chat or MultiUserChat objects, waits up to ten seconds for a
 * reply per attempt, and retries up to fifteen times until release() sets the shared stop flag.
 */
package com.selrilin.sdk.manager;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.MessageConstants;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.ProgressListener;
import com.selrilin.sdk.entity.ProgressOutHttpEntity;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.DeliveryReceiptRequestAndType;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.MessageBizExtention;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息管理类
 */
public class CMMessageManager {

	/**
	 * One-to-one Chat objects keyed by the address SdkUtils.getAddressFromString returns, filled
	 * lazily by sendChatMessageInBackGround; the synchronized wrapper is needed because several
	 * pool threads read and insert at once.
	 */
	private Map<String, Chat> chats = Collections.synchronizedMap(new HashMap<String, Chat>());
	
	/**
	 * MultiUserChat objects keyed by group id; addMUC and getMUCByGroupId cut everything from the
	 * first '@' on, so entries put there are keyed by the bare id.
	 */
	private Map<String, MultiUserChat> mucs = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
	
	/**
	 * Single instance handed out by getInstance; release() sets it back to null so the next
	 * getInstance builds a new manager with a new thread pool.
	 */
	private static CMMessageManager mCMMessageManagerInstance = null;
	
	private static final MyLogger logger = MyLogger.getLogger(CMMessageManager.class.getSimpleName());
	
	/**
	 * Runs every XMPP send, the read-ack send and most uploads. A chat send that keeps timing out
	 * holds a thread for up to about 430 s (15 waits of 10 s plus 14 sleeps of 20 s), so at most
	 * five sends or uploads make progress at once.
	 */
	private ExecutorService executorService = null;
	
	/**
	 * Listener registered by addMessageListener; only the most recent one is kept here, and
	 * release() removes that one from the connection.
	 */
	private CMPacketListener cmPacketListener;
	
	private static final String MSG_CALLBACK = "callback";
	private static final String MSG_CMMESSAGE = "cmmessage";
	
	/**
	 * Attribute key under which the FileMessageExtention is stored on a CMMessage; both background
	 * senders read it back and attach it to the outgoing packet.
	 */
	private static final String FILEMESSAGEEXTENTION = "fileMessageExtention";
	
	private static final int MSG_IM_SEND_CHAT_MSG = 200;
    private static final int MSG_IM_SEND_GROUPCHAT_MSG = 201;
	
	/**
	 * Milliseconds nextResultOrThrow waits per attempt for a delivery receipt or a reply packet
	 * before the attempt counts as failed.
	 */
	private final static int CUSTOMDEFAULTPACKETREPLYTIMEOUT = 10 * 1000;
	/**
	 * Total attempts for one XMPP send or one file upload; tryTimes counts down from here and the
	 * last failure reports an error instead of sleeping.
	 */
	private final static int CUSTOM_DEFAULT_TRY_TIMES = 15;
	/**调用接口时，默认的重试发送间隔时间*/
	private final static int CUSTOM_DEFAULT_TRY_TIME_SPAN = 20 * 1000;
	/**
	 * Size of the fixed pool built in the constructor.
	 */
	private final static int THREAD_NUMBER_IN_POOLS = 5;
	
	/**
	 * Private, so instances come only from getInstance; each new instance creates its own pool.
	 */
	private CMMessageManager() {
		executorService = Executors.newFixedThreadPool(THREAD_NUMBER_IN_POOLS);
	}
	
	/**
	 * Creation is done under the class lock so two threads calling at once share one instance.
	 */
	protected static CMMessageManager getInstance(){
		synchronized (CMMessageManager.class) {
			if(mCMMessageManagerInstance == null){
				mCMMessageManagerInstance = new CMMessageManager();
			}
		}
		return mCMMessageManagerInstance;
	}
	
	/**
	 * 释放资源：清空会话缓存、停止重发、关闭线程池并移除消息监听
	 * */
	public void release() {
		// Clearing both caches makes later sends build fresh Chat and MultiUserChat objects from
		// whatever connection exists then.
		if(chats != null) {
			chats.clear();
		}
		if(mucs != null) {
			mucs.clear();
		}
		// Sets the stop flag first, so every retry loop on this instance exits at its next loop
		// check without calling its callback.
		stopResendMessage();
		// shutdown() takes no new tasks but does not interrupt running ones, so a loop that is
		// sleeping finishes its 20 s before it sees the stop flag.
		if(executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
		}
		
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		if(conn != null) {
			conn.removePacketListener(cmPacketListener);
		}
		// Dropping the static reference makes the next getInstance start over with done == false
		// and a new pool.
		mCMMessageManagerInstance = null;
	}
	
	/**
	 * <p>添加消息监听</p>
	 * @param messageCallBack 消息监听回调
	 * */
	public void addMessageListener(CMChatListener.CMMessageReceivedCallBack messageCallBack) {
		// A null callback is rejected at once instead of failing later inside the packet listener.
		if (messageCallBack == null) {
			throw new NullPointerException();
		}
		// If no connection exists yet, nothing is registered and no error is reported, so this
		// must be called after the connection is created.
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		if (connection != null) {
			MessageTypeFilter groupchatTypeFilter = new MessageTypeFilter(Message.Type.groupchat); 
			MessageTypeFilter chatTypeFilter = new MessageTypeFilter(Message.Type.chat);
			MessageTypeFilter normalFilter =  new MessageTypeFilter(Message.Type.normal);
			// Only groupchat, chat and normal messages reach the callback; error and headline
			// messages are filtered out.
			PacketFilter filter = new OrFilter(groupchatTypeFilter,chatTypeFilter,normalFilter);
			
			cmPacketListener = new CMPacketListener(messageCallBack);
			connection.addPacketListener(cmPacketListener, filter);
		}
	}
		
	/**
	 * 校验接收方后按消息类型分发发送
	 * @param message {@link CMMessage}
	 * @param callback {@link CMChatListener.CallBack}
	 */
	private void doSendMessage(CMMessage message, CMChatListener.CallBack callback) {
		// Only single and group chats get a recipient check here; other chat types pass through
		// and are rejected by each per-type sender.
		if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE && !SdkUtils.checkUserName(message.getTo())) {
			callback.onError(message, "用户名不合法");
			return;
		} else if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP && TextUtils.isEmpty(message.getTo())) {
			callback.onError(message, "群ID不能为空");
			return;
		}
		// A content type not listed falls to default, and the callback is never called for that
		// message.
		switch (message.getContentType()) {
		case MessageConstants.Message.TYPE_TEXT:
		case MessageConstants.Message.TYPE_EMOTION:
		case MessageConstants.Message.TYPE_NOTIFY:
			sendMessageText(message, callback);
			break;
		case MessageConstants.Message.TYPE_PIC:
			sendMessagePic(message, callback);
			break;
		case MessageConstants.Message.TYPE_AUDIO:
			sendMessageAudio(message, callback);
			break;
		case MessageConstants.Message.TYPE_VIDEO:
			sendMessageVideo(message, callback);
			break;
		case MessageConstants.Message.TYPE_FILE:
			sendMessageFile(message, callback);
			break;
		case MessageConstants.Message.TYPE_SMS:
			sendMessageSMS(message, callback);
			break;
		case MessageConstants.Message.TYPE_VOICE_MAIL:
			sendMessageVoiceMail(message, callback);
			break;
		case MessageConstants.Message.TYPE_LOCATION:
			sendMessageLocation(message, callback);
			break;
		case MessageConstants.Message.TYPE_AT_TEXT:
			sendMessageATText(message, callback);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the packet extension from links already on the body, with no upload; forwardMessage
	 * uses it. Video's thumbnail goes into the middle-link slot. The last branch catches any other
	 * FileMessageBody, so a new subtype needs its own branch above it.
	 */
	private FileMessageExtention buildFileMessageExtention(int contentType, FileMessageBody fileBody) {
		FileMessageExtention packetExtension = new FileMessageExtention(fileBody.getFileName(), contentType);
		if (fileBody instanceof AudioMessageBody) {
			packetExtension.setDuration(((AudioMessageBody) fileBody).getDuration());
			packetExtension.setFileLength(fileBody.getFileLength());
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
		} else if (fileBody instanceof ImageMessageBody) {
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
			packetExtension.setMiddle_link(((ImageMessageBody) fileBody).getMiddleUri());
			packetExtension.setSmall_link(((ImageMessageBody) fileBody).getSmallUri());
			packetExtension.setWidth(((ImageMessageBody) fileBody).getWidth());
			packetExtension.setHeight(((ImageMessageBody) fileBody).getHeight());
			packetExtension.setFileLength(fileBody.getFileLength());
		} else if (fileBody instanceof VideoMessageBody) {
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
			packetExtension.setMiddle_link(((VideoMessageBody) fileBody).getThumbnailUrl());
			packetExtension.setDuration(((VideoMessageBody) fileBody).getDuration());
			packetExtension.setFileLength(fileBody.getFileLength());
		} else if (fileBody instanceof VoiceMailMessageBody) {
			packetExtension.setDuration(((VoiceMailMessageBody) fileBody).getDuration());
			packetExtension.setFileLength(fileBody.getFileLength());
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
		} else if (fileBody instanceof LocationMessageBody) {
			packetExtension.setLatitude(((LocationMessageBody) fileBody).getLatitude());
			packetExtension.setLongitude(((LocationMessageBody) fileBody).getLongitude());
			packetExtension.setLocationDesc(((LocationMessageBody) fileBody).getAddress());
			packetExtension.setWidth(((LocationMessageBody) fileBody).getWidth());
			packetExtension.setHeight(((LocationMessageBody) fileBody).getHeight());
			packetExtension.setFileLength(fileBody.getFileLength());
			packetExtension.setOriginal_link(fileBody.getOriginalUri());
		} else if (fileBody instanceof FileMessageBody) {
			packetExtension.setOriginal_link(fileBody.getOriginalUri());					
			packetExtension.setFileLength(fileBody.getFileLength());				
		}
		return packetExtension;
	}

	/**
	 * <p>转发消息，使用消息体中已有的文件链接，不重新上传文件，直接发送</p>
	 * @param chatType 会话类型，0为单聊，1为群聊
	 * @param to 会话对象帐号或者群ID
	 * @param messageBody 各种消息体，参见{@link MessageBody}
	 * @param callback 发送进度回调 {@link CMChatListener.CMCallBack}
	 * */
	public void forwardMessage(int chatType, String to, MessageBody messageBody, final CMChatListener.CMCallBack callback) {
		// Null arguments throw, while a bad recipient or chat type is reported through
		// callback.onError. Here chatType 0 means single chat and 1 means group chat.
		if(to == null || messageBody == null || callback == null) {
			throw new NullPointerException();
		}
		final CMMessage message = new CMMessage(chatType, to, messageBody);
		if (chatType == 0) {
			if(!SdkUtils.checkUserName(message.getTo())) {
				callback.onError(message, "用户名不合法");
				return;
			}
		} else if(chatType == 1){
			if (TextUtils.isEmpty(message.getTo())) {
				callback.onError(message, "群ID不能为空");
				return;
			}
		} else {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}		
		// Each cast assumes the body class matches the content type; if not, a ClassCastException
		// reaches the caller. Missing links throw NullPointerException because forwarding sends
		// only existing links.
		switch (message.getContentType()) {
		case MessageConstants.Message.TYPE_PIC:
			ImageMessageBody body = (ImageMessageBody)messageBody;
			if(body.getOriginalUri() == null || body.getMiddleUri() == null || body.getSmallUri() == null) {
				throw new NullPointerException();
			}
			break;
		case MessageConstants.Message.TYPE_AUDIO:
			AudioMessageBody audioMessageBody = (AudioMessageBody)messageBody;
			if(audioMessageBody.getOriginalUri() == null) {
				throw new NullPointerException();
			}
			break;
		case MessageConstants.Message.TYPE_VIDEO:
			VideoMessageBody videoBody = (VideoMessageBody)messageBody;
			if(videoBody.getFileName() == null || videoBody.getOriginalUri() == null || videoBody.getThumbnailUrl() == null) {
				throw new NullPointerException();
			}
			break;
		case MessageConstants.Message.TYPE_LOCATION:
			LocationMessageBody locationBody = (LocationMessageBody)messageBody;
			if(locationBody.getOriginalUri() == null || locationBody.getAddress() == null) {
				throw new NullPointerException();
			}
			break;
		case MessageConstants.Message.TYPE_FILE:
			FileMessageBody fileBody = (FileMessageBody)messageBody;
			if(fileBody.getOriginalUri() == null || fileBody.getFileName() == null) {
				throw new NullPointerException();
			}
			break;
		case MessageConstants.Message.TYPE_AT_TEXT:
			// @-messages cannot be forwarded; the caller gets UnsupportedOperationException before
			// anything is queued.
			throw new UnsupportedOperationException();
		default:
			break;
		}
		
		// Stored under FILEMESSAGEEXTENTION so the background sender attaches the extension; text
		// bodies skip this and carry their content in the message body.
		if(messageBody instanceof FileMessageBody) {
			FileMessageExtention extension = buildFileMessageExtention(message.getContentType(),
					(FileMessageBody)messageBody);
			message.setAttribute(FILEMESSAGEEXTENTION, extension);
		}
		// -1 marks the message as in progress with no percentage; the text paths and the upload
		// task report the same value before work starts.
		callback.onProgress(message, -1);
		if (chatType == 0) {
			sendChatMessage(message, callback);
		} else {
			sendGroupChatMessage(message, callback);
		}
	}
	
	/**
	 *  <p>发送消息,以服务器消息回执为准，无错返回，为消息发送结束，发送前构建对应消息体，
	 *  <br>参见{@link MessageBody}
	 *  <br>文件类消息会先上传到文件服务器，上传成功后再发送</p>
	 * @param message 信息载体对象，包含底层传输对象
	 * @param callback 发送完成回调 {@link CMChatListener.CMCallBack}
	 * */
	public void sendMessage(CMMessage message, final CMChatListener.CMCallBack callback) {
		// Throws for a null callback, recipient or body content; for file types the content is the
		// local file path later checked by the per-type sender.
		String to = message.getTo();
		if(callback == null || to == null || message.getMessageBody().getContent() == null) {
			throw new NullPointerException();
		}
		doSendMessage(message, callback);
	}
	
	/**
	 * <p>发送已读回执报文</p>
	 * @param ackMessage 发送对象，包含需要发送消息基本数据
	 * @param callback 回调 {@link CMChatListener.OnCMListener}
	 * */
	public void sendMessage(AckMessage ackMessage, final CMChatListener.OnCMListener callback) {
		// Unlike the CMMessage overload, a bad recipient throws here instead of going to a
		// callback, and the callback may be null.
		if(ackMessage == null) {
			throw new NullPointerException();
		}
		if(!SdkUtils.checkUserName(ackMessage.getTo())) {
			throw new IllegalArgumentException("用户名不合法");
		}
		// Builds a standard receipt extension with the element name "readed" and the guid of the
		// message being acknowledged.
		final Message msg = new Message(SdkUtils.getJidWithServiceName(ackMessage.getTo(), false), Message.Type.chat);
		DeliveryReceipt extention = new DeliveryReceipt("readed", ackMessage.getGuid(), null);
		msg.addExtension(extention);
		// Sent once on the pool with no retry; failure is reported when there is no connection or
		// when sendPacket throws NotConnectedException.
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
				if(conn != null && conn.isConnected()){
					try {
						conn.sendPacket(msg);
						if(callback != null) {
							callback.onSuccess();
						}
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
						if(callback != null) {
							callback.onFailed("消息报文发送失败");
						}
					}
				} else {
					if(callback != null) {
						callback.onFailed("消息报文发送失败");
					}
				}
			}
		});
		
	}
	
	/**
	 * 去除List<String>中的重复数据，并保留原list内当前顺序不变
	 * @param list 待去重的列表
	 * */
	private void removeDuplicate(List<String> list) {
		// A LinkedHashSet keeps first occurrences in order, e.g. [a, b, a, c] becomes [a, b, c];
		// the same list object is changed in place.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		set.addAll(list);
		list.clear();
		list.addAll(set);
	}
	
	/**
	 * 发送智能@群消息
	 * @param message 信息载体对象，包含底层传输对象
	 * @param callback 发送完成回调 {@link CMChatListener.CallBack}
	 * */
	private void sendMessageATText(CMMessage message, CMChatListener.CallBack callback) {
		// @-text is accepted only for group chats; any other chat type goes to onError.
		if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
			callback.onProgress(message, -1);
			sendGroupChatMessage(message, callback);
		} else {
			callback.onError(message, "传入会话类型参数错误，仅能为群聊");
		}
	}

	/**
	 * 发送纯文本及表情消息
	 * @param message 消息体
	 * @param callback 发送回执
	 * */
	private void sendMessageText(CMMessage message, CMChatListener.CallBack callback) {
		// Text, emotion and notify messages need no upload, so they are queued for sending at once
		// after a -1 progress report.
		if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {
			callback.onProgress(message, -1);
			sendChatMessage(message, callback);
		} else if (message.getChatType() == MessageConstants.Conversation.TYPE_GROUP) {
			callback.onProgress(message, -1);
			sendGroupChatMessage(message, callback);
		} else {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
		}
	}

	private void sendMessageSMS(CMMessage message, CMChatListener.CallBack callback) {
		// SMS messages are sent only as single chats; any other chat type is rejected.
		if (message.getChatType() == MessageConstants.Conversation.TYPE_SINGLE) {
			callback.onProgress(message, -1);
			sendChatMessage(message, callback);
		} else {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
		}
	}

	/**
	 * Runs on a pool thread, so all callbacks from here come from that thread.
	 */
	private void sendChatMessageInBackGround(CMMessage message, CMChatListener.CallBack callback) {
		final Message msg = new Message(SdkUtils.getJidWithServiceName(message.getTo(), false), Message.Type.chat);
		// Smack assigns the packet id when the Message is built; copying it onto the CMMessage
		// before sending lets the receipt filter below match replies to it.
		message.setPacketId(msg.getPacketID());
		MessageBody messageBody = message.getMessageBody();
		// The body field carries text only for text and SMS messages; voice-mail, location and
		// file messages get a placeholder body, and their real data travels in the
		// FileMessageExtention.
		if (messageBody instanceof TextMessageBody) {
			msg.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
		} else if (messageBody instanceof SMSMessageBody) {
			MessageBizExtention extention = new MessageBizExtention("sms");
			msg.addExtension(extention);

			// The SMS body is a fixed prefix, the login user name, the phone number in parentheses
			// if known, a colon, then the text, e.g. prefix + "user(123):hi".
			StringBuilder sb = new StringBuilder();
			sb.append("【发自小溪】").append(CMChatGlobalStorage.getInstance().getLoginUserName());
			// The phone number is cached in the static SdkUtils.myPhone after the first lookup; if
			// the account has none it stays null and is looked up again next time.
			if (SdkUtils.myPhone == null) {
				SdkUtils.myPhone = CMIMHelper.getCmAccountManager().getCurrentAccount().getPhoneNumber();
			}
			if (SdkUtils.myPhone != null) {
				sb.append("(" + SdkUtils.myPhone + ")");
			}
			sb.append(":");
			msg.setBody(sb.append(((SMSMessageBody) message.getMessageBody()).getMessageContent()).toString());
		} else if (messageBody instanceof VoiceMailMessageBody) {
			MessageBizExtention extention = new MessageBizExtention("voicemail");
			msg.addExtension(extention);
			msg.setBody("file msg");
		} else if (messageBody instanceof LocationMessageBody) {
			msg.setBody("location msg");
		} else {
			msg.setBody("file msg");
		}

		int tryTimes = CUSTOM_DEFAULT_TRY_TIMES;
		FileMessageExtention fileMessageExtention = (FileMessageExtention) message.getAttribute(FILEMESSAGEEXTENTION);

		if (fileMessageExtention != null) {
			msg.addExtension(fileMessageExtention);
		}

		// With read receipts enabled, a custom extension asks for both arrive and read receipts;
		// otherwise the standard receipt request is added. Either way, the wait below expects a
		// "received" receipt.
		if (CMChatOption.isRequireReadedAck()) {
			DeliveryReceiptRequestAndType receiptRequestAndType = new DeliveryReceiptRequestAndType("arrive|read");
			msg.addExtension(receiptRequestAndType);
		} else {
			DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
		}

		// One attempt per pass. If release() set the stop flag, the loop ends without calling
		// success or error.
		while (isResendMessageAllowed()) {
			String to = SdkUtils.getAddressFromString(message.getTo(), false);
			// The Chat is created only when a connection exists; if the connection is null, chat
			// stays null, but the connected check below skips the send.
			Chat chat = chats.get(to);
			XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
			if (chat == null && connection != null) {
				ChatManager chatManager = ChatManager.getInstanceFor(connection);
				chat = chatManager.createChat(SdkUtils.getJidWithServiceName(to, false), null);
				chats.put(to, chat);
			}

			logger.w("sendChatMessageInBackGround");

			if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
				PacketCollector response = null;
				try {
					// The collector is created before sending so a fast receipt cannot arrive
					// before anyone is listening; it matches receipts in the urn:xmpp:receipts
					// namespace that carry this packet id.
					PacketFilter responseFilter = new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketId()), new PacketTypeFilter(Message.class));
					response = connection.createPacketCollector(responseFilter);
					XMPPConnectionManager.getInstance().sendOnlinePacket();
					chat.sendMessage(msg);
					// Throws on timeout or on an error reply, which lands in the catch below and
					// leads to a retry.
					Packet resPacket = response.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
					if (resPacket != null) {
						DeliveryReceipt receipt = (DeliveryReceipt) resPacket.getExtension("received", "urn:xmpp:receipts");
						if (!TextUtils.isEmpty(receipt.getGuid())) {
							// The guid must be a decimal number; otherwise Long.valueOf throws and
							// the outer catch counts this attempt as failed.
							message.setGuid(Long.valueOf(receipt.getGuid()));
						}
					}

					// Each callback is wrapped separately so an exception from app code cannot
					// reach the outer catch and start another send attempt.
					try {
						message.setProgress(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						callback.onSuccess(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				} catch (Exception e) {
					// Cancelling stops the collector from queuing more packets for an attempt that
					// has been given up.
					if (response != null) {
						response.cancel();
					}
					logger.e("send failed,start to e.printStackTrace:");
					e.printStackTrace();
					logger.e("send failed,packetId:" + msg.getPacketID());
					if (e.getMessage() != null) {
						// The "recipient-unavailable" error ends the loop with one onError call;
						// any other exception falls through and is retried.
						if (e.getMessage().equals("recipient-unavailable")) {
							try {
								callback.onError(message, "recipient-unavailable");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							return;
						}
					}
				}
			}

			// Attempts made while disconnected also count, so 15 failed passes of any kind end
			// with "send failed" after 14 sleeps of 20 s.
			tryTimes--;
			if (tryTimes > 0) {

				try {
					logger.w("sendChatMessage try sleep");
					// An interrupted sleep is swallowed and the loop goes on to the next attempt.
					Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				try {
					callback.onError(message, "消息报文发送失败");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}
	
	/**
	 * Synchronized with stopResendMessage so pool threads see the flag written by release() on
	 * another thread.
	 */
	private synchronized boolean isResendMessageAllowed() {
		return !done;
	}
	
	private synchronized void stopResendMessage() {
		done = true;
	}
	
	/**
	 * Shared by all retry loops and uploads of this instance; nothing here clears it, so once set
	 * every later send on this instance also stops at its first check.
	 */
	private boolean done = false;
	
	/**
	 * Group version of the chat sender: same retry and stop-flag rules, but it waits for a reply
	 * packet with the same id instead of a delivery receipt.
	 */
	private void sendGroupChatMessageInBackGround(CMMessage message, CMChatListener.CallBack callback) {
		final Message msg = new Message(SdkUtils.getJidWithServiceName(message.getTo(), true), Message.Type.groupchat);
		message.setPacketId(msg.getPacketID());
		if (message.getMessageBody() instanceof TextMessageBody) {
			msg.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
		} else if (message.getMessageBody() instanceof AtTextMessageBody) {
			AtTextMessageBody atTextMessageBody = (AtTextMessageBody) message.getMessageBody();
			List<String> atUserList = atTextMessageBody.getAtUsernames();
			// Bad @-user names end the send at once, on the pool thread, before any attempt is
			// made.
			if (!SdkUtils.checkUserNameList(atUserList)) {
				callback.onError(message, "含有不合法的用户名");
				return;
			}
			AtMessageExtention atMessageExtention = new AtMessageExtention(atUserList);
			msg.addExtension(atMessageExtention);
			msg.setBody(atTextMessageBody.getMessageContent());
		} else if (message.getMessageBody() instanceof LocationMessageBody) {
			msg.setBody("location msg");
		} else {
			msg.setBody("file msg");
		}

		FileMessageExtention fileMessageExtention = (FileMessageExtention) message.getAttribute(FILEMESSAGEEXTENTION);

		if (fileMessageExtention != null) {
			msg.addExtension(fileMessageExtention);
		}
		int tryTimes = CUSTOM_DEFAULT_TRY_TIMES;
		while (isResendMessageAllowed()) {
			String to = SdkUtils.getAddressFromString(message.getTo(), true);
			MultiUserChat muc = mucs.get(to);
			XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
			String room = SdkUtils.getJidWithServiceName(to, true);
			// The room object is created and cached without joining; it is only used to address
			// the packet.
			if (muc == null && connection != null) {
				muc = new MultiUserChat(connection, room);
				mucs.put(to, muc);
			}

			if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
				PacketCollector response = null;
				try {
					// Any Message packet with this id counts as the reply; an error reply makes
					// nextResultOrThrow throw, and its message text is checked below.
					PacketFilter responseFilter = new AndFilter(new PacketIDFilter(msg.getPacketID()), new PacketTypeFilter(Message.class));
					response = connection.createPacketCollector(responseFilter);
					muc.sendMessage(msg);
					response.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);

					try {
						message.setProgress(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						callback.onSuccess(message);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return;
				} catch (Exception e) {
					if (response != null) {
						response.cancel();
					}
					e.printStackTrace();
					if (e.getMessage() != null) {
						if (e.getMessage().equals("recipient-unavailable")) {
							try {
								callback.onError(message, "recipient-unavailable");
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							return;
						} else if (e.getMessage().equals("forbidden")) {
								try {
									callback.onError(message, "forbidden");
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							return;
						}
					}
				}
			}

			// Same count as the chat path: 15 attempts in total, with a 20 s sleep after each
			// failure except the last.
			tryTimes--;
			if (tryTimes > 0) {
				try {
					Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					callback.onError(message, "消息报文发送失败");
				} catch (Exception e) {
					e.printStackTrace();
				}

				return;
			}
		}
	}
	
	/**
	 * A bare "/" counts as empty along with null and "".
	 */
	private boolean checkFileEmpty(String filePath) {
		return TextUtils.isEmpty(filePath) || filePath.equals("/");
	}
	
	/**
	 * Checks run in order: chat type, empty path, extension, file exists, then size. Size must be
	 * 1 byte up to 10485760 bytes (10*1024*1024), with that exact size also rejected.
	 */
	private void sendMessagePic(CMMessage message, CMChatListener.CallBack callback) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		String filePath = message.getMessageBody().getContent();
		if(checkFileEmpty(filePath)){
			callback.onError(message, "传入文件路径不能为空");
			return;
		} else if (!checkFileformat(MessageConstants.Message.TYPE_PIC, filePath)) {
			callback.onError(message, "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp格式");
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			callback.onError(message, "文件不存在");
		} else if(file.length() <= 0) {
			callback.onError(message, "文件内容不能为空");
		} else if(file.length() >= (10 * 1024 * 1024)) {
			callback.onError(message, "文件超过10M");
		} else {
			//图片消息，获取图片长宽
			BitmapFactory.Options option = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the image header, so width and height are filled in
			// without loading pixels; an undecodable file gives -1 for both.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, option);
			((ImageMessageBody)message.getMessageBody()).setHeight(option.outHeight);
			((ImageMessageBody)message.getMessageBody()).setWidth(option.outWidth);
			
			FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
			// The upload runs on the shared pool; on success the task itself sends the message.
			fileUploadAsyncTask.executeOnExecutor(executorService, file);
		}
	}
	
	/**
	 * General files pass the wide extension whitelist, and unlike images have no 10 MiB upper
	 * limit.
	 */
	private void sendMessageFile(CMMessage message, CMChatListener.CallBack callback) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		String filePath = message.getMessageBody().getContent();
		if(checkFileEmpty(filePath)){
			callback.onError(message, "传入文件路径不能为空");
			return;
		} else if (!checkFileformat(MessageConstants.Message.TYPE_FILE, filePath)) {
			callback.onError(message, "传入文件格式错误，不支持的文件格式");
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			callback.onError(message, "文件不存在");
		} else if(file.length() <= 0) {
			callback.onError(message, "文件内容不能为空");
		} else {
			FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
			fileUploadAsyncTask.executeOnExecutor(executorService, file);
		}
	}
	
	/**
	 * A location message is a map image plus coordinates. Longitude must be within -180..180 and
	 * latitude within -90..90, ends included, and the address must be non-null.
	 */
	private void sendMessageLocation(CMMessage message, CMChatListener.CallBack callBack) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		LocationMessageBody messageBody = (LocationMessageBody)message.getMessageBody();
		String filePath = messageBody.getContent();
		if(checkFileEmpty(filePath)){
			callBack.onError(message, "传入文件路径不能为空");
			return;
		} 
		String address = messageBody.getAddress();
		double longitude = messageBody.getLongitude();
		double latitude = messageBody.getLatitude();
		if(longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
			callBack.onError(message, "经纬度输入错误，纬度介于-90~90，经度介于-180~180");
			return;
		}
		if(address == null) {
			callBack.onError(message, "位置地址描述不能为空");
			return;
		}
		if (!checkFileformat(MessageConstants.Message.TYPE_PIC, filePath)) {
			callBack.onError(message, "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp格式");
			return;
		}
		File file = new File(filePath);
		if(!file.exists()) {
			callBack.onError(message, "文件不存在");
		} else if(file.length() <= 0) {
			callBack.onError(message, "文件内容不能为空");
		} else if(file.length() >= (10 * 1024 * 1024)) {
			callBack.onError(message, "文件超过10M");
		} else {
			//图片消息，获取图片长宽
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, option);
			messageBody.setHeight(option.outHeight);
			messageBody.setWidth(option.outWidth);
			
			FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callBack);
			// execute() runs this upload on AsyncTask's default executor, not on executorService
			// as the other file types do.
			fileUploadAsyncTask.execute(file);
		}
	}
	
	/**
	 * There is no empty-path check here; an empty path gives a File that does not exist, so it
	 * fails with "file does not exist". Format is checked only after size.
	 */
	private void sendMessageVoiceMail(CMMessage message, CMChatListener.CallBack callback) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		String filePath = message.getMessageBody().getContent();
		File file = new File(filePath);
		if(!file.exists()) {
			callback.onError(message, "文件不存在");
			return;
		} else if(file.length() <= 0) {
			callback.onError(message, "文件内容不能为空");
			return;
		} else if(file.length() >= (10 * 1024 * 1024)) {
			callback.onError(message, "文件超过10M");
			return;
		}
		if (!checkFileformat(MessageConstants.Message.TYPE_AUDIO, filePath)) {
			callback.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
			return;
		}
		
		FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
		fileUploadAsyncTask.executeOnExecutor(executorService, file);
	}
	
	/**
	 * Video is limited to mp4 and to sizes below 10485760 bytes; format is checked after existence
	 * and size.
	 */
	private void sendMessageVideo(CMMessage message, CMChatListener.CallBack callback) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		String filePath = message.getMessageBody().getContent();
		File file = new File(filePath);
		if(!file.exists()) {
			callback.onError(message, "文件不存在");
			return;
		} else if (file.length() <= 0) {
			callback.onError(message, "文件内容不能为空");
			return;
		} else if (file.length() >= (10 * 1024 * 1024)) {
			callback.onError(message, "文件超过10M");
			return;
		}
		
		if (!checkFileformat(MessageConstants.Message.TYPE_VIDEO, filePath)) {
			callback.onError(message, "传入视频文件格式错误，目前支持mp4格式视频");
			return;
		}
		
		FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
		fileUploadAsyncTask.executeOnExecutor(executorService, file);
	}
	
	/**
	 * Same checks as voice mail: audio extension list and the 10 MiB limit.
	 */
	private void sendMessageAudio(CMMessage message, CMChatListener.CallBack callback) {
		if(message.getChatType() != MessageConstants.Conversation.TYPE_SINGLE && message.getChatType() != MessageConstants.Conversation.TYPE_GROUP) {
			callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
			return;
		}
		String filePath = message.getMessageBody().getContent();
		File file = new File(filePath);
		if(!file.exists()) {
			callback.onError(message, "文件不存在");
			return;
		} else if (file.length() <= 0) {
			callback.onError(message, "文件内容不能为空");
			return;
		} else if (file.length() >= (10 * 1024 * 1024)) {
			callback.onError(message, "文件超过10M");
			return;
		}
		
		if (!checkFileformat(MessageConstants.Message.TYPE_AUDIO, filePath)) {
			callback.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
			return;
		}
		
		FileUploadAsyncTask fileUploadAsyncTask = new FileUploadAsyncTask(message, callback);
		fileUploadAsyncTask.executeOnExecutor(executorService, file);
	}
	
	/**
	 * 按消息类型校验文件后缀，未列出的类型一律放行
	 * */
	private boolean checkFileformat(int fileMode, String filePath) {
		boolean isSupported = false;
		// Lower-cased first, so "a.JPEG" becomes "a.jpeg" and passes the image check.
		filePath = filePath.toLowerCase();
		switch (fileMode) {
		case MessageConstants.Message.TYPE_PIC:
			isSupported = (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") || filePath.endsWith(".bmp"));
			break;
		case MessageConstants.Message.TYPE_AUDIO:
			isSupported = (filePath.endsWith(".mp3") || filePath.endsWith(".amr"));
			break;
		case MessageConstants.Message.TYPE_VIDEO:
			isSupported = (filePath.endsWith(".mp4"));
			break;
		case MessageConstants.Message.TYPE_FILE:
			isSupported = (filePath.endsWith(".bmp") || filePath.endsWith(".gif")
					|| filePath.endsWith(".jpeg") || filePath.endsWith(".jpeg2000")
					|| filePath.endsWith(".tiff") || filePath.endsWith(".psd")
					|| filePath.endsWith(".png") || filePath.endsWith(".svg")
					|| filePath.endsWith(".pcx") || filePath.endsWith(".dxf")
					|| filePath.endsWith(".wmf") || filePath.endsWith(".emf")
					|| filePath.endsWith(".lic") || filePath.endsWith(".fli")
					|| filePath.endsWith(".flc") || filePath.endsWith(".eps")
					|| filePath.endsWith(".tga") || filePath.endsWith(".jpg")
					|| filePath.endsWith(".wma") || filePath.endsWith(".mp3")
					|| filePath.endsWith(".wav") || filePath.endsWith(".mid")
					|| filePath.endsWith(".mp1") || filePath.endsWith(".mp2")
					|| filePath.endsWith(".amr") || filePath.endsWith(".wma")
					|| filePath.endsWith(".m4a") || filePath.endsWith(".aac")
					|| filePath.endsWith(".rmvb") || filePath.endsWith(".avi")
					|| filePath.endsWith(".rm") || filePath.endsWith(".mpg")
					|| filePath.endsWith(".mpeg") || filePath.endsWith(".mov")
					|| filePath.endsWith(".wmv") || filePath.endsWith(".asf")
					|| filePath.endsWith(".dat") || filePath.endsWith(".asx")
					|| filePath.endsWith(".wvx") || filePath.endsWith(".mpe")
					|| filePath.endsWith(".mpa") || filePath.endsWith(".mp4")
					|| filePath.endsWith(".3gp") || filePath.endsWith(".apk")
					|| filePath.endsWith(".ipa") || filePath.endsWith(".doc")
					|| filePath.endsWith(".docx") || filePath.endsWith(".ppt")
					|| filePath.endsWith(".pptx") || filePath.endsWith(".xls")
					|| filePath.endsWith(".xlsx") || filePath.endsWith(".txt")
					|| filePath.endsWith(".plist"));
			break;
		// Any content type without its own case is always accepted.
		default:
			isSupported = true;
			break;
		}
		return isSupported;
	}

	/**
	 * Returns at once; the message is sent later on a pool thread. After release() has shut the
	 * pool down, submit throws RejectedExecutionException to the caller.
	 */
	private void sendChatMessage(final CMMessage message, final CMChatListener.CallBack callback) {
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				sendChatMessageInBackGround(message, callback);
			}
		});
	}

	private void sendGroupChatMessage(final CMMessage message, final CMChatListener.CallBack callback) {
		executorService.submit(new Runnable() {
			
			@Override
			public void run() {
				sendGroupChatMessageInBackGround(message, callback);
			}
		});
	}
	
	public void addMUC(String groupId, MultiUserChat muc) {
		if(groupId.contains("@")) {
			groupId = groupId.split("@")[0];
		}
		mucs.put(groupId, muc);
	}
	
	/**
	 * The id is used as given, so callers must pass the part before '@' for the remove to match.
	 */
	public void removeMUC(String groupId) {
		mucs.remove(groupId);
	}
	
	/**
	 * Returns the cached room or creates one for the current connection and caches it;
	 * synchronized so two callers do not create two objects for one id.
	 */
	public synchronized MultiUserChat getMUCByGroupId(String groupId) {
		if(groupId.contains("@")) {
			groupId = groupId.split("@")[0];
		}
		MultiUserChat muc = mucs.get(groupId);
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		if(muc == null) {
			muc = new MultiUserChat(connection, SdkUtils.getJidWithServiceName(groupId, true));
			addMUC(groupId, muc);
		} 
		return muc;
	}
	
	/**
	 * One-shot upload of one file. onPreExecute runs on the calling thread, doInBackground on the
	 * executor, and progress and result callbacks on the main thread. totalSize and resultJson are
	 * written in the background and read afterwards.
	 */
	private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {
		private CMMessage message;
		private CMChatListener.CallBack callback;
		private boolean isGroup;
		private long totalSize;
		private String resultJson;

		public FileUploadAsyncTask(CMMessage message, CMChatListener.CallBack callback) {
			this.message = message;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			// Chat type is read before background work starts and decides which sender
			// onPostExecute uses.
			isGroup = message.getChatType() == MessageConstants.Conversation.TYPE_GROUP;
		}
		
		@Override
		protected Boolean doInBackground(File... params) {
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.setCharset(Charset.forName("UTF-8"));
			
			File file = params[0];
			// The multipart form carries a "fileName" text field and a file part that is also
			// named after the file.
			entityBuilder.addTextBody("fileName", file.getName());
			entityBuilder.addPart(file.getName(), new FileBody(file));
			logger.w("文件路径：" + file.getAbsolutePath());

			HttpEntity httpEntity = entityBuilder.build();
			// Total length in bytes, used for percentages: 500 of 2000 bytes sent gives
			// 500*100/2000 = 25. The multiplication is done in long, so large files do not
			// overflow.
			totalSize = httpEntity.getContentLength();
			ProgressOutHttpEntity progressHttpEntity = new ProgressOutHttpEntity(httpEntity, new ProgressListener() {
				@Override
				public void transferred(long transferedBytes) {
					publishProgress((int)(transferedBytes * 100 / totalSize));
				}
			});
			
			// Called from the background thread, unlike the later progress calls, which run on the
			// main thread.
			callback.onProgress(message, -1);
			int tryTimes = CUSTOM_DEFAULT_TRY_TIMES;
			// Generic files go to the common file server; images, audio, video, voice mail and
			// location images go to the other address.
			String url = message.getContentType() == MessageConstants.Message.TYPE_FILE ? CMChatConfig.ServerConfig.getCommonFileServerAddress() : CMChatConfig.ServerConfig.getFileServerAddress();
			logger.w("url:" + url);
			boolean result = false;
			// Retries the POST with the same entity; stops after 15 failures or at the first
			// success, whose response is left in resultJson.
			while(!(result = uploadFile(url, progressHttpEntity))) {
				tryTimes--;
				if (tryTimes > 0) {
					try {
						Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			// Only changed percentages reach the callback, so repeated equal values from the
			// stream are dropped.
			if(progress != message.getProgress()) {
				message.setProgress(progress);
				try {
					callback.onProgress(message, progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				try {
					// The server's links are stored on the message before sending; a JSON parse
					// failure is reported as an upload failure and nothing is sent.
					message.setAttribute(FILEMESSAGEEXTENTION, buildFileMessageExtention(message, resultJson));
					if(isGroup) {
						sendGroupChatMessage(message, callback);
					} else {
						sendChatMessage(message, callback);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					//更新文件上传失败状态
					try {
						callback.onError(message, "文件上传失败");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else {
				try {
					callback.onError(message, "文件上传失败");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * Maps the upload response onto a packet extension and writes the links back into the
		 * body, so a later forwardMessage can reuse them without uploading again.
		 */
		private FileMessageExtention buildFileMessageExtention(CMMessage message, String resultJson) throws JSONException{
			JSONObject obj = new JSONObject(resultJson);
			FileMessageBody fileBody = (FileMessageBody) message.getMessageBody();
			FileMessageExtention packetExtension = new FileMessageExtention(fileBody.getFileName(), message.getContentType());
			if(fileBody instanceof AudioMessageBody) {
				packetExtension.setDuration(((AudioMessageBody)fileBody).getDuration());
				packetExtension.setFileLength(fileBody.getFileLength());
				packetExtension.setOriginal_link(obj.optString("original_link"));
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
			} else if(fileBody instanceof ImageMessageBody) {
				// For images, the real original is original_link with every "original" turned into
				// "original/real", e.g. ".../original/a.jpg" becomes ".../original/real/a.jpg";
				// the plain original_link is kept as the middle link.
				packetExtension.setOriginal_link(obj.optString("original_link").replace("original", "original/real"));
				packetExtension.setMiddle_link(obj.optString("original_link"));
				packetExtension.setSmall_link(obj.optString("small_link"));
				packetExtension.setWidth(((ImageMessageBody)fileBody).getWidth());
				packetExtension.setHeight(((ImageMessageBody)fileBody).getHeight());
				packetExtension.setFileLength(fileBody.getFileLength());
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
				((ImageMessageBody)fileBody).setMiddleUri(packetExtension.getMiddle_link());
				((ImageMessageBody)fileBody).setSmallUri(packetExtension.getSmall_link());
			} else if(fileBody instanceof VideoMessageBody) {
				packetExtension.setOriginal_link(obj.optString("original_link"));
				packetExtension.setMiddle_link(obj.optString("middle_link"));
				packetExtension.setDuration(((VideoMessageBody)fileBody).getDuration());
				packetExtension.setFileLength(fileBody.getFileLength());
				
				// measure needs at least two '_' and a '|' after the last one: "v_640_480|x" gives
				// width 640 (between the first and last '_') and height 480 (between the last '_'
				// and the last '|').
				String measure = obj.optString("measure");
				if(!TextUtils.isEmpty(measure)) {
					packetExtension.setWidth(Integer.valueOf(measure.substring(measure.indexOf("_") + 1, measure.lastIndexOf("_"))));
					packetExtension.setHeight(Integer.valueOf(measure.substring(measure.lastIndexOf("_") + 1, measure.lastIndexOf("|"))));
				}
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
				((VideoMessageBody)fileBody).setThumbnailUrl(packetExtension.getMiddle_link());
			} else if(fileBody instanceof VoiceMailMessageBody) {
				packetExtension.setDuration(((VoiceMailMessageBody)fileBody).getDuration());
				packetExtension.setFileLength(fileBody.getFileLength());
				packetExtension.setOriginal_link(obj.optString("original_link"));
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
			} else if (fileBody instanceof LocationMessageBody) {
				// Location images use the same link mapping as pictures, plus coordinates, address
				// and size from the body.
				packetExtension.setOriginal_link(obj.optString("original_link").replace("original", "original/real"));
				packetExtension.setMiddle_link(obj.optString("original_link"));
				packetExtension.setSmall_link(obj.optString("small_link"));
				packetExtension.setLatitude(((LocationMessageBody)fileBody).getLatitude());
				packetExtension.setLongitude(((LocationMessageBody)fileBody).getLongitude());
				packetExtension.setLocationDesc(((LocationMessageBody)fileBody).getAddress());
				packetExtension.setWidth(((LocationMessageBody)fileBody).getWidth());
				packetExtension.setHeight(((LocationMessageBody)fileBody).getHeight());
				packetExtension.setFileLength(fileBody.getFileLength());
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
			} else if (fileBody instanceof FileMessageBody) {
				// Generic files also get the "original/real" form as their only link.
				packetExtension.setOriginal_link(obj.optString("original_link").replace("original", "original/real"));					
				packetExtension.setFileLength(fileBody.getFileLength());
				
				fileBody.setOriginalUri(packetExtension.getOriginal_link());
			}
			return packetExtension;
		}
		
		/**
		 * Each attempt uses a new HTTP/1.1 client with a 5000 ms connect timeout. Success means
		 * status 200 with a response body, which is stored in resultJson. Any exception counts as
		 * a failed attempt.
		 */
		public Boolean uploadFile(String url, ProgressOutHttpEntity entity) {
			boolean result = false;
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpPost);
				logger.w("status code:" + httpResponse.getStatusLine().getStatusCode());
				if(httpResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity resEntity = httpResponse.getEntity();
					if(resEntity != null) {
						resultJson = EntityUtils.toString(resEntity, "utf-8");
						logger.w("返回json值：" + resultJson);
						result = true;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Shutting down the connection manager frees this attempt's connections, since
				// each retry builds a new client.
				if( httpClient != null && httpClient.getConnectionManager() != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return result;
		}
	}
}
