// Stand-in for the Newland ME-series reader SDK (ME15): swipe result types.
package com.newland.mtype.module.common.swiper;

/**
 * 刷卡结果类型
 */
public enum SwipResultType {
	SUCCESS
}
