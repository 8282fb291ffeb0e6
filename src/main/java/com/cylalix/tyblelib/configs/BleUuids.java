package com.cylalix.tyblelib.configs;

/**
 * 读写服务、读写特征及通知描述符的UUID
 */
public class BleUuids {
	/**
	 * All start as null and hold exactly the strings passed to the setters, unchecked.
	 */
	private static String readServiceUuid;
	private static String writeServiceUuid;
	private static String readCharacteristicUuid;
	private static String writeCharacteristicUuid;
	private static String descriptorUuid;

	/**
	 * Static, so every connection in the process sees the same UUIDs.
	 */
	public static String getReadServiceUuid() {
		return readServiceUuid;
	}

	public static void setReadServiceUuid(String uuid) {
		readServiceUuid = uuid;
	}

	public static String getWriteServiceUuid() {
		return writeServiceUuid;
	}

	public static void setWriteServiceUuid(String uuid) {
		writeServiceUuid = uuid;
	}

	public static String getReadCharacteristicUuid() {
		return readCharacteristicUuid;
	}

	public static void setReadCharacteristicUuid(String uuid) {
		readCharacteristicUuid = uuid;
	}

	public static String getWriteCharacteristicUuid() {
		return writeCharacteristicUuid;
	}

	public static void setWriteCharacteristicUuid(String uuid) {
		writeCharacteristicUuid = uuid;
	}

	public static String getDescriptorUuid() {
		return descriptorUuid;
	}

	public static void setDescriptorUuid(String uuid) {
		descriptorUuid = uuid;
	}
}
