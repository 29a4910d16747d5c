/*
 * Builds a packet extension announcing a group member change. The constructor fixes the change
 * type, setters add the group ID, an optional name and an optional member list, and toXML writes
 * whichever of them were set. The member list is turned into a JSON array string once in
 * setMembers and then XML-escaped as element text.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMGroupManager;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 群成员变化消息扩展，members为成员的JSON数组 [{"memberId":..,"memberNick":..}]
 */
public class MemberUpdatedMessageExtention implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:MemberUpdatedMessageExtention";
	private CMGroupManager.Type type;
	private String groupId;
	private String groupName;
	private String members;

	public MemberUpdatedMessageExtention(CMGroupManager.Type type) {
		this.type = type;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Replaces any earlier list; each member becomes {"memberId":...,"memberNick":...} in list
	 * order, and an empty list gives "[]".
	 */
	public void setMembers(List<CMMember> memberList) throws JSONException {
		JSONArray array = new JSONArray();
		for (CMMember member : memberList) {
			JSONObject obj = new JSONObject();
			obj.put("memberId", member.getMemberId());
			obj.put("memberNick", member.getMemberNick());
			array.put(obj);
		}
		members = array.toString();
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
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
		// type.name() writes the enum constant's declared name.
		buf.append("<member_updated_type>").append(type.name()).append("</member_updated_type>");
		// groupId is written in every case; if it was never set, StringBuilder appends the text
		// "null".
		buf.append("<groupId>").append(groupId).append("</groupId>");
		// Name and members are left out entirely when unset, unlike groupId.
		if (groupName != null) {
			buf.append("<groupName>").append(StringUtils.escapeForXML(groupName)).append("</groupName>");
		}
		if (members != null) {
			buf.append("<members>").append(StringUtils.escapeForXML(members)).append("</members>");
		}
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
