/*
 * Mutable holder for a city's current weather, kept as Strings, plus a List of FutureWeather
 * entries. The setters store values as given, with no parsing. setList keeps the caller's List
 * reference rather than a copy, so later changes to that list show through getList.
 */
package com.gw.baidu.push.entity;

import java.util.List;

public class Weather {
	private String nowwen;//现在温度
	private String pdriect;
	private String lowwen;//最低温
	private String weekday;//今天日期
	private String daytonight;//白天或者晚上
	/**
	 * insertdate is text like every other field here; nothing formats it, parses it, or relates it
	 * to weekday or tweekday.
	 */
	private String insertdate;
	private String highwen;//最高温
	private String cityname;
	private String msgcode;
	private String imgurl;
	private String sd;
	private String tweekday;//今天星期几
	public String getSd() {
		return sd;
	}
	public void setSd(String sd) {
		this.sd = sd;
	}
	public String getTweekday() {
		return tweekday;
	}
	public void setTweekday(String tweekday) {
		this.tweekday = tweekday;
	}
	public String getNowwen() {
		return nowwen;
	}
	public void setNowwen(String nowwen) {
		this.nowwen = nowwen;
	}
	public String getPdriect() {
		return pdriect;
	}
	public void setPdriect(String pdriect) {
		this.pdriect = pdriect;
	}
	public String getLowwen() {
		return lowwen;
	}
	public void setLowwen(String lowwen) {
		this.lowwen = lowwen;
	}
	public String getWeekday() {
		return weekday;
	}
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	public String getDaytonight() {
		return daytonight;
	}
	public void setDaytonight(String daytonight) {
		this.daytonight = daytonight;
	}
	public String getInsertdate() {
		return insertdate;
	}
	public void setInsertdate(String insertdate) {
		this.insertdate = insertdate;
	}
	public String getHighwen() {
		return highwen;
	}
	public void setHighwen(String highwen) {
		this.highwen = highwen;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	public String getMsgcode() {
		return msgcode;
	}
	public void setMsgcode(String msgcode) {
		this.msgcode = msgcode;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public List<FutureWeather> getList() {
		return list;
	}
	/**
	 * Stores the given reference directly, so the caller and this object share one list; passing
	 * null makes getList return null.
	 */
	public void setList(List<FutureWeather> list) {
		this.list = list;
	}
	/**
	 * list is declared after its accessors, but that has no effect. It starts as null rather than
	 * empty, so getList returns null until setList is called, and callers that iterate it must
	 * check for null first.
	 */
	private List<FutureWeather> list;
}
