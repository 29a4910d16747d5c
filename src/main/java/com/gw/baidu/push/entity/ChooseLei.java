/*
 * Serializable value object that carries a name, an area number, a county number and a type id as
 * Strings. It can be built empty and filled through the setters, or filled at once by the
 * four-argument constructor; it only stores these values.
 */
package com.gw.baidu.push.entity;

import java.io.Serializable;

public class ChooseLei implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * Arguments come in the order name, areaNo, countyNo, oneTypeId, which differs from the order
	 * of the field declarations, so positional callers must follow this signature.
	 */
	public ChooseLei(String name, String areaNo, String countyNo,
			String oneTypeId) {
		super();
		this.name = name;
		this.areaNo = areaNo;
		this.countyNo = countyNo;
		this.oneTypeId = oneTypeId;
	}

	
	
	public ChooseLei() {
		super();
	}



	
	
	
	
	
	private String areaNo;
	
	private String name;
	
	/**
	 * 区域id
	 */
	
	
	private String countyNo;
	
	
	private String oneTypeId;

	

	public String getAreaNo() {
		return areaNo;
	}




	public void setAreaNo(String areaNo) {
		this.areaNo = areaNo;
	}




	

	public String getName() {
		return name;
	}




	public void setName(String name) {
		this.name = name;
	}




	public String getCountyNo() {
		return countyNo;
	}




	public void setCountyNo(String countyNo) {
		this.countyNo = countyNo;
	}




	public String getOneTypeId() {
		return oneTypeId;
	}




	public void setOneTypeId(String oneTypeId) {
		this.oneTypeId = oneTypeId;
	}




	/**
	 * Returns the fixed serial version 1L; changing serialVersionUID stops instances serialized
	 * under the old value from being read back.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	

	
}
