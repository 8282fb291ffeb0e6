/*
 * Plain holder for a bank's name and its CNAPS number, set in the constructor and changed through
 * setters.
 */
package com.albeza.box.bean;

/**
 * 开户行
 */
public class BankInfo {

	private String bank_name;
	private String cnaps_no;

	public BankInfo(String bank_name ,String cnaps_no){
		this.bank_name=bank_name;
		this.cnaps_no=cnaps_no;
	}
	
	public String getBank_name() {
		return bank_name;
	}
	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}
	public String getCnaps_no() {
		return cnaps_no;
	}
	public void setCnaps_no(String cnaps_no) {
		this.cnaps_no = cnaps_no;
	}

}
