// Stand-in for the Newland ME-series reader SDK (ME15): printer states.
package com.newland.mtype.module.common.printer;

/**
 * 打印机状态
 */
public enum PrinterStatus {
	BUSY, OUTOF_PAPER, HEAT_LIMITED
}
