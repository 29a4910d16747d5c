// Stand-in for the Smack 4.0 XMPP client library (patched build the SDK was written for):
// the registry of extension providers, keyed by element name and namespace.
// Registered by default: the delivery receipt and the MUC user extension.
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public final class ProviderManager {
    private static final Map<String, PacketExtensionProvider> extensionProviders =
            new ConcurrentHashMap<String, PacketExtensionProvider>();

    static {
        addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
        addExtensionProvider("x", MUCUser.NAMESPACE, new MUCUser.Provider());
    }

    private ProviderManager() {
    }

    public static void addExtensionProvider(String elementName, String namespace, Object provider) {
        extensionProviders.put(elementName + '#' + namespace, (PacketExtensionProvider) provider);
    }

    public static PacketExtensionProvider getExtensionProvider(String elementName, String namespace) {
        return extensionProviders.get(elementName + '#' + namespace);
    }
}
