/*
 * Holds the process-wide XMPP connection behind a lazily created singleton. init registers parsers
 * for two SDK extensions and builds a TCP connection for the given host and port without opening
 * it. init must run before getConnection or sendIQ return anything usable. mOnlineAvailable
 * records whether an available presence has already been sent, so sendOnlinePacket sends it once
 * until disconnect or sendOnlinePacketAfterReconected clears the flag. sendIQ sends raw child XML
 * as an IQ and blocks until the matching reply arrives.
 */
package com.selrilin.sdk;

import com.selrilin.sdk.extentions.GroupChatSetName;
import com.selrilin.sdk.extentions.OffinePushPull;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 持有唯一的XMPP长连接
 */
public class XMPPConnectionManager {
    private static final MyLogger sLogger = MyLogger.getLogger("XMPPConnectionManager");
    private static XMPPConnectionManager sInstance;

    /**
     * Stays null until init runs, and disconnect keeps the object so it can be reused.
     */
    private XMPPConnection mConnection;
    /**
     * 是否已发出上线状态
     */
    private boolean mOnlineAvailable = false;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized XMPPConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new XMPPConnectionManager();
        }
        return sInstance;
    }

    /**
     * 按服务器地址和端口建立连接对象（尚未连接），并注册SDK自定义扩展的解析器
     */
    public void init(String host, int port) {
        // The providers are registered globally before the connection is built, so incoming
        // packets that carry these elements are parsed by the SDK's own parsers.
        ProviderManager.addExtensionProvider(GroupChatSetName.ELEMENT_NAME, GroupChatSetName.NAMESPACE,
                new GroupChatSetName.Provider());
        ProviderManager.addExtensionProvider(OffinePushPull.ELEMENT_NAME, OffinePushPull.NAMESPACE,
                new OffinePushPull.Provider());
        // Building the connection object opens no socket; connecting and login are separate steps.
        mConnection = new XMPPTCPConnection(new ConnectionConfiguration(host, port));
    }

    public XMPPConnection getConnection() {
        return mConnection;
    }

    /**
     * 断开长连接，连接对象保留以便再次登录
     */
    public void disconnect() {
        // The flag is cleared first, so the next authenticated session sends presence again even
        // when the disconnect below is skipped.
        mOnlineAvailable = false;
        // Only a live connection is disconnected; a null or already closed one is left as it is.
        if (mConnection != null && mConnection.isConnected()) {
            try {
                mConnection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                sLogger.w("disconnect: not connected");
            }
        }
    }

    public void setOnlineAvailable(boolean onlineAvailable) {
        mOnlineAvailable = onlineAvailable;
    }

    /**
     * 尚未发出上线状态时发送 available presence
     */
    public void sendOnlinePacket() {
        // Presence needs an authenticated session, so this does nothing before login or once
        // presence has already been sent.
        if (!mOnlineAvailable && mConnection != null && mConnection.isAuthenticated()) {
            try {
                mConnection.sendPacket(new Presence(Presence.Type.available));
                // The flag is set only after a successful send, so a failed send leaves it clear
                // and a later call tries again.
                mOnlineAvailable = true;
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重连成功后重新发送上线状态
     */
    public void sendOnlinePacketAfterReconected() {
        mOnlineAvailable = false;
        sendOnlinePacket();
    }

    /**
     * 发送子元素为childXML的IQ并等待结果，返回结果IQ（其getChildElementXML为原始子元素）
     */
    public IQ sendIQ(IQ.Type type, String to, final String childXML) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // An anonymous IQ whose child element is the caller's XML, used verbatim without escaping,
        // so childXML must already be well-formed.
        IQ iq = new IQ() {
            @Override
            public CharSequence getChildElementXML() {
                return childXML;
            }
        };
        iq.setType(type);
        iq.setTo(to);
        // The collector is created before the send and matches on the generated packet ID, so a
        // quick reply cannot arrive before anything listens for it.
        PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        mConnection.sendPacket(iq);
        // Blocks until the reply arrives or the connection's reply timeout passes. It throws
        // NoResponseException on timeout and XMPPErrorException when the reply is an error IQ.
        return collector.nextResultOrThrow();
    }
}
