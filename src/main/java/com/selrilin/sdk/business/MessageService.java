/*
 * Keeps one process-wide object that, once handed the current XMPP connection, asks the server to
 * turn on delivery receipts and watches that connection's lifecycle. initMessageListener must run
 * after XMPPConnectionManager holds a connection: it caches that connection, sends the receipt
 * request, then registers the listener, and destory removes the listener and drops the shared
 * instance. When a reconnection succeeds, the receipt request is sent again and Login is notified.
 * When the connection closes on an error, the listener marks the connection offline and then
 * chooses one of three outcomes from the exception's message text.
 */
package com.selrilin.sdk.business;

import android.content.Intent;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatConstant;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * 管理 message 接收监听的类
 *
 */
public class MessageService {

    private static final String TAG = "MessageService";

    private MyLogger logger = MyLogger.getLogger("XXX");

    private static MessageService sService;

    /**
     * Captured by initMessageListener and null until then; sending the receipt request,
     * registering the listener and removing it all do nothing while it is null.
     */
    private XMPPConnection conn = null;

    /**
     * Lazily creates the shared instance under the class lock; after destory clears it, the next
     * call builds a fresh instance with no connection until initMessageListener runs again.
     */
    public static MessageService getService() {
        synchronized (MessageService.class) {
            if (sService == null) {
                sService = new MessageService();
            }
        }
        return sService;
    }

    public void initMessageListener() {
        // Must come first because the two steps below read conn.
        conn = XMPPConnectionManager.getInstance().getConnection();
        enableDeliverReceiptPacket();
        doInitListener();
    }

    /**
     * 销毁监听器
     */
    public void destory() {
        releaseListener();
        // The listener is removed before the reference is dropped, because releaseListener needs
        // this instance's conn to find it.
        sService = null;
    }

    private void releaseListener() {
        logger.i("release 移除所有监听");
        if (conn == null) {
            logger.i("conn == null ,return;");
            return;
        }
        conn.removeConnectionListener(mConnectionListener);
    }

    /**
     * If the connection is not connected, the failure is only printed, and receipts are not
     * requested again until the next successful reconnection.
     */
    private void enableDeliverReceiptPacket() {
        if (conn == null) {
            return;
        }
        try {
            conn.sendPacket(new MessageDelivery());
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    private void doInitListener() {
        if (conn != null) {
            conn.addConnectionListener(mConnectionListener);
        }
    }

    private ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void reconnectionSuccessful() {
            logger.e("03,reconnectionSuccessful");
            // Receipts are requested again on the re-established session before other parts are
            // told about the reconnect.
            enableDeliverReceiptPacket();
            Login.sendReconnectSuccess();
        }

        @Override
        public void reconnectionFailed(Exception e) {
            logger.e("reconnectionFailed");
        }

        @Override
        public void reconnectingIn(int seconds) {
            logger.w("reconnectingIn,remaining seconds:" + seconds);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            logger.e("connectionClosedOnError");
            e.printStackTrace();

            // Runs before the message is classified, so every error close marks the connection
            // offline, whatever branch follows.
            XMPPConnectionManager.getInstance().setOnlineAvailable(false);

            boolean conflict = false;
            boolean destroyed = false;
            // A null message leaves both flags false and falls through to the standby branch.
            if (e.getMessage() != null) {
                // These are exact string comparisons, so any other wording of a conflict or
                // authorization error is handled as an ordinary disconnect.
                conflict = e.getMessage().equals("stream:error (conflict)");
                destroyed = e.getMessage().equals("stream:error (not-authorized)");
            }

            // Conflict and not-authorized both set mUnrecognized and send their own broadcast
            // without changing the login status; every other error sets STATE_STANDBY and sends
            // two Login notifications.
            if (conflict) {
                logger.e("======账号conflict=======");
                CMChatGlobalStorage.mUnrecognized = true;
                Intent intent = new Intent();
                intent.setAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_CONFILCT);
                CMIMHelper.getCmAccountManager().getApplicationContext().sendBroadcast(intent);
            } else if (destroyed) {
                logger.e("======账号 destroyed =======");
                CMChatGlobalStorage.mUnrecognized = true;
                Intent intent = new Intent();
                intent.setAction(CMChatConstant.Broadcast.BROADCAST_XMPP_ACCOUNT_DESTROYED);
                CMIMHelper.getCmAccountManager().getApplicationContext().sendBroadcast(intent);
            } else {
                CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_STANDBY);
                Login.sendLoginStateBroadcast();
                Login.sendDisConnectedOrReconnectFailed();
            }
        }

        @Override
        public void connectionClosed() {
            logger.e("connectionClosed " + "normal ,or reconnect aborted");
            XMPPConnectionManager.getInstance().setOnlineAvailable(false);
        }

        @Override
        public void connected(XMPPConnection connection) {
            logger.e("01 ,connected");
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            logger.e("02,authenticated:" + connection.isAuthenticated());
        }
    };

    /**
     * An IQ of type SET addressed to xmppServiceName, which Register.connectXMPPServer fills after
     * connecting; its child element serializes as <request xmlns='urn:cmcc:xmpp:receipts'/>.
     */
    class MessageDelivery extends IQ {
        public static final String ELEMENT = "request";
        public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

        public MessageDelivery() {
            this.setTo(CMChatConfig.ServerConfig.xmppServiceName);
            this.setType(Type.SET);
        }

        @Override
        public CharSequence getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<").append(ELEMENT).append(" xmlns='")
                    .append(NAMESPACE).append("'/>");
            return buf.toString();
        }
    }

}
