/*
 * Splits a byte message into tag-length-value items. A tag is either one of the single bytes given
 * at construction or one of several multi-byte markers given as hex strings. Each constructor sets
 * only one of the two, and both parse methods use the single-byte tags when they are set and the
 * markers otherwise. Scanning steps one byte at a time past unknown bytes; after a match it reads
 * one unsigned length byte and jumps past the value. parseTlv copies each value, while parseTags
 * keeps only the tag and the declared length.
 */
package com.cylalix.yifubao.api.utils;

import android.annotation.TargetApi;
import android.os.Build;

import com.cylalix.bluetoothsdk.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TlvParser{
	/**
	 * Single-byte tags; when non-null, the pattern markers are not consulted by either parse
	 * method.
	 */
	private byte[] tags;
	/**
	 * Multi-byte start markers decoded from hex; null when the given list was null or empty, and
	 * then parsing with no tags returns an empty array.
	 */
	private byte[][] patterns;
	
	public TlvParser(byte[] tags){
		this.tags = tags;
	}
	
	public TlvParser(String[] strPatterns){
		loadPatterns(strPatterns);
	}
	
	/*
	 * 搜索起始标记
	 * */
	private void loadPatterns(String[] patterns){
		// Each string is decoded by hexToBytes, and the resulting bytes are printed to standard
		// output.
		if(patterns != null && patterns.length > 0){
			this.patterns = new byte[patterns.length][];
			for(int i = 0;i < patterns.length;i ++){
				this.patterns[i] = hexToBytes(patterns[i]);
			    System.out.println(Arrays.toString(this.patterns[i]));
			}
		}
	}
	
	/**
	 * Decodes two hex digits per byte, e.g. "5A9F" gives {0x5A, 0x9F}, stored as {90, -97} because
	 * the cast to byte wraps values above 0x7F. Returns null for null, empty or odd-length input;
	 * a non-hex pair makes Integer.parseInt throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex){
		 if(hex == null || hex.length() == 0 || hex.length() % 2 != 0)
			 return null;

		 byte[] bytes = new byte[hex.length() / 2];
         StringBuffer buffer = new StringBuffer(hex);
         int i = 0;
         String hexStr = null;
         for (i = 0; i < buffer.length() - 1; i += 2) {
                 hexStr = hex.substring(i, i + 2);
                 bytes[i / 2] = (byte) (Integer.parseInt(hexStr, 16));
         }
         return bytes;
	}
	
	/**
	 * @ 根据签约标签解析TLV结构的报文
	 *   不同的TLV必须是连续的，否则可能导致解析结果不正确
	 * **/
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public TlvItem[] parseTlv(byte[] tlvTxt) {
		List<TlvItem> list = new ArrayList<TlvItem>();
		if(tags != null){
			int i = 0;
			// Example with tags {0x5A}: input 5A 02 11 22 9F yields one item keyed "90" (the tag
			// byte as a signed decimal string) with length 2 and data {0x11, 0x22}; 9F matches no
			// tag and is skipped.
			while (i < tlvTxt.length){
				byte next = tlvTxt[i];
				boolean findFlag = false;
				for(int j = 0;j < tags.length;j ++){
					if(next == tags[j]){
						// A tag in the last byte has no length byte, so scanning ends there
						// without adding an item.
						if(i + 1 >= tlvTxt.length){
							i = tlvTxt.length;
							break;
						}
						int len = tlvTxt[++i] & 0xff;
						i++;
						// A declared length longer than the bytes that remain ends the scan,
						// keeping only the items found before it.
						if(len > tlvTxt.length - i){
							i = tlvTxt.length;
							break;
						}
						byte[] data = new byte[len];
						System.arraycopy(tlvTxt, i, data, 0, len);
						list.add(new TlvItem(String.valueOf(next), len, data));
						i += len;
						findFlag = true;
					}
				}
				
				if(!findFlag)
					i += 1;
			}
		}else if(patterns != null){
			int i = 0;
			while (i < tlvTxt.length){
				boolean isFirst = true;
				for(int j = 0;j < patterns.length;j ++){
					byte[] pattern = patterns[j];
					// Compares the bytes at i with each marker in list order; the first marker
					// that matches is used, and the break stops the other markers from being tried
					// at the new position.
					byte[] temp = Arrays.copyOfRange(tlvTxt, i, i + pattern.length);
					if(!Arrays.equals(pattern, temp))
						continue;
					i += pattern.length;
					if(i >= tlvTxt.length){
						i = tlvTxt.length;
						break;
					}
					
					int len = tlvTxt[i++] & 0xff;
					if(len > tlvTxt.length - i){
						i = tlvTxt.length;
						break;
					}
					byte[] data = new byte[len];
	                System.arraycopy(tlvTxt, i, data, 0, len);
	                // The item key is built from the marker bytes by Utils.bytesToHexString,
	                // unlike the signed decimal key used for single-byte tags.
	                TlvItem item = new TlvItem(Utils.bytesToHexString(pattern, pattern.length), len, data);
					list.add(item);
					i += len;
					System.out.println(item);
					isFirst = false;
					break;
				}
				
				if(isFirst)
					i += 1;
			}
		}
		return list.toArray(new TlvItem[0]);
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public TlvItem[] parseTags(byte[] tlvTxt) {
        List<TlvItem> list = new ArrayList<TlvItem>();
        if (tags != null) {
            int i = 0;
            while (i < tlvTxt.length) {
                byte next = tlvTxt[i];
                boolean findFlag = false;
                for (int j = 0; j < tags.length; j++) {
                    if (next == tags[j]) {
                    	if (i + 1 >= tlvTxt.length) {
                    		i = tlvTxt.length;
                    		break;
                    	}
                    	i++;
                    	// Length is one unsigned byte, 0..255; the index then moves past the
                    	// length byte and the value, so value bytes are not read as tags.
                    	int len = tlvTxt[i] & 0xff;
                        // No value is copied: the item carries null data, and the declared length
                        // is recorded as read, without being compared to the bytes that remain.
                        list.add(new TlvItem(String.valueOf(next), len,null));
                        i += 1 + len;
                        findFlag = true;
                    }
                }

                // skip bytes that are not a known tag
                if (!findFlag)
                    i += 1;
            }
        } else if (patterns != null) {
            int i = 0;
            while (i < tlvTxt.length) {
                boolean isFirst = true;
                for (int j = 0; j < patterns.length; j++) {
                    byte[] pattern = patterns[j];
                    byte[] temp = Arrays.copyOfRange(tlvTxt, i, i
                            + pattern.length);
                    if (!Arrays.equals(pattern, temp))
                        continue;
                    i += pattern.length;
                    if (i >= tlvTxt.length) {
                        i = tlvTxt.length;
                        break;
                    }

                    // The index moves past the length byte and the value, so value bytes are not
                    // matched as patterns.
                    int len = tlvTxt[i++] & 0xff;
                    // Matches markers the same way as parseTlv, but keeps only the key and the
                    // declared length.
                    TlvItem item = new TlvItem(
                            Utils.bytesToHexString(pattern, pattern.length),
                            len, null);
                    list.add(item);
                    i += len;
                    System.out.println(item);
                    isFirst = false;
                    break;
                }

                if (isFirst)
                    i += 1;
            }
        }
        return list.toArray(new TlvItem[0]);
    }
}
