/*
 * Carries one transaction or settlement record as eleven string fields behind plain getter and
 * setter pairs. No method checks or converts a value, so a key absent from the JSON leaves its
 * field null, and every caller of a getter must allow for that. Being Serializable, a whole record
 * can be passed on through Java serialization.
 */
package com.albeza.box.bean;

import java.io.Serializable;

/**
 * 一条交易或结算记录。由 Gson 按字段名从 orderMapList 的 JSON 填充，所以字段名（驼峰与下划线
 * 混用）就是 JSON 键名。全部用 String：Gson 也接受数字，显示时不会变成 "100.0"。
 */
public class PayRecord implements Serializable {

	/**
	 * Fixed so that Java serialization does not derive a version number from the class shape.
	 * Adding or removing a field then stays readable between builds instead of failing with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/** 商户名称 */
	private String merchantName;
	/** 商户编号 */
	private String merchantNo;
	/** 终端号 */
	private String terminal_no;
	/** 卡号（可能已屏蔽，至少 4 位） */
	private String accountNo;
	/** 时间 yyyy-MM-dd HH:mm:ss */
	private String create_time;
	/** 状态（显示文本） */
	private String status;
	/** 金额（元） */
	private String amount;
	/** 手续费（元） */
	private String fee;
	/** 参考号 */
	private String acq_reference_no;
	/** 授权码 */
	private String acq_auth_no;
	/** 银行名称（决定图标） */
	private String bank_name;

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminal_no() {
		return terminal_no;
	}

	public void setTerminal_no(String terminal_no) {
		this.terminal_no = terminal_no;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getAcq_reference_no() {
		return acq_reference_no;
	}

	public void setAcq_reference_no(String acq_reference_no) {
		this.acq_reference_no = acq_reference_no;
	}

	public String getAcq_auth_no() {
		return acq_auth_no;
	}

	public void setAcq_auth_no(String acq_auth_no) {
		this.acq_auth_no = acq_auth_no;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}
}
