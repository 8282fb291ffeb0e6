package com.cylalix.comm.inter;

/**
 * 通讯接口：一种通讯方式（如蓝牙BLE）需要实现的操作
 *
 * @param <R> init 的返回类型
 * @param <C> init 的上下文类型
 * @param <A> init 与 connect 的参数类型
 */
public interface ICommunication<R, C, A> {

	/**
	 * 初始化通讯对象
	 */
	R init(C context, A... args);

	/**
	 * 连接设备
	 */
	boolean connect(A target);

	/**
	 * 断开连接
	 */
	boolean disConnect();

	/**
	 * 取消正在进行的指令交互
	 */
	boolean cancel();

	/**
	 * 发送指令并接收回复
	 *
	 * @return 收到的数据长度，小于等于0表示失败
	 */
	int transCommand(byte[] send, int dataLength, byte[] recvData,
			long timeoutMillis);

	/**
	 * 按方法名反射调用：{方法名, 目标对象, 参数数组, 参数类型数组}
	 */
	Object callMethod(Object[] args);
}
