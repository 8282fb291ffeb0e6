/*
 * Turns server responses and bundled asset files into app beans. JSON envelopes go through
 * getParseResult, XML goes into a Datagram wrapped in the same ParseResult, merchant data goes
 * through getAccount, and payment records go through Gson. The province list is read from an asset
 * via getStringByInpuStream. The JSON parsers catch parse failures and return what they built so
 * far, or an empty result, instead of throwing.
 */
package com.albeza.box.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.bean.PayRecord;
import com.albeza.box.bean.ProvinceModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xml.parse.Datagram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtil {
	
	/**
	 * 功能描述：获取操作结果
	 * @param jsonString
	 * @return
	 */
	public static ParseResult getParseResult(String jsonString){
		ParseResult parseResult = new ParseResult();
		try {
			JSONObject json = new JSONObject(jsonString);
			// Expects a top-level header object with succeed, errMsg and error. The two strings
			// are stored before succeed, so if either is missing the JSONException leaves succeed
			// unset.
			JSONObject jsonObject = json.getJSONObject("header");
			boolean succeed = jsonObject.getBoolean("succeed");
			parseResult.setErrMsg(jsonObject.getString("errMsg"));
			parseResult.setError(jsonObject.getString("error"));
			parseResult.setSucceed(succeed);
			if (succeed) {
				// body is read only on success and stored as text for the caller to parse again.
				parseResult.setBody(json.getString("body"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return parseResult;
	}
	
	/**
	 * 获取Datagram
	 * @param xml
	 * @return
	 */
	public static ParseResult getDatagramResult(String xml){
		ParseResult parseResult = new ParseResult();
		Datagram datagram = new Datagram(xml);
		parseResult.setErrMsg(datagram.getErrMsg());
		parseResult.setSucceed(datagram.getSucceed());
		// Datagram results carry no separate error code, so error is set to an empty string rather
		// than left unset.
		parseResult.setError("");
		parseResult.setDatagram(datagram);
		return parseResult;
	}
	
	/**
	 * 获取省/市单元栏目数据
	 * @param context
	 * @return
	 */
	public static List<ProvinceModel> getProvinceModel(Context context) {
		List<ProvinceModel> list = new ArrayList<ProvinceModel>();
		try {
			AssetManager asset = context.getResources().getAssets();
			// Each array element is an object with an int id, a province name, and a citys array
			// of objects that each hold a city string. A malformed entry stops parsing, but the
			// provinces added before it are still returned.
			InputStream in = asset.open("province_data.json",AssetManager.ACCESS_BUFFER);
			String rawProvinces = getStringByInpuStream(in, "UTF-8");
			JSONArray jsonArray = new JSONArray(rawProvinces);
			JSONObject jsonObject;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = new JSONObject(jsonArray.getString(i));
				ProvinceModel province = new ProvinceModel();
				province.setId(jsonObject.getInt("id"));
				province.setName(jsonObject.getString("province"));
				JSONArray citysArray = jsonObject.getJSONArray("citys");
				List<String> citys = new ArrayList<String>();
				for (int j = 0; j < citysArray.length(); j++) {
					citys.add(citysArray.getJSONObject(j).getString("city"));
				}
				province.setCitys(citys);
				list.add(province);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * 功能描述：解析商户账户信息
	 * @param jsonString
	 * @return
	 */
	public static Account getAccount(String jsonString){
		Account   mAccount = null ;
		try {
			// A string that is not a JSON object throws before any Account exists, so null is
			// returned. After that, each field is copied only when its key is present, and the
			// others stay unset.
			JSONObject jsonObject = new JSONObject(jsonString);
			mAccount = new Account() ;
			if (jsonObject.has("merchant_name")) {
				mAccount.setMerchant_name(jsonObject.getString("merchant_name"));
			}
			if (jsonObject.has("merchant_no")) {
				mAccount.setMerchant_no(jsonObject.getString("merchant_no"));
			}
			if (jsonObject.has("province")) {
				mAccount.setProvince(jsonObject.getString("province"));
			}
			if (jsonObject.has("city")) {
				mAccount.setCity(jsonObject.getString("city"));
			}
			if (jsonObject.has("address")) {
				mAccount.setAddress(jsonObject.getString("address"));
			}
			if (jsonObject.has("account_no")) {
				mAccount.setAccount_no(jsonObject.getString("account_no"));
			}
			if (jsonObject.has("terminal_no")) {
				mAccount.setTerminal_no(jsonObject.getString("terminal_no"));
			}
			if (jsonObject.has("mobile_username")) {
				mAccount.setMobile_username(jsonObject.getString("mobile_username"));
			}
			if (jsonObject.has("account_name")) {
				mAccount.setAccount_name(jsonObject.getString("account_name"));
			}
			if (jsonObject.has("id_card_no")) {
				mAccount.setId_card_no(jsonObject.getString("id_card_no"));
			}
			if (jsonObject.has("bank_name")) {
				mAccount.setBank_name(jsonObject.getString("bank_name"));
			}
			if (jsonObject.has("account_province")) {
				mAccount.setAccount_province(jsonObject.getString("account_province"));
			}
			if (jsonObject.has("account_city")) {
				mAccount.setAccount_city(jsonObject.getString("account_city"));
			}
			if (jsonObject.has("ed_max_amount")) {
				mAccount.setEd_max_amount(jsonObject.getString("ed_max_amount"));
			}
			if (jsonObject.has("fee_rate")) {
				mAccount.setFee_rate(jsonObject.getString("fee_rate"));
			}
			if (jsonObject.has("failed_item")) {
				mAccount.setFailed_item(jsonObject.getString("failed_item"));
			}
			if (jsonObject.has("examination_opinions")) {
				mAccount.setExamination_opinions(jsonObject.getString("examination_opinions"));
			}
			// Keys starting with attachments are sorted into five fixed slots by a marker in their
			// URL value; e.g. a value containing sfzfm goes to slot 1. A later key with the same
			// marker overwrites the earlier one, URLs with no marker are dropped, and empty slots
			// stay null in the five-element list.
			Iterator<String> it = jsonObject.keys();
			String[] arrs = new String[5] ;
			while (it.hasNext()) {
				String key = it.next().toString() ;
				if (key.startsWith("attachments")) {
					String url = jsonObject.getString(key);
					if (url.contains("sfzzm")) {
						arrs[0] = url ;
					}else if (url.contains("sfzfm")) {
						arrs[1] = url ;
					}else if (url.contains("scsfz")) {
						arrs[2] = url ;
					}else if (url.contains("yhkzm")) {
						arrs[3] = url ;
					}else if (url.contains("gesture")) {
						arrs[4] = url ;
					}
				}
			}
			
			mAccount.setAttas(Arrays.asList(arrs));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mAccount;
	}
	
	
	/**     
	   * 得到文件内容      
	   *      
	   * @param inputStream      
	   * @return      
	   * @throws IOException      
	   */     
	private static String getStringByInpuStream(InputStream inputStream, String defaultCharset) throws IOException {     

	    // 由字节流到中文字符流，通过设置编码才能正确读取已编码的中文文件 如gb2312格式     
	    BufferedReader br = new BufferedReader(new InputStreamReader(     
	        inputStream, defaultCharset));    // 对应编码格式  
	    StringBuilder stringBuilder = new StringBuilder();     
	    String text = null;     
	    // readLine drops line terminators, so lines are joined with nothing between them. JSON
	    // structure survives this, but two words split across lines would merge.
	    while ((text = br.readLine()) != null) {
	      stringBuilder.append(text);     
	    }     
	    br.close();     
	    return stringBuilder.toString();     
	  }  
	
	  /**
	   * 获取支付记录栏目
	   * @param jsonString
	   * @return
	   */
	public static List<PayRecord> getPayRecordList(String jsonString){
		List<PayRecord>  list = new ArrayList<PayRecord>();
		try {
			Gson gson = new Gson();
			// Expects a top-level JSON array. Malformed input throws inside Gson, and empty input
			// makes fromJson return null, which addAll rejects; both land in the empty catch, so
			// the caller gets an empty list rather than an error.
			List<PayRecord> _list = gson.fromJson(jsonString, new TypeToken<List<PayRecord>>(){}.getType());
			list.addAll(_list);
		} catch (Exception e) {
		}
		return list ;
    }
	
}
