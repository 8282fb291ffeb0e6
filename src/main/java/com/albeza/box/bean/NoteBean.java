/*
 * Keeps one account's merchant application form data in memory and stores it in preferences as a
 * single JSON string. The key is the current phone number followed by "notebean". The constructor
 * loads the stored record, and the setters change only memory until save() writes all fields back.
 * remove() deletes the stored copy. getInstance hands out a shared object and replaces it when the
 * phone number no longer matches.
 */
package com.albeza.box.bean;

import android.text.TextUtils;

import com.fenvitia.android.util.ABPreferenceUtils;
import com.albeza.box.util.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写过的资料（记录）
 * */
public class NoteBean {
	/**
	 * Volatile so that a thread reading the field outside the lock sees a fully built instance.
	 */
	private static volatile NoteBean instance = null; //单态模式
	/**
	 * The key is built when the instance is made, from the phone number at that moment;
	 * getInstance makes a new instance when the signed-in account has changed.
	 */
	private String KEY_NOTE = UserData.getInstance().getPhone()+"notebean"; //按账号区分

	/**
	 * Every text field starts as "" and the two ids start at -1, and these defaults remain for
	 * anything the stored record does not supply.
	 */
	private String shmc = ""; // 商户名称
	private String province = ""; // 商户所在地区
	private int province_id = -1; // 商户所在地区id
	private String citys = ""; // 商户所在地区
	private String adds = ""; // 商户所在地址
	private String sshy = ""; // 所属行业
	private String jjbh = ""; // 经济编号
	private String sfzh = ""; // 商户法人身份证号
	private String khm = ""; // 法人开户名
	private String kh = ""; // 法人银行账户
	private String account_province = ""; // 账户所在地区
	private int account_province_id = -1; // 账户所在地区id
	private String account_city = ""; // 账户所在地区
	private String khh = ""; // 开户行
	private String zh = ""; // 支行
	private String cnaps_no = ""; // cnaps号
	private String check_identity_status = "";

	private NoteBean() {
		// Loads right away, so a new instance for an account already holds that account's saved
		// data.
		load();
	}

	/**
	 * Double-checked locking with the volatile field makes sure only one instance is created
	 * across threads for each account.
	 */
	public static NoteBean getInstance() {
		// The key is rebuilt from the phone number on every call. For example, if the phone
		// changes from "123" to "456", the keys differ, a new instance is loaded, and unsaved
		// edits on the old one are dropped.
		String key = UserData.getInstance().getPhone()+"notebean";
		if (instance == null || !instance.KEY_NOTE.equals(key)) {
			synchronized (NoteBean.class) {
				if (instance == null || !instance.KEY_NOTE.equals(key)) {
					instance = new NoteBean();
				}
			}
		}
		return instance;
	}

	public String getShmc() {
		return shmc;
	}

	public void setShmc(String shmc) {
		this.shmc = shmc;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCitys() {
		return citys;
	}

	public void setCitys(String citys) {
		this.citys = citys;
	}

	public String getAdds() {
		return adds;
	}

	public void setAdds(String adds) {
		this.adds = adds;
	}

	public String getSshy() {
		return sshy;
	}

	public void setSshy(String sshy) {
		this.sshy = sshy;
	}

	public String getJjbh() {
		return jjbh;
	}

	public void setJjbh(String jjbh) {
		this.jjbh = jjbh;
	}

	public String getSfzh() {
		return sfzh;
	}

	public void setSfzh(String sfzh) {
		this.sfzh = sfzh;
	}

	public String getKhm() {
		return khm;
	}

	public void setKhm(String khm) {
		this.khm = khm;
	}

	public String getKh() {
		return kh;
	}

	public void setKh(String kh) {
		this.kh = kh;
	}

	public String getAccount_province() {
		return account_province;
	}

	public void setAccount_province(String account_province) {
		this.account_province = account_province;
	}

	public String getAccount_city() {
		return account_city;
	}

	public void setAccount_city(String account_city) {
		this.account_city = account_city;
	}

	public String getKhh() {
		// Returns "" when khh is empty or equals "null" in any letter case (for example "Null");
		// otherwise it returns the value unchanged.
		return TextUtils.isEmpty(khh) ? "" : (khh.toUpperCase().equals("NULL") ? "" : khh);
	}

	public void setKhh(String khh) {
		this.khh = khh;
	}

	public String getZh() {
		return zh;
	}

	public void setZh(String zh) {
		this.zh = zh;
	}

	public int getProvince_id() {
		return province_id;
	}

	public void setProvince_id(int province_id) {
		this.province_id = province_id;
	}

	public int getAccount_province_id() {
		return account_province_id;
	}

	public void setAccount_province_id(int account_province_id) {
		this.account_province_id = account_province_id;
	}

	public String getCnaps_no() {
		return cnaps_no;
	}

	public void setCnaps_no(String cnaps_no) {
		this.cnaps_no = cnaps_no;
	}

	public String getCheck_identity_status() {
		return check_identity_status;
	}
	public void setCheck_identity_status(String check_identity_status) {
		this.check_identity_status = check_identity_status;
	}

	/**
	 * 保存到本地
	 */
	public void save() {
		// Writes values through the getters, so a khh stored as "NULL" is written back as "".
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("shmc", getShmc());
			obj.put("province", getProvince());
			obj.put("province_id", getProvince_id());
			obj.put("citys", getCitys());
			obj.put("adds", getAdds());
			obj.put("sshy", getSshy());
			obj.put("jjbh", getJjbh());
			obj.put("sfzh", getSfzh());
			obj.put("khm", getKhm());
			obj.put("kh", getKh());
			obj.put("account_province", getAccount_province());
			obj.put("account_province_id", getAccount_province_id());
			obj.put("account_city", getAccount_city());
			obj.put("khh", getKhh());
			obj.put("zh", getZh());
			obj.put("cnaps_no", getCnaps_no());
			obj.put("check_identity_status", getCheck_identity_status());
			// Stores the whole record as one string under the account key, replacing any earlier
			// record.
			ABPreferenceUtils.saveParam(KEY_NOTE, obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the stored copy, and the fields of this instance keep their values in memory.
	 */
	public void remove() {
		ABPreferenceUtils.removeKey(KEY_NOTE);
	}

	private void load() {
		try {
			// getString and getInt throw on a missing key, so loading stops at the first absent
			// field. Fields before it are set, and the rest keep their defaults.
			JSONObject obj = new JSONObject(ABPreferenceUtils.getStringParam(KEY_NOTE));
			setShmc(obj.getString("shmc"));
			setProvince(obj.getString("province"));
			setProvince_id(obj.getInt("province_id"));
			setCitys(obj.getString("citys"));
			setAdds(obj.getString("adds"));
			setSshy(obj.getString("sshy"));
			setJjbh(obj.getString("jjbh"));
			setSfzh(obj.getString("sfzh"));
			setKhm(obj.getString("khm"));
			setKh(obj.getString("kh"));
			setAccount_province(obj.getString("account_province"));
			setAccount_province_id(obj.getInt("account_province_id"));
			setAccount_city(obj.getString("account_city"));
			setKhh(obj.getString("khh"));
			setZh(obj.getString("zh"));
			setCnaps_no(obj.getString("cnaps_no"));
			setCheck_identity_status(obj.getString("check_identity_status"));
		} catch (JSONException e) {
			// A parse failure is only printed, leaving the instance partly or wholly at its
			// defaults.
			e.printStackTrace();
		}
	}

}
