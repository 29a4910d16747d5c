/*
 * Carries the count of offline messages as a packet extension: toXML writes it as a count
 * attribute, and the nested Provider reads that attribute and builds an instance.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 离线消息条数：<x xmlns='cmcc:offline:pushpull:count' count='N'/>
 */
public class OffinePushPull implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "cmcc:offline:pushpull:count";
	private int count;

	public OffinePushPull(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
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
		return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' count='" + count + "'/>";
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Read before the loop because the parser still sits on the start tag; a missing or
			// non-numeric count makes parseInt throw out of parseExtension.
			int count = Integer.parseInt(parser.getAttributeValue("", "count"));
			int depth = parser.getDepth();
			// Skips any child content up to the matching end tag, leaving the parser on it.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
			return new OffinePushPull(count);
		}
	}
}
