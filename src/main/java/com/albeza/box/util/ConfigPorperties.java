/*
 * Loads client configuration once into a lazily created singleton. The constructor reads
 * config.properties from assets, device details from Build and the IMEI helper, the version from
 * the package manager, and three server URLs; after that the getters only return stored values.
 * getInstance builds the instance from the application object and returns null while that object
 * is unavailable; getCfp never creates one.
 */
package com.albeza.box.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenvitia.android.util.ABAppUtil;
import com.fenvitia.android.util.ABPreferenceUtils;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.res.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 功能：配置文件信息读取
 *
 */
public class ConfigPorperties {

	private static ConfigPorperties cfp ;
	
	public static ConfigPorperties getInstance() {
		// Creation is retried on each call until the application object exists, and the first
		// instance built is then kept.
		if (cfp == null && CustomApplcation.getCustomApplcation() != null ) {
			cfp = new ConfigPorperties(CustomApplcation.getCustomApplcation());
		}
		return cfp;
		
	}
	
	/**
	 * 客户端版本名
	 */
	private String versionName;
	/**
	 * 客户端版本号
	 */
	private int versionCode;
	/**
	 * 是否输出日志信息
	 */	
	private boolean show_log;
	/**
	 * 操作系统平台
	 */	
	private String platform;	
	/**
	 * 手机主板
	 */	
	private String board;	
	/**
	 * 手机型号
	 */	
	private String model;			
	/**
	 * 系统版本
	 */	
	private String systemVersion;	
	/**
	 * 手机IMEI
	 */	
	private String imei;	
	/**
	 * 名称
	 */	
	private String appName;

	private int apptype;

	private int apptag;

	private int postype ;
	
	private String coreUrl;
	
	private String clientUrl;
	
	private String walletUrl;
	
	
	
	public ConfigPorperties(Context context) {
		Properties properties = new Properties();
		// IOException and NameNotFoundException are only printed. Every field assigned after the
		// failing step keeps its default (null, 0 or false), and opening the asset comes first, so
		// a missing file leaves all fields unset.
		try {
			InputStream inputStream = context.getAssets().open("config.properties");
			properties.load(inputStream);
			if (inputStream != null) {
				inputStream.close();
			}
			platform = "android";	
			board =Build.BOARD.replaceAll(" ", "");
			model = android.os.Build.MODEL.replaceAll(" ", "");
			systemVersion = android.os.Build.VERSION.RELEASE;
			imei = ABAppUtil.getDeviceIMEI(context);
			appName = context.getResources().getString(R.string.app_name);
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Any value other than 0, including true, turns logging on.
			show_log = properties.getProperty("show_log", "0").equals("0")?false:true;
			// A non-numeric value throws NumberFormatException, which neither catch clause
			// handles, so it propagates out of the constructor.
			apptype = Integer.valueOf(properties.getProperty("apptype", "0"));
			apptag = Integer.valueOf(properties.getProperty("apptag", "0"));
			postype = Integer.valueOf(properties.getProperty("postype", "0"));
			show_log = properties.getProperty("show_log", "0").equals("0")?false:true;
			// An address saved by TestUpdateIPAct comes first; these defaults apply only when the key
			// is absent from config.properties too.
			coreUrl= ABPreferenceUtils.getStringParam("coreurl", properties.getProperty("coreurl", "http://203.0.113.10:5780/"));
			clientUrl = ABPreferenceUtils.getStringParam("clienturl", properties.getProperty("clienturl", "http://test.payapp.example/"));
			walletUrl = ABPreferenceUtils.getStringParam("wallet", properties.getProperty("wallet", "http://testbag.payapp.example/bag/"));
		}catch (IOException e) {
			e.printStackTrace();
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}finally{
			// Runs on every path; by this point the values needed have already been copied into
			// fields.
			properties.clear();
		}
	}
	
	public String getVersionName() {
		return versionName;
	}


	public int getVersionCode() {
		return versionCode;
	}
	
	public boolean isShow_log() {
		return show_log;
	}

	public String getAppName() {
		return appName;
	}

	public String getPv() {
		return platform;
	}

	public String getSb() {
		return board;
	}

	public String getSm() {
		return model;
	}

	public String getSv() {
		return systemVersion;
	}

	public String getImei() {
		return imei;
	}

	public int getApptype() {
		return apptype;
	}

	public int getApptag() {
		return apptag;
	}

	public int getPostype() {
		return postype;
	}

	public static ConfigPorperties getCfp() {
		return cfp;
	}
	
	public String getCoreUrl() {
		return coreUrl;
	}

	public String getClientUrl() {
		return clientUrl;
	}

	public String getWalletUrl() {
		return walletUrl;
	}
	
	
}
