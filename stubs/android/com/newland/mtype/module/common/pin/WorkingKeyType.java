// Stand-in for the Newland ME-series reader SDK (ME15): working key types.
package com.newland.mtype.module.common.pin;

/**
 * 工作密钥类型
 */
public enum WorkingKeyType {
	PININPUT, DATAENCRYPT, MAC
}
