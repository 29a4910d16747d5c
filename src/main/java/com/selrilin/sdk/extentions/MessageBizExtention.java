/*
 * Builds a business-type packet extension: one biz element holding the constructor's string as
 * given, so "sms" gives <biz>sms</biz> inside the x element.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 业务类型扩展，如短信"sms"、语音信箱"voicemail"
 */
public class MessageBizExtention implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:messageBizExtention";
	private String biz;

	public MessageBizExtention(String biz) {
		this.biz = biz;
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
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"><biz>" + biz + "</biz></" + ELEMENT_NAME + ">";
	}
}
