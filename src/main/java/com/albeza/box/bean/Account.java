/*
 * Holds a merchant's review data as plain strings plus a list of attachment URLs. Each field has
 * one getter and one setter, with no checks, no conversion and no defaults, so any field a parser
 * did not fill stays null. Amounts and the fee rate stay strings, and callers parse them if they
 * need numbers. Which items failed review is worked out by callers from failed_item text, not by
 * this class.
 */
package com.albeza.box.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商户账户（资料审核）信息，由 ParseUtil.getAccount 从 JSON 填充，字段名即 JSON 键名。
 * 通过 Bundle 在 Acc* 界面间传递，所以可序列化。
 */
public class Account implements Serializable {

	/**
	 * Fixed at 1, so Java serialization accepts instances written before as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** 商户名称 */
	private String merchant_name;
	/** 商户编号 */
	private String merchant_no;
	/** 省 */
	private String province;
	/** 市 */
	private String city;
	/** 详细地址 */
	private String address;
	/** 终端号 */
	private String terminal_no;
	/** 联系人 */
	private String mobile_username;
	/** 结算户名 */
	private String account_name;
	/** 身份证号 */
	private String id_card_no;
	/** 结算账号 */
	private String account_no;
	/** 开户行所在省 */
	private String account_province;
	/** 开户行所在市 */
	private String account_city;
	/** 开户行 */
	private String bank_name;
	/** 单笔限额 */
	private String ed_max_amount;
	/** 费率（显示文本） */
	private String fee_rate;
	/** 审核未通过的项目（字段名和附件名，调用方用 contains 判断） */
	private String failed_item;
	/** 审核意见 */
	private String examination_opinions;
	/** 5 个附件 URL：0 身份证正面 sfzzm，1 反面 sfzfm，2 手持 scsfz，3 银行卡 yhkzm，4 手势 gesture；无则为 null */
	private List<String> attas;

	public String getMerchant_name() {
		return merchant_name;
	}

	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
	}

	public String getMerchant_no() {
		return merchant_no;
	}

	public void setMerchant_no(String merchant_no) {
		this.merchant_no = merchant_no;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTerminal_no() {
		return terminal_no;
	}

	public void setTerminal_no(String terminal_no) {
		this.terminal_no = terminal_no;
	}

	public String getMobile_username() {
		return mobile_username;
	}

	public void setMobile_username(String mobile_username) {
		this.mobile_username = mobile_username;
	}

	public String getAccount_name() {
		return account_name;
	}

	public void setAccount_name(String account_name) {
		this.account_name = account_name;
	}

	public String getId_card_no() {
		return id_card_no;
	}

	public void setId_card_no(String id_card_no) {
		this.id_card_no = id_card_no;
	}

	public String getAccount_no() {
		return account_no;
	}

	public void setAccount_no(String account_no) {
		this.account_no = account_no;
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

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	/**
	 * Raw string from the JSON, with no numeric parsing here.
	 */
	public String getEd_max_amount() {
		return ed_max_amount;
	}

	public void setEd_max_amount(String ed_max_amount) {
		this.ed_max_amount = ed_max_amount;
	}

	public String getFee_rate() {
		return fee_rate;
	}

	public void setFee_rate(String fee_rate) {
		this.fee_rate = fee_rate;
	}

	/**
	 * Null when the reply had no such field, so a contains check on it needs a null guard.
	 */
	public String getFailed_item() {
		return failed_item;
	}

	public void setFailed_item(String failed_item) {
		this.failed_item = failed_item;
	}

	public String getExamination_opinions() {
		return examination_opinions;
	}

	public void setExamination_opinions(String examination_opinions) {
		this.examination_opinions = examination_opinions;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this object.
	 */
	public List<String> getAttas() {
		return attas;
	}

	/**
	 * Keeps the reference passed in, and null is allowed.
	 */
	public void setAttas(List<String> attas) {
		this.attas = attas;
	}
}
