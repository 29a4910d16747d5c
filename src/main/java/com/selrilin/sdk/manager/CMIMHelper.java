/*
 * Static entry point that returns the package's manager singletons. It forwards listener
 * registration to SdkUtils and resets ReconnectionManager's attempt count.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.ReconnectionManager;

/**
 * SDK对外接口分类类
 */
public class CMIMHelper {

    public static CMAccountManager getCmAccountManager() {
        return CMAccountManager.getInstance();
    }

    public static CMMessageManager getCmMessageManager() {
        return CMMessageManager.getInstance();
    }

    public static CMContactManager getCmContactManager() {
        return CMContactManager.getInstance();
    }

    public static CMGroupManager getCmGroupManager() {
        return CMGroupManager.getInstance();
    }

    public static HistoryMessageManager getHistoryMessageManager() {
        return HistoryMessageManager.getInstance();
    }

    public static void addListeners(CMContactListener contactListener,
                                    CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack) {
        // Contact and message callbacks are handed to SdkUtils, which keeps them; this class holds
        // no state.
        SdkUtils.addListeners(contactListener, messageReceivedCallBack);
    }

    public static void resetAttempts() {
        ReconnectionManager.resetAttempts();
    }

}
