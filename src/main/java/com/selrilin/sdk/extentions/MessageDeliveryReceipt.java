/*
 * Builds the received acknowledgement extension in its own receipts namespace; the acknowledged
 * packet's ID goes into the single-quoted id attribute as given. This class defines no parser, so
 * it is only written.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 收到消息后回给服务器的确认：<received xmlns='urn:cmcc:xmpp:receipts' id='PID'/>
 */
public class MessageDeliveryReceipt implements PacketExtension {
	public static final String ELEMENT_NAME = "received";
	public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";
	private String id;

	public MessageDeliveryReceipt(String id) {
		this.id = id;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' id='" + id + "'/>";
	}
}
