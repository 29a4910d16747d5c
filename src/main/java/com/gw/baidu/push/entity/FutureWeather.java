/*
 * Mutable holder for one forecast entry, with weekday, cityname, highwen, lowwen, weninfo, wind
 * and imgurl all kept as Strings and never parsed. Weather holds a List of these objects, so each
 * one is a single element of a city's forecast; any field that was never set stays null.
 */
package com.gw.baidu.push.entity;

public class FutureWeather {
	private String weekday;
	private String cityname;
	private String highwen;
	private String lowwen;
	private String weninfo;
	private String wind;
	private String imgurl;
	public String getWeekday() {
		return weekday;
	}
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	public String getHighwen() {
		return highwen;
	}
	public void setHighwen(String highwen) {
		this.highwen = highwen;
	}
	public String getWeninfo() {
		return weninfo;
	}
	public void setWeninfo(String weninfo) {
		this.weninfo = weninfo;
	}
	public String getLowwen() {
		return lowwen;
	}
	public void setLowwen(String lowwen) {
		this.lowwen = lowwen;
	}
	public String getWind() {
		return wind;
	}
	public void setWind(String wind) {
		this.wind = wind;
	}
}
