/*
 * Holds one province with its id, name and city names through plain getters and setters. No code
 * here ties id to list position, so whoever builds the list must assign the ids in order.
 */
package com.albeza.box.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 省份及其城市（assets/province_data.json）。id 与列表下标相同。
 */
public class ProvinceModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 省份 id，等于在列表中的下标 */
	private int id;
	/** 省份名称 */
	private String name;
	/** 城市名称（ArrayList，需可序列化） */
	private List<String> citys;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getCitys() {
		return citys;
	}

	public void setCitys(List<String> citys) {
		this.citys = citys;
	}
}
