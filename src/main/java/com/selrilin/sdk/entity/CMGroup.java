/*
 * Group with a fixed ID and name and a replaceable member list that starts empty. getMembersString
 * turns the members into one display string, using nicknames where they exist.
 */
package com.selrilin.sdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组
 */
public class CMGroup {
    private String groupId;
    private String groupName;
    /**
     * Starts as an empty list, so getMembersString works before setMembers. setMembers replaces
     * the reference, and getMembers returns the live list itself.
     */
    private List<CMMember> members = new ArrayList<CMMember>();

    public CMGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<CMMember> getMembers() {
        return members;
    }

    public void setMembers(List<CMMember> members) {
        this.members = members;
    }

    /**
     * 成员昵称（无昵称时用ID）以separator连接，如 "Ann、Bob"
     */
    public String getMembersString(String separator) {
        StringBuilder sb = new StringBuilder();
        for (CMMember member : members) {
            // The separator goes only between entries, never at either end.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            String nick = member.getMemberNick();
            // A null or empty nickname falls back to the ID. For example, members (u1, "") and
            // (u2, "Bob") with separator "、" give "u1、Bob", and an empty list gives "".
            sb.append(nick == null || nick.length() == 0 ? member.getMemberId() : nick);
        }
        return sb.toString();
    }
}
