/*
 * Builds a self-closing request element in the receipts namespace whose type attribute is the
 * constructor's string, written in as given. The attribute is single-quoted, matching the quotes
 * used around the namespace.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 带类型的回执请求，如type为"arrive|read"时同时要求送达和已读回执
 */
public class DeliveryReceiptRequestAndType implements PacketExtension {
	public static final String ELEMENT_NAME = "request";
	public static final String NAMESPACE = "urn:xmpp:receipts";
	private String type;

	public DeliveryReceiptRequestAndType(String type) {
		this.type = type;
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
		return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' type='" + type + "'/>";
	}
}
