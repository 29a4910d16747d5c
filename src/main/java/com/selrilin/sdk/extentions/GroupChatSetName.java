/*
 * Represents a group rename as a packet extension in both directions: toXML writes the escaped
 * name inside a name element, and the nested Provider reads such an element back into a new
 * instance.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群改名通知：<x xmlns='set-natural-name'><name>新群名</name></x>
 */
public class GroupChatSetName implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "set-natural-name";
	private String groupName;

	public GroupChatSetName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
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
		return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'><name>"
				+ StringUtils.escapeForXML(groupName) + "</name></" + ELEMENT_NAME + ">";
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String name = null;
			// Depth of the x element itself; the loop ends only at the end tag at this same depth,
			// so the nested </name> does not stop it.
			int depth = parser.getDepth();
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
					// If several name elements appear, the last one wins; if none appears, the
					// group name stays null.
					name = parser.nextText();
				}
			}
			return new GroupChatSetName(name);
		}
	}
}
