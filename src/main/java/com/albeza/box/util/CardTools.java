/*
 * Validates and formats identity-card numbers, bank-card numbers and mobile numbers, and maps bank
 * names to drawable icons. Identity checks go through the single instance from getInstance.
 * checkCard chains three tests and stops at the first failure: a regex shape test, a two-digit
 * prefix lookup in vcity, and a birth-year range test. The bank-card and phone helpers are static
 * and keep no state; getBankCardCheckCode supplies the Luhn digit that isBankCardNo compares
 * against. bankCardNumAddSpace attaches a TextWatcher whose fields carry state across the three
 * callbacks of each edit.
 */
package com.albeza.box.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.albeza.box.app.cjkxfb.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardTools {
	public static CardTools mCardTools ;
	public static CardTools getInstance(){
		if (mCardTools == null) {
			mCardTools = new CardTools();
		}
		return mCardTools;
	}
	
	/**
	 * 验证身份证，不合法时返回true
	 * @param value
	 * @return
	 */
	public boolean checkCard(String value){
	    // Returns true when the number is invalid. The order matters: isCard runs first and
	    // guarantees 15 or 18 digits, with an optional final X. That way the substring in
	    // checkProvince and the parseInt in checkBirthday never see short or non-numeric input.
	    return TextUtils.isEmpty(value) || !isCard(value) || !checkProvince(value) || !checkBirthday(value);
	}

	private boolean isCard(String value){
		// The first digit is 1-9, followed by 14 more digits (15 in total), 17 more digits (18 in
		// total), or 16 digits and X/x as the eighteenth character; anything else, including
		// spaces, fails.
		String checkExpressions = "^[1-9]([0-9]{14}|[0-9]{17}|[0-9]{16}[Xx])$";
		return value==null?false:Pattern.matches(checkExpressions,value);
	}
	
	private boolean checkProvince(String value){
        String province = value.substring(0, 2);
        boolean llegal  =false;
        for(String s:vcity){
            if(s.equals(province))
                llegal = true;
        }
        return llegal;
	}
	
	private boolean checkBirthday(String Birthday){
        int temYear = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH)+1;
        int day = Calendar.getInstance().get(Calendar.DATE);
        int length = Birthday.length();
        //15位身份证
        if(length==15){
            String year = Birthday.substring(6, 8);
            String _month = Birthday.substring(8, 10);
            String _day =  Birthday.substring(10, 12);
            // Fifteen-character numbers hold a two-digit year at offsets 6-7, which is always read
            // as 19xx. The age in whole years against the device clock must be 3 to 100, so an age
            // of 2 or 101 fails.
            int tempY = temYear-Integer.parseInt("19"+year);
            if( tempY>=3 && tempY<=100){
                return true;
            }else {
                return false;
            }
        }
        //18位
        if(length==18){
            String year = Birthday.substring(6, 10);
            String _month = Birthday.substring(10,12);
            String _day = Birthday.substring(12,14);
            // Eighteen-character numbers hold a four-digit year at offsets 6-9, and the accepted
            // age widens to 3 to 150 years.
            int tempY = temYear-Integer.parseInt(year);
            if( tempY>=3 && tempY<=150){
                return true;
            }else {
                return false;
            }
        }
        return false;
	}
	
	private boolean verifyBirthday(String year,String month,String day,String birthday){
		return false;
	}
	
	private boolean checkParity(String value){
		String lastEix = changeFivteen2Eighteen(value);
		if(lastEix.length()==18){
			int intTemp[] = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};
			String No_last[] = {"1","0","X","9","8","7","6","5","4","3","2"};
			int cardTemp = 0;
			for(int i=0;i<17;i++){
				cardTemp += Integer.parseInt(value.substring(i, 1)) * intTemp[i];
			}
			String valnum = No_last[cardTemp%11];
			if(valnum == value.substring(17, 1)) {
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	//将15位身份证转换成18位身份证（含最后一位认证）
	private String changeFivteen2Eighteen(String value){
		
		if(value.length() == 15){
			int intTemp[] = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2};
			String No_last[] = {"1","0","X","9","8","7","6","5","4","3","2"};
			int cardTemp = 0;
			String eighteen = value.substring(0, 6)+"19"+value.substring(6,value.length()-6);
			for(int i=0;i<17;i++){
				cardTemp += Integer.parseInt(eighteen.substring(i, 1)) * intTemp[i];
			}
			value = eighteen+No_last[cardTemp%11];
			return value;
		}
		return value;
	}
	
    private String[] vcity={     
            "11","12","13","14","15","21","22",     
            "23","31","32","33","34","35","36",     
            "37","41","42","43","44","45","46",     
            "50","51","52","53","54","61","62",     
            "63","64","65","71","81","82","91"     
       };
    
    /**
     * 验证银行卡
     * @param cardno
     * @return
     */
    public static boolean isBankCardNo(String cardno){
		boolean result = false ;
		if (!TextUtils.isEmpty(cardno)) {
			// Only 16-character input gets the Luhn test: the first 15 digits yield the expected
			// check digit, which must equal the last character. Example: 1234567890123452 passes,
			// because 123456789012345 gives a Luhn sum of 58 and a check digit of 10-8=2.
			if (cardno.length() ==16) {
				// 有空格、字母等非数字时不是卡号，算不出校验码
				if (!cardno.matches("\\d+")) {
					return false;
				}
				char bit = getBankCardCheckCode(cardno .substring(0, cardno.length() - 1));

				if (cardno.charAt(cardno.length() - 1) == bit) {
					result = true ;
				}else {
					result = false ;
				}
			}else if (cardno.length() > 13) {
				result =  true;
			}else {
				result = false;
			}
		}else {
			result = false ;
		}
		return result ;
    }
    
    /**
     * Computes the Luhn check digit for a number that does not yet include it. Throws
     * IllegalArgumentException when the input is null, blank or non-numeric, so isBankCardNo
     * calls it only with digits.
     */
    public static char getBankCardCheckCode(String nonCheckCodeCardId){  
        if(nonCheckCodeCardId == null || nonCheckCodeCardId.trim().length() == 0   
                || !nonCheckCodeCardId.matches("\\d+")) {  
            throw new IllegalArgumentException("Bank card code must be number!");  
        }  
        char[] chs = nonCheckCodeCardId.trim().toCharArray();  
        int luhmSum = 0;  
        // Walks from the rightmost digit leftward, with j counting positions from the right. The
        // digit next to the missing check digit (j=0) and every second digit after it are doubled.
        for(int i = chs.length - 1, j = 0; i >= 0; i--, j++) {  
            int k = chs[i] - '0';  
            if(j % 2 == 0) {  
                k *= 2;  
                // Doubled values of 10-18 are reduced to their digit sum, e.g. 7*2=14 becomes
                // 1+4=5.
                k = k / 10 + k % 10;  
            }  
            luhmSum += k;  
        }  
        // The check digit brings the total up to a multiple of 10. For 7992739871 the sum is 67,
        // so the result is '3'; a sum that already ends in 0 gives '0'.
        return (luhmSum % 10 == 0) ? '0' : (char)((10 - luhmSum % 10) + '0');  
    }  
    
    /**
     * 0000 0000 0000 0000
     * @param mEditText
     */
    public static void bankCardNumAddSpace(final EditText mEditText){
		// Each edit fires the before, on and after callbacks in that order. beforeTextChanged
		// resets the shared buffer and space count, onTextChanged fills the buffer and decides
		// whether to reformat, and afterTextChanged rewrites the field.
		mEditText.addTextChangedListener(new TextWatcher() {
			/**
			 * 记录变化前的字符串长度
			 */
			int beforeTextLength = 0;
			/**
			 * 记录变化后的字符串长度
			 */
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;// 记录光标的位置

			private char[] tempChar;

			/**
			 * 保存字符串的缓冲区
			 */
			private StringBuffer buffer = new StringBuffer();
			/**
			 * 原有的空格数
			 */
			int konggeNumberB = 0;

			/**
			 * 获取变化之前的字符串
			 */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}
			}

			/**
			 * 判断发生变化后的字符串
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();// 获取到变变化后的长度
				buffer.append(s.toString());
				// isChanged toggles. The setText call in afterTextChanged re-enters this watcher
				// while isChanged is still true, so here it flips to false and the nested
				// afterTextChanged does nothing, which stops endless reformatting. Text of 3
				// characters or fewer, or an edit that keeps the length, is left as typed.
				if (onTextLength != beforeTextLength && onTextLength > 3
						&& !isChanged) {
					isChanged = true;
				} else {
					isChanged = false;
				}
			}

			/**
			 * 处理修改后的数据
			 */
			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = mEditText.getSelectionEnd();// 获取光标的位置
					int index = 0;

					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}
					index = 0;
					int konggeNumberC = 0;
					// 加空格
					while (index < buffer.length()) {
						// After all spaces are stripped, inserting at 4, 9, 14 and so on puts one
						// space after every four characters, because each insertion shifts later
						// text by one; e.g. 123456789 becomes 1234 5678 9. At most six spaces are
						// added, so characters past the seventh group run on without spaces.
						if (index == 4 || index == 9 || index == 14
								|| index == 19 || index == 24 || index == 29) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// The cursor moves right only by the number of spaces gained. When spaces were
					// lost it keeps its position and is clamped to the new text length below.
					if (konggeNumberC > konggeNumberB) {
						// 如果原有空格差大于0 说明添加了空格
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}

					mEditText.setText(str);
					Editable etable = mEditText.getText();
					Selection.setSelection(etable, location);
					isChanged = false;
				}
			}
		});
    }
    
    /**
	 * 将银行卡账号4位一分隔
	 * @param str
	 * @return
	 */
	public static String split4CardNum(String str){
		// Every full group of four is followed by a space, so 12345678 becomes "1234 5678 " with a
		// trailing space, while 123456789 becomes "1234 5678 9". Null or empty input returns an
		// empty string.
		String temp = "" ;
		if (!TextUtils.isEmpty(str)) {
			int lenght = str.length();
			int num = lenght / 4 ;
			int yushu = lenght % 4 ;
			for (int i = 0; i < num; i++) {
				temp = temp + str.substring(i*4, (i+1)*4)+" " ;
			}
			if (yushu > 0) {
				temp = temp + str.substring(num*4);
			}
		}
		return temp ;
	}
	
	/**
	 * 保留银行卡账号前6位和后4位，中间用******替换
	 * @param str
	 * @return
	 */
	public static String hideCardNumWithStar(String str){
		String temp = "";
		if (TextUtils.isEmpty(str)) {
			temp = "";
		} else if (str.length() < 14) {
			temp = "未知卡号";
		} else {
			String temp1 = str.substring(0, 6);
			String temp2 = str.substring(str.length() - 4, str.length());
			temp = temp1 + "******" + temp2;
		}
		return temp ;
	}
	
	/**
	 * 是否是手机号码
	 * @param mobile
	 * @return
	 */
	public static boolean mobile(String mobile) {
		boolean b = true ;
		if (TextUtils.isEmpty(mobile)) {
			return false ;
		}else {
			// matches requires the whole string to fit: a leading 1, one or more digits from 3 to
			// 8, then nine digits. The length is therefore at least 11, and a second digit of 2 or
			// 9 fails.
			String regularExpression = "^[1][3-8]+\\d{9}";
			b =  mobile.matches(regularExpression);
			return b ;
		}
	}
	
	/**
	 * 将手机号码 中间4位 ****替换
	 * @param str
	 * @return
	 */
	public static String hidePhoneNumWithStar(String str){
		String temp = "";
		if (TextUtils.isEmpty(str)) {
			temp = "";
		} else if (str.length() < 11) {
			temp = "未知手机号";
		} else {
			String temp1 = str.substring(0, 3);
			String temp2 = str.substring(str.length() - 4, str.length());
			temp = temp1 + "****" + temp2;
		}
		return temp ;
	}
	
	/**
	 * 去掉字符中的空格
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The \s* alternative already matches any run of whitespace, including tabs and line
			// breaks, and its empty matches replace nothing, so all whitespace is removed. Null
			// input gives an empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
	
	/**
	 * 手机号码处理
	 * @param telephone
	 * @return
	 */
	public static String phoneNumDispose(String telephone){
		String tel = "" ;
		if (!TextUtils.isEmpty(telephone)) {
			// Strips a leading +86 and returns any other number unchanged, e.g. +8612345678901
			// becomes 12345678901.
			String temp = telephone.substring(0, 3);
			if ("+86".equals(temp)) {
				tel = telephone.substring(3);
			}else {
				tel = telephone ;
			}
		}else {
			return "";
		}
		return tel ;
	}
	
	public static int getBankIconId(String bankName){
		// Substrings are tested in a fixed order and the first match wins, so 农业发展 is checked
		// before the shorter 农业 that it contains. Null or unmatched names keep this default
		// drawable.
		int bankId = R.drawable.yh_null ;
		if (bankName != null) {
			if (bankName.contains("浙商")) {
				bankId = R.drawable.yh__0000_zsyh ;
			}else if (bankName.contains("盛京")) {
				bankId = R.drawable.yh__0001_sjyh ;
				
			}else if (bankName.contains("宁波银行")) {
				bankId = R.drawable.yh__0002_nbyh;
			}else if (bankName.contains("大连银行")) {
				bankId = R.drawable.yh__0003_dlyh;
			}else if (bankName.contains("上海银行")) {
				bankId = R.drawable.yh__0004_shyh;
			}else if (bankName.contains("农业发展")) {
				bankId = R.drawable.yh__0005_zgnyfzyh;
			}else if (bankName.contains("中国人民")) {
				bankId = R.drawable.yh__0006_zgrmyh;
				
			}else if (bankName.contains("兴业")) {
				bankId = R.drawable.yh__0007_xyyh;
			}else if (bankName.contains("民生")) {
				bankId = R.drawable.yh__0008_zgmsyh;			
			}else if (bankName.contains("北京银行")) {
				bankId = R.drawable.yh__0009_bjyh;
			}else if (bankName.contains("中信")) {
				bankId = R.drawable.yh__0010_zxsyyh;
				
			}else if (bankName.contains("光大")) {
				bankId = R.drawable.yh__0011_zggdyh;
			}else if (bankName.contains("广东发展")) {
				bankId = R.drawable.yh__0012_gdfzyh;
			}else if (bankName.contains("浦东发展") || bankName.contains("浦发")) {
				bankId = R.drawable.yh__0013_shpdfzyh;
			}else if (bankName.contains("华夏")) {
				bankId = R.drawable.yh__0014_hxyh;
				
			}else if (bankName.contains("深圳发展")) {
				bankId = R.drawable.yh__0015_szfzyh;
			}else if (bankName.contains("交通")) {
				bankId = R.drawable.yh__0016_jtyh;
			}else if (bankName.contains("广州市商业银行")) {
				bankId = R.drawable.yh__0017_gzssyyh;
			}else if (bankName.contains("邮政")) {
				bankId = R.drawable.yh__0018_zgyz;
			}else if (bankName.contains("建设")) {
				bankId = R.drawable.yh__0019_zgjsyh;
			}else if (bankName.contains("工商")) {
				bankId = R.drawable.yh__0020_zggsyh;
				
			}else if (bankName.contains("招商")) {
				bankId = R.drawable.yh__0021_zsyh;
			}else if (bankName.contains("中国银行")) {
				bankId = R.drawable.yh__0022_zgyh;
			}else if (bankName.contains("农业")) {
				bankId = R.drawable.yh__0023_zgnyyh;
				
			}else if (bankName.contains("农村")  || bankName.contains("农信")) {
				bankId = R.drawable.yh__0024_gzsncxyhzs;
			}else if (bankName.contains("平安")) {
				bankId = R.drawable.yh__0025_payh;
				
			}else if (bankName.contains("厦门")) {
				bankId = R.drawable.yh__0026_xmyh;
			}else if (bankName.contains("广发")) {
				bankId = R.drawable.yh__0027_gfyh;
				
			}else if (bankName.contains("东莞银行")) {
				bankId = R.drawable.yh__0028_dgyh;
			}else if (bankName.contains("杭州银行")) {
				bankId = R.drawable.yh__0029_hzyh;
				
			}else if (bankName.contains("江苏银行")) {
				bankId = R.drawable.yh__0030_jsyh;
			}else if (bankName.contains("深圳农村商业银行")) {
				bankId = R.drawable.yh__0031_szrsyh;
			}
		}
		return bankId ;
	}
}
