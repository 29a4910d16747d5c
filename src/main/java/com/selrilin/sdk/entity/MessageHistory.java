/*
 * Query parameters for fetching message history. Target and count are fixed at construction.
 * beginGuid and endGuid stay 0 and both flags stay false until set, so any bound the caller leaves
 * out reads as 0.
 */
package com.selrilin.sdk.entity;

/**
 * 历史消息拉取条件：会话对象（用户名或群ID）、条数、起止guid、方向及是否包含起点
 */
public class MessageHistory {
    private String targetUserName;
    /**
     * Stored exactly as given, with no range check.
     */
    private int count;
    private long beginGuid;
    private long endGuid;
    private boolean inverse;
    private boolean include;

    public MessageHistory(String targetUserName, int count) {
        this.targetUserName = targetUserName;
        this.count = count;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public int getCount() {
        return count;
    }

    public long getBeginGuid() {
        return beginGuid;
    }

    public void setBeginGuid(long beginGuid) {
        this.beginGuid = beginGuid;
    }

    public long getEndGuid() {
        return endGuid;
    }

    public void setEndGuid(long endGuid) {
        this.endGuid = endGuid;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }
}
