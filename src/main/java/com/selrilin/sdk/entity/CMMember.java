/*
 * Immutable pair of a member ID and a nickname. The nickname may be null or empty, in which case
 * CMGroup.getMembersString shows the ID instead.
 */
package com.selrilin.sdk.entity;

/**
 * 群成员：ID和昵称
 */
public class CMMember {
    private String memberId;
    private String memberNick;

    public CMMember(String memberId, String memberNick) {
        this.memberId = memberId;
        this.memberNick = memberNick;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberNick() {
        return memberNick;
    }
}
