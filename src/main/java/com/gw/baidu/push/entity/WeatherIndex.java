/*
 * Mutable holder for one city's weather indexes: cityname plus eight pairs, each made of a plain
 * field and a matching index field, all kept as Strings. Nothing ties the two halves of a pair
 * together, so callers must set both to get a consistent entry. Any field that was never set stays
 * null.
 */
package com.gw.baidu.push.entity;

public class WeatherIndex {
	private String cityname;
	private String zwx;
	private String zwxindex;
	private String shushidu;
	private String shushiduindex;
	private String kqwr;
	private String kqwrindex;
	private String cy;
	private String cyindex;
	private String clian;
	private String clianindex;
	/**
	 * jiaotong pairs with jtindex and ganmao pairs with gmindex, so these index names do not
	 * repeat their partner's full name; the other six pairs do.
	 */
	private String jiaotong;
	private String jtindex;
	private String ganmao;
	private String gmindex;
	private String sport;
	private String sportindex;
		
	/**
	 * The accessors are grouped by kind: first the plain fields, then cityname, then the index
	 * fields, with sport and sportindex last. This order has no effect on behaviour.
	 */
	public String getZwx() {
		return zwx;
	}
	public void setZwx(String zwx) {
		this.zwx = zwx;
	}
	public String getShushidu() {
		return shushidu;
	}
	public void setShushidu(String shushidu) {
		this.shushidu = shushidu;
	}
	public String getKqwr() {
		return kqwr;
	}
	public void setKqwr(String kqwr) {
		this.kqwr = kqwr;
	}
	public String getCy() {
		return cy;
	}
	public void setCy(String cy) {
		this.cy = cy;
	}
	public String getClian() {
		return clian;
	}
	public void setClian(String clian) {
		this.clian = clian;
	}
	public String getJiaotong() {
		return jiaotong;
	}
	public void setJiaotong(String jiaotong) {
		this.jiaotong = jiaotong;
	}
	public String getGanmao() {
		return ganmao;
	}
	public void setGanmao(String ganmao) {
		this.ganmao = ganmao;
	}
	public String getCityname() {
		return cityname;
	}
	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
	
	/**
	 * Each index getter returns the stored text unchanged, and no numeric range is enforced here,
	 * so a caller that needs a number must parse and check the value itself.
	 */
	public String getZwxindex() {
		return zwxindex;
	}
	public void setZwxindex(String zwxindex) {
		this.zwxindex = zwxindex;
	}
	public String getShushiduindex() {
		return shushiduindex;
	}
	public void setShushiduindex(String shushiduindex) {
		this.shushiduindex = shushiduindex;
	}
	public String getKqwrindex() {
		return kqwrindex;
	}
	public void setKqwrindex(String kqwrindex) {
		this.kqwrindex = kqwrindex;
	}
	public String getCyindex() {
		return cyindex;
	}
	public void setCyindex(String cyindex) {
		this.cyindex = cyindex;
	}
	public String getClianindex() {
		return clianindex;
	}
	public void setClianindex(String clianindex) {
		this.clianindex = clianindex;
	}
	public String getJtindex() {
		return jtindex;
	}
	public void setJtindex(String jtindex) {
		this.jtindex = jtindex;
	}
	public String getGmindex() {
		return gmindex;
	}
	public void setGmindex(String gmindex) {
		this.gmindex = gmindex;
	}
	public String getSport() {
		return sport;
	}
	public void setSport(String sport) {
		this.sport = sport;
	}
	public String getSportindex() {
		return sportindex;
	}
	public void setSportindex(String sportindex) {
		this.sportindex = sportindex;
	}
}
