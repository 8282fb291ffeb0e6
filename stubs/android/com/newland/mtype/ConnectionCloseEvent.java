// Stand-in for the Newland ME-series reader SDK (ME15): the connection-close event.
package com.newland.mtype;

/**
 * 连接关闭事件
 */
public class ConnectionCloseEvent {
	private boolean success;

	public ConnectionCloseEvent(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailed() {
		return !success;
	}
}
