/*
 * Serializes a group-chat mention list into a Smack packet extension: the names are joined with
 * semicolons and XML-escaped as the text of one names element.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.List;

/**
 * 群聊@消息扩展：<x xmlns="jabber:x:atMessageExtention"><names>a;b</names></x>
 */
public class AtMessageExtention implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:atMessageExtention";
	private List<String> names;

	public AtMessageExtention(List<String> names) {
		this.names = names;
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
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			// The separator goes before every name but the first, so [a, b] gives "a;b" and an
			// empty list gives an empty names element.
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(name);
		}
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"><names>"
				+ StringUtils.escapeForXML(sb.toString()) + "</names></" + ELEMENT_NAME + ">";
	}
}
