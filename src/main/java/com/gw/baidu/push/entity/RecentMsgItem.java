/*
 * Mutable record for one entry in a recent-message list, covering either a user or a group, with
 * unread count, time and top/notice settings. Identity rests only on userName, groupId and time:
 * equals and hashCode both use just these three, so items that differ only in message, count or
 * settings are equal. Sorting uses time alone, newest first.
 */
package com.gw.baidu.push.entity;

public class RecentMsgItem implements Comparable<RecentMsgItem>{
	private String userName;
	//昵称
	private String nick;
	//群组ID
	private String groupId;
	//群组名称
	private String groupName;
	//用户头像
	private String headImg;
	//来源
	private String newsfrom;
	//信息内容
	private String message;
	//未读条数
	private int newNum;
	//时间
	private long time;
	//判断是否群
	private int flag;
	//登录用户
	private String loginUser;
	//置顶
	private int isTop;
	//通知
	private int isNotice;
	
	
	public RecentMsgItem() {
		super();
	}

	public RecentMsgItem(String userName, String nick, String groupId, String groupName, String headImg, String newsfrom, String message, int newNum, long time, int flag, String loginUser, int isTop, int isNotice) {
		super();
		this.userName = userName;
		this.nick = nick;
		this.groupId = groupId;
		this.groupName = groupName;
		this.headImg = headImg;
		this.newsfrom = newsfrom;
		this.message = message;
		this.newNum = newNum;
		this.time = time;
		this.flag = flag;
		this.loginUser = loginUser;
		this.isTop = isTop;
		this.isNotice = isNotice;
	}



	/**
	 * This short form sets only the identity and setting fields; nick, groupName, headImg,
	 * newsfrom and message stay null, and newNum and time stay 0. As a result, every item built
	 * this way with the same userName and groupId is equal to the others.
	 */
	public RecentMsgItem(String userName, String groupId, int flag, String loginUser, int isTop, int isNotice) {
		super();
		this.userName = userName;
		this.groupId = groupId;
		this.flag = flag;
		this.loginUser = loginUser;
		this.isTop = isTop;
		this.isNotice = isNotice;
		
	}



	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public int getIsNotice() {
		return isNotice;
	}

	public void setIsNotice(int isNotice) {
		this.isNotice = isNotice;
	}

	public String getLoginUser() {
		return loginUser;
	}

	public void setLoginUser(String loginUser) {
		this.loginUser = loginUser;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getNewsfrom() {
		return newsfrom;
	}
	public void setNewsfrom(String newsfrom) {
		this.newsfrom = newsfrom;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public String getHeadImg() {
		return headImg;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getNewNum() {
		return newNum;
	}
	public void setNewNum(int newNum) {
		this.newNum = newNum;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	@Override
	public boolean equals(Object o) {
		boolean r = false;
		if(o == null){
			r = false;
		}else if(o == this){
			r = true;
		}else if(o instanceof RecentMsgItem){
			RecentMsgItem msg = (RecentMsgItem)o;
			// String.valueOf turns a null field into the text "null", so two items that both have
			// a null userName or groupId match instead of throwing a NullPointerException.
			r = String.valueOf(userName).equals(String.valueOf(msg.userName))
					&& String.valueOf(groupId).equals(String.valueOf(msg.groupId)) && time == msg.time;
		}
		return r;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal items get equal hashes. The (int) cast
		// keeps only the low 32 bits of time; for example, 4294967297L contributes 1.
		return String.valueOf(userName).hashCode() * 31 + String.valueOf(groupId).hashCode() + (int) time;
	}
	
	@Override
	public int compareTo(RecentMsgItem another) {
		// The arguments are reversed to sort in descending order. With this.time 2000 and
		// another.time 1000, Long.compare(1000, 2000) is negative, so the newer item sorts first;
		// equal times give 0.
		return Long.compare(another.time, this.time);
	}
	

	
}
