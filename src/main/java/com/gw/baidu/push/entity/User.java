/*
 * Value holder for a user name and nick; only the nick has a getter.
 */
package com.gw.baidu.push.entity;

/**
 * 联系人，没有记录时各字段为null
 */
public class User {
	private String userName;
	private String nick;

	public User() {
	}

	public User(String userName, String nick) {
		this.userName = userName;
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}
}
