/*
 * Keeps user, terminal, wallet and fee values in one process-wide instance and mirrors them to
 * storage through ABPreferenceUtils. The first getInstance call builds the object, and
 * loadUserInfo fills each field from the value stored under its key. After that, setters change
 * memory only, and nothing reaches storage until saveUserInfo writes all fields back at once.
 * clear blanks the fields and saves them, and it rereads storage only for the phone. Callers
 * therefore set values and then call saveUserInfo.
 */
package com.albeza.box.util;

import com.fenvitia.android.util.ABPreferenceUtils;

/**
 * 用户信息的管理类
 */
public class UserData {
	// 保存用户、本地缓存Key
	private static final String KEY_PHONE = "user_phone";
	/**
	 * Every key here is read by loadUserInfo and written by saveUserInfo under the same name, so
	 * renaming one leaves the value stored under the old name unread.
	 */
	private static final String KEY_USERPWD = "password";
	/**
	 * saveUserInfo always writes an empty string under this key, so the in-memory decPassword is
	 * not carried across a save and reload.
	 */
	private static final String KEY_USERDECPWD = "decpassword";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_HEAD = "head";
	private static final String KEY_VERSIONNAME = "versionName";
	private static final String KEY_MERCHANTNO = "merchantNo";
	/**
	 * The only key kept as a boolean; loadUserInfo reads it with a default of false, while the
	 * other keys are read and written as strings.
	 */
	private static final String KEY_IMPROVE = "improve";
	private static final String KEY_TERMINAL_STATUS = "terminal_Status";
	private static final String KEY_TERMINAL_NO = "terminal_no";
	private static final String KEY_OPENSTATUS = "openStatus";
	private static final String KEY_WALLETBALANCE = "walletBalance";
	
	/**
	 * The bank and fee keys below follow the same pairing: each is loaded into its field and
	 * written back from it on every save.
	 */
	private static final String KEY_BANKID = "bankId";
	private static final String KEY_FEETYPE = "feeType";
	private static final String KEY_FEERATE = "feeRate";
	private static final String KEY_LADDERFEE = "ladderFee";
	private static final String KEY_FEECAPAMOUNT = "feeCapAmount";
	private static final String KEY_FEEMAXAMOUNT = "feeMaxAmount";
	private static final String KEY_EXTRACTIONRATE = "extractionRate";
	private static final String KEY_FIXEDFEE = "fixedFee";
	private static final String KEY_EXTRACTIONMINFEE = "extractionMinFee";
	private static final String KEY_CJKEXTRACTIONSWITCH = "cjkExtractionSwitch";
	// 用户对象 密码、版本号、电话 头像
	private String password;
	private String decPassword;
	private String versionName;
	private String phone;
	private String head;
	private String userName;
	private String merchantNo;
	//机具状态
	private String terminal_Status;
	private String terminal_no;
	//小钱包开通状态
	private String openStatus;
	//小钱包余额
	private String walletBalance;
	/**
	 * False until it is loaded as true or set; clear resets it to false.
	 */
	private boolean improve;

	private String bankId;
	private String feeType;
	private String feeRate;
	private String ladderFee;
	private String feeCapAmount;
	private String feeMaxAmount;
	private String extractionRate;
	private String fixedFee;
	private String extractionMinFee;
	private String cjkExtractionSwitch;
	/**
	 * volatile makes sure a thread that sees a non-null instance through the unlocked first check
	 * in getInstance also sees the fields that the constructor loaded.
	 */
	private static volatile UserData instance = null;

	/**
	 * Private, so the object is only made by getInstance; it reads storage once, and later changes
	 * to storage are not picked up by this instance.
	 */
	private UserData() {
		loadUserInfo();
	}

	public static UserData getInstance() {
		// The first check skips the lock once the instance exists; the second, inside the lock,
		// stops a thread that waited there from building another instance after one was already
		// made.
		if (instance == null)
			synchronized (UserData.class) {
				if (instance == null) {
					instance = new UserData();
				}
			}
		return instance;
	}

	/**
	 * 载入用户信息
	 */
	private void loadUserInfo() {
		// Each field is read on its own under its own key, so the order of these calls does not
		// matter.
		setPassword(ABPreferenceUtils.getStringParam(KEY_USERPWD));
		setDecPassword(ABPreferenceUtils.getStringParam(KEY_USERDECPWD));
		setVersionName(ABPreferenceUtils.getStringParam(KEY_VERSIONNAME));
		setPhone(ABPreferenceUtils.getStringParam(KEY_PHONE));
		setHead(ABPreferenceUtils.getStringParam(KEY_HEAD));
		setUserName(ABPreferenceUtils.getStringParam(KEY_USERNAME));
		setMerchantNo(ABPreferenceUtils.getStringParam(KEY_MERCHANTNO));
		setImprove(ABPreferenceUtils.getBooleanParam(KEY_IMPROVE, false));
		setTerminal_Status(ABPreferenceUtils.getStringParam(KEY_TERMINAL_STATUS));
		setTerminal_no(ABPreferenceUtils.getStringParam(KEY_TERMINAL_NO));
		setOpenStatus(ABPreferenceUtils.getStringParam(KEY_OPENSTATUS));
		setWalletBalance(ABPreferenceUtils.getStringParam(KEY_WALLETBALANCE));
		
		setBankId(ABPreferenceUtils.getStringParam(KEY_BANKID));
		setFeeType(ABPreferenceUtils.getStringParam(KEY_FEETYPE));
		setFeeRate(ABPreferenceUtils.getStringParam(KEY_FEERATE));
		setLadderFee(ABPreferenceUtils.getStringParam(KEY_LADDERFEE));
		setFeeCapAmount(ABPreferenceUtils.getStringParam(KEY_FEECAPAMOUNT));
		setFeeMaxAmount(ABPreferenceUtils.getStringParam(KEY_FEEMAXAMOUNT));
		setExtractionRate(ABPreferenceUtils.getStringParam(KEY_EXTRACTIONRATE));
		setFixedFee(ABPreferenceUtils.getStringParam(KEY_FIXEDFEE));
		setExtractionMinFee(ABPreferenceUtils.getStringParam(KEY_EXTRACTIONMINFEE));
		setCjkExtractionSwitch(ABPreferenceUtils.getStringParam(KEY_CJKEXTRACTIONSWITCH));
	}

	/**
	 * 保存用户信息
	 */
	public void saveUserInfo() {
		// Writes every field, not just the changed ones, so after several setters a single call
		// here persists them all, using the getter values at call time.
		ABPreferenceUtils.saveParam(KEY_USERPWD, getPassword());
		// 明文密码只留在内存里，本地只存空值
		ABPreferenceUtils.saveParam(KEY_USERDECPWD, "");
		ABPreferenceUtils.saveParam(KEY_VERSIONNAME, getVersionName());
		ABPreferenceUtils.saveParam(KEY_PHONE, getPhone());
		ABPreferenceUtils.saveParam(KEY_HEAD, getHead());
		ABPreferenceUtils.saveParam(KEY_USERNAME, getUserName());
		ABPreferenceUtils.saveParam(KEY_MERCHANTNO, getMerchantNo());
		ABPreferenceUtils.saveParam(KEY_IMPROVE, getImprove());
		ABPreferenceUtils.saveParam(KEY_TERMINAL_STATUS, getTerminal_Status());
		ABPreferenceUtils.saveParam(KEY_TERMINAL_NO, getTerminal_no());
		ABPreferenceUtils.saveParam(KEY_OPENSTATUS, getOpenStatus());
		ABPreferenceUtils.saveParam(KEY_WALLETBALANCE, getWalletBalance());
		
		ABPreferenceUtils.saveParam(KEY_BANKID, getBankId());
		ABPreferenceUtils.saveParam(KEY_FEETYPE, getFeeType());
		ABPreferenceUtils.saveParam(KEY_FEERATE, getFeeRate());
		ABPreferenceUtils.saveParam(KEY_LADDERFEE, getLadderFee());
		ABPreferenceUtils.saveParam(KEY_FEECAPAMOUNT, getFeeCapAmount());
		ABPreferenceUtils.saveParam(KEY_FEEMAXAMOUNT, getFeeMaxAmount());
		ABPreferenceUtils.saveParam(KEY_EXTRACTIONRATE, getExtractionRate());
		ABPreferenceUtils.saveParam(KEY_FIXEDFEE, getFixedFee());
		ABPreferenceUtils.saveParam(KEY_EXTRACTIONMINFEE, getExtractionMinFee());
		ABPreferenceUtils.saveParam(KEY_CJKEXTRACTIONSWITCH, getCjkExtractionSwitch());
	}

	/**
	 * 清空用户信息
	 */
	public void clear() {

		// Fields are blanked to empty strings rather than null, so the getters return "" after a
		// clear until new values are set.
		setPassword("");
		setDecPassword("");
		setVersionName("");
		// The phone is reloaded from storage instead of blanked, and the save below writes it
		// back, so it survives a clear; if memory held a newer unsaved phone, the stored one wins
		// and the newer one is lost.
		setPhone(ABPreferenceUtils.getStringParam(KEY_PHONE));
		setHead("");
		setUserName("");
		setMerchantNo("");
		setImprove(false);
		setTerminal_Status("");
		setTerminal_no("");
		setOpenStatus("");
		setWalletBalance("");
		setBankId("");
		setFeeType("");
		setFeeRate("");
		setLadderFee("");
		setFeeCapAmount("");
		setFeeMaxAmount("");
		setExtractionRate("");
		setFixedFee("");
		setExtractionMinFee("");
		setCjkExtractionSwitch("");
		// Without this save, storage would keep the old values and the next process would load
		// them again through loadUserInfo.
		saveUserInfo();
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Setters change only the in-memory value; storage is updated only when saveUserInfo runs.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public boolean getImprove() {
		return improve;
	}

	public void setImprove(boolean improve) {
		this.improve = improve;
	}

	public String getTerminal_Status() {
		return terminal_Status;
	}

	public void setTerminal_Status(String terminal_Status) {
		this.terminal_Status = terminal_Status;
	}

	public String getTerminal_no() {
		return terminal_no;
	}

	public void setTerminal_no(String terminal_no) {
		this.terminal_no = terminal_no;
	}

	public String getDecPassword() {
		return decPassword;
	}

	/**
	 * Because saveUserInfo blanks the stored copy, a value set here lasts only as long as this
	 * instance.
	 */
	public void setDecPassword(String decPassword) {
		this.decPassword = decPassword;
	}

	public String getOpenStatus() {
		return openStatus;
	}

	public void setOpenStatus(String openStatus) {
		this.openStatus = openStatus;
	}

	public String getWalletBalance() {
		return walletBalance;
	}

	public void setWalletBalance(String walletBalance) {
		this.walletBalance = walletBalance;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getFeeType() {
		return feeType;
	}

	public void setFeeType(String feeType) {
		this.feeType = feeType;
	}

	public String getFeeRate() {
		return feeRate;
	}

	public void setFeeRate(String feeRate) {
		this.feeRate = feeRate;
	}

	public String getLadderFee() {
		return ladderFee;
	}

	public void setLadderFee(String ladderFee) {
		this.ladderFee = ladderFee;
	}

	public String getFeeCapAmount() {
		return feeCapAmount;
	}

	public void setFeeCapAmount(String feeCapAmount) {
		this.feeCapAmount = feeCapAmount;
	}

	public String getFeeMaxAmount() {
		return feeMaxAmount;
	}

	public void setFeeMaxAmount(String feeMaxAmount) {
		this.feeMaxAmount = feeMaxAmount;
	}

	public String getExtractionRate() {
		return extractionRate;
	}

	public void setExtractionRate(String extractionRate) {
		this.extractionRate = extractionRate;
	}

	public String getFixedFee() {
		return fixedFee;
	}

	public void setFixedFee(String fixedFee) {
		this.fixedFee = fixedFee;
	}

	public String getExtractionMinFee() {
		return extractionMinFee;
	}

	public void setExtractionMinFee(String extractionMinFee) {
		this.extractionMinFee = extractionMinFee;
	}

	public String getCjkExtractionSwitch() {
		return cjkExtractionSwitch;
	}

	public void setCjkExtractionSwitch(String cjkExtractionSwitch) {
		this.cjkExtractionSwitch = cjkExtractionSwitch;
	}
}
