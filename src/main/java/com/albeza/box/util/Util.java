/*
 * Static string helpers: they mask text, take a number of a given length out of a message, and
 * read values between tags, either one tag at a time or as key/value maps built from regex
 * matches.
 */
package com.albeza.box.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	
	public static  String getHideText(String Text){
		// Keeps the first 3 and the last 4 characters, e.g. "abcdefghijk" gives "abc****hijk";
		// text shorter than 4 characters throws.
		String str=Text.substring(0, 3)+"****"+Text.substring(Text.length()-4, Text.length());
		return str;
		
	}
	
    public static String getDynamicPassword(String sms, int length) {
        Pattern continuousNumberPattern = Pattern.compile("[0-9\\.]+");
        Matcher m = continuousNumberPattern.matcher(sms);
        String dynamicPassword = "";
        while (m.find()) {
            // The last run of digits and dots with exactly this length wins, e.g. length 4 on "12
            // 3456 7890" gives "7890"; with no match the result is "".
            if (m.group().length() == length) {
                dynamicPassword = m.group();
            }

        }
        return dynamicPassword;
    }
   

    public static String getNodeText(String sendMess, String node) {

        if (sendMess == null || node == null) {
            return null;
        } else {
            return getMiddleText(sendMess, "<" + node + ">", "</" + node + ">");
        }
    }
	
    public static String getMiddleText(String src, String left, String right) {
        if (src.indexOf(left) != -1 && src.indexOf(right) != -1
                && src.indexOf(right, src.indexOf(left) + left.length()) >= src.indexOf(left)) {

            // Takes the text between the first left and the first right that follows it, or null
            // if either is missing.
            return src.substring(src.indexOf(left) + left.length(), src.indexOf(right, src.indexOf(left) + left.length()));
        } else {
            return null;
        }
    }
      
    
	public static Map<String, String> getAllMap(String str,String regEx) {
        if (str == null || regEx == null) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        Pattern pattern1 = Pattern.compile(regEx);
        Matcher matcher1 = pattern1.matcher(str);
        while (matcher1.find()) {
        	// regEx needs a capturing group; a later match with the same key replaces the earlier
        	// value.
        	String group = matcher1.group(1);
        	String key = getNodeText(group, "key");
        	String value = getNodeText(group, "value");
        	map.put(key,value);
        }
        return map;
    }
}
