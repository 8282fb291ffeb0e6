/*
 * Static helpers for the card-reader code. They convert between hex text, byte arrays and digit
 * strings, pad or mask card numbers, and produce random bytes or short random strings. The methods
 * stand alone, except that random4Str reuses bcd2Str and Str2Byte checks its input with
 * numberFomat before turning an amount into ASCII digit bytes.
 */
package com.albeza.box.alipay;

import android.text.TextUtils;

import java.util.Random;
import java.util.regex.Pattern;

public class StringChange {
	
	public static byte[] hexStringToBytes(String hexString)
	{
		// Null or empty gives null; otherwise two characters make one byte, so "1a" becomes 0x1A
		// and the odd final C in "ABC" is ignored.
		if(hexString==null||hexString.equals("")){return null;}
			hexString=hexString.toUpperCase();
			int length=hexString.length()/2;
			char hexChars[]=hexString.toCharArray();
			byte[] d=new byte[length];
			for(int i=0;i<length;i++)
			{
				int pos=i*2;
				d[i]=(byte)(charToByte(hexChars[pos])<<4 | charToByte(hexChars[pos+1]));
			}  return d;
	 }
	
	private static byte charToByte(char c)
	{
		// Gives 0 to 15 for 0-9 and A-F, since the caller upper-cased the text first; any other
		// character gives -1.
		return (byte)"0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * 字节转换字符串
	 * @param bArray 字节数组，可多个
	 * @return 字符串值
	 */
	public static final String bytesToHexString(byte[] bArray) {  
		
		  StringBuffer sb = new StringBuffer(bArray.length);  
		  String sTemp;
		  for (int i = 0; i < bArray.length; i++) {  
			   // Masking with 0xFF gives 0 to 255, so negative bytes print as two digits: {0x0A,
			   // (byte)0xFF} becomes "0AFF".
			   sTemp = Integer.toHexString(0xFF & bArray[i]);
			   if (sTemp.length() < 2)  
			    sb.append(0);  
		    sb.append(sTemp.toUpperCase());  
		  }  
		  return sb.toString();  
		}
	
	/**
	 * 不足16位的字符串，后面补F至16位
	 */
	public static String addStringTo16(String str){
		
		String resultTemp = str;
		if(TextUtils.isEmpty(str)){
			//表示传进来的是空值，返回的也是空值
			resultTemp = "";
		}else{
			// The bound uses str, which never changes, so "123" gets thirteen F appended to reach
			// sixteen characters; longer input is returned as is.
			if(str.length()<16){
				for (int i = 0; i < (16-str.length()); i++) {
					resultTemp += "F";
				}
			}else{
				resultTemp = str;
			}
		}
		
		return resultTemp;
	}
	
	/*
	 * 字符数组转成byte数组
	 */
	public static byte[] Str2Byte(String st){
		//先将字符串改为数字字符串
		String str=st;
		
		if(TextUtils.isEmpty(str)){
			//表示传进来的是空值，返回的也是空值
			return null;
		}
		if(!numberFomat(str)){
			return null;
		}
		//假设：0.10	0.01	0.10/0.00	001	0.12	0.04	0.50	测试123
		if(str.contains(".")){
			String s = "\\.";
			// The -1 limit keeps a trailing empty part, so "12." gives {"12", ""}. Input with more
			// than one dot loses the digits after the second dot.
			String[] re = str.split(s, -1);
			// Cents always end up as two digits: "0.1" becomes "010", "12." becomes "1200" and
			// "1.25" becomes "125".
			if(re[1].length()==1){
				//表示是0.1
				str = re[0]+re[1]+"0";
			}else if(re[1].length()==0){
				//表示是12.
				str = re[0]+"00";
			}else{
				str = re[0]+re[1];
			}
			System.out.println("str"+str);
		}else{
			//表示没有小数点,就加上00
			str = str+"00";
		}
		
		try {
			// A digit string too long for an int, or one with a minus inside such as "5-100",
			// makes parseInt fail and the method return null.
			Integer.parseInt(str);
		} catch (Exception e) {
			return null;
		}
		//得到了最终需要转换的字符串
		int strsLength = str.length();
		// Each digit becomes its ASCII code, so "010" gives 0x30 0x31 0x30; "-5" becomes "-500",
		// and its leading minus also becomes 0x30.
		byte[] bys = new byte[strsLength];
		for (int i = 0; i < strsLength; i++) {
			String s = str.substring(i, i+1);
			if(s.equals("0")){
				bys[i] = (byte) 0x30;
			}else if(s.equals("1")){
				bys[i] = (byte) 0x31;
			}else if(s.equals("2")){
				bys[i] = (byte) 0x32;
			}else if(s.equals("3")){
				bys[i] = (byte) 0x33;
			}else if(s.equals("4")){
				bys[i] = (byte) 0x34;
			}else if(s.equals("5")){
				bys[i] = (byte) 0x35;
			}else if(s.equals("6")){
				bys[i] = (byte) 0x36;
			}else if(s.equals("7")){
				bys[i] = (byte) 0x37;
			}else if(s.equals("8")){
				bys[i] = (byte) 0x38;
			}else if(s.equals("9")){
				bys[i] = (byte) 0x39;
			}else{//其他字符直接赋值为0
				bys[i] = (byte) 0x30;
			}
	
		}
		return bys;
	}
	
	/**
	 * 每两位数字组合成一个字符：第一位乘以16，再加上第二位
	 */
	public static String stringCut(String str){
		
		String result = "";
		if(TextUtils.isEmpty(str)){
			//表示传进来的是空值，返回的也是空值
			return null;
		}else{
			
			char tempResult;
			int temp = 0;
			// Digits pair up as first times 16 plus second, so "41" yields (char)65, 'A'; a
			// trailing unpaired digit is dropped, and a non-digit makes parseInt throw.
			for (int i = 0; i < str.length(); i++) {
				
				int temp1;
				if(i%2==0){
					//偶数位乘以16
					temp1 = Integer.parseInt(str.substring(i, i+1))*16;
					temp = temp + temp1;
				}else{
					temp1 = Integer.parseInt(str.substring(i, i+1))*1;
					tempResult = (char) (temp + temp1);
					result += tempResult;
					temp = 0;
				}
				
			}
		}
		
		return result;
	}

	public  static byte[] randomByte(int bytenum){//生成随机长度的byte串
		 
		 byte[] random = new byte[bytenum];//new byte[数组长度，即生成随机串的长度]
		 Random rdm = new Random(System.currentTimeMillis());
		 long ran = Math.abs(rdm.nextLong());
		 for (int i=0;i<random.length;i++){
			 // Each long gives 8 bytes; for bytenum over 8 a new long is drawn every 8 bytes (the
			 // shift wraps modulo 64 back to its low byte).
			 if (i > 0 && i % 8 == 0) {
				 ran = rdm.nextLong();
			 }
			 random[i] = (byte)(ran >> (i * 8));
		 }
		 return random;
	 }
	
	/**
	   * 生成4位数随机数
	   */
	  public static String get4Random(){
	   Random random=new Random();
	   String temp="";
	   for(int i=0;i<4;i++){
	    // nextInt(9) returns 0 to 8, so each of the four characters is a digit in that range.
	    temp+=random.nextInt(9);
	   }
	   return temp;
	  }
	
	public static String random4Str() {
		byte[] random = new byte[2];
		Random bb = new Random(System.currentTimeMillis());
		long apd = Math.abs(bb.nextLong());
		// The two bytes become four hex characters through bcd2Str.
		for (int it = 0; it < random.length; it++) {
			random[it] = (byte) (apd >> (it * 8));
		}
		return bcd2Str(random);
	}
	
	/**
	 * 判断字符串是否是数字
	 * @param str 字符串参数 可以带小数点和负号
	 * @return 如果该字符串是数字返回true, 否则返回false
	 */
	public static boolean numberFomat(String str)
	{
		boolean bFlag = false;
		try {
			// Accepts one or more minus signs, digits and dots in any order, so "1-2.." passes;
			// null is tested as the empty string and fails.
			String regExp = "^[\\-\\d\\.]+$";
			if (!Pattern.matches(regExp, str == null ? "" : str)) {
				throw new NumberFormatException();
			}
			bFlag = true;
		} catch (Exception e) {
		}
		return bFlag;
	}
	  
	  
	public static String bcd2Str(byte[] bytes){
		StringBuffer temp = new StringBuffer(bytes.length * 2);
		char[] temp1=new char[]{'A','B', 'C', 'D', 'E', 'F'};
		for ( int i = 0; i < bytes.length; i++) {
			// A nibble over 9 is written as A to F from temp1 and any other as a decimal digit, so
			// 0x3C gives "3C".
			if(((bytes[i] & 0xf0) >> 4)<=9){
		      	temp.append((byte) ((bytes[i] & 0xf0) >> 4)); // 高4位
			}else{
				temp.append(temp1[((bytes[i] & 0xf0) >> 4)-10]); // 高4位
			}
		
		  	if(( bytes[i] & 0x0f)<=9){
		   		temp.append((byte) (bytes[i] & 0x0f)); // 低4位
		  	}else{
				temp.append(temp1[( bytes[i] & 0x0f)-10]); // 低4位
			}	
		}
		return temp.toString();
	}
	
	/**
	 * 星号(*)来替换的数字中间位
	 * @param str 星号(*)来替换的数字中间位
	 */
	public static String  hideCardNumWithStar(String str){
		
		String s;
		String temp1;
		String temp2;
		
		// Keeps the first six and last four characters around six stars; input shorter than six
		// characters makes substring throw, and with fewer than ten the kept parts overlap.
		if(TextUtils.isEmpty(str)){
			//表示传进来的是空值，返回的也是空值
			return null;
		}else{
			//截取前6位开始
			temp1 = str.substring(0, 6);
			//截取后4位
			temp2 = str.substring(str.length()-4, str.length());
			s = temp1+"******"+temp2;
		}
		
		return s;
	}

}
