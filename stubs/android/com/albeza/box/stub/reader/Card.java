/*
 * 模拟读卡器共用（stand-in，不是 App 的代码）：用户“出示”给读卡器的那张卡。
 * 运行或测试调用 present(...) 放卡，各个模拟读卡器读卡时取 read()：磁条卡刷过一次就不在读卡器里了，
 * 芯片卡一直插着，直到出示另一张卡或拔卡（present(null)）。
 */
package com.albeza.box.stub.reader;

public class Card {

	private static Card presented;

	/** 卡号 */
	public final String pan;
	/** 有效期 YYMM */
	public final String expiry;
	/** true 为芯片卡（插卡），false 为磁条卡（刷卡） */
	public final boolean chip;
	/** 持卡人在读卡器键盘上输入的密码（读卡器带键盘时用） */
	public final String pin;

	public Card(String pan, String expiry, boolean chip, String pin) {
		this.pan = pan;
		this.expiry = expiry;
		this.chip = chip;
		this.pin = pin;
	}

	public static synchronized void present(Card card) {
		presented = card;
	}

	/** 读卡器读卡：当前出示的卡，没有则为 null；读过的磁条卡随即离开读卡器 */
	public static synchronized Card read() {
		Card card = presented;
		if (card != null && !card.chip) {
			presented = null;
		}
		return card;
	}

	/** 当前出示的卡，没有则为 null */
	public static synchronized Card presented() {
		return presented;
	}

	/** 二磁道：卡号=有效期+服务代码(芯片卡 201，磁条卡 101)+自定义数据 */
	public String track2() {
		return pan + "=" + expiry + (chip ? "201" : "101") + "0000000000";
	}

	/** 一磁道：B卡号^姓名^有效期服务代码 */
	public String track1() {
		// Track 1 always carries the name CARDHOLDER and zero data. A real card's track 1 holds
		// the holder's own name.
		return "B" + pan + "^CARDHOLDER^" + expiry + (chip ? "201" : "101") + "00000";
	}

	/** 三磁道 */
	public String track3() {
		return "99" + pan + "=156" + expiry + "0000000000";
	}

	/** 芯片卡的卡序列号 */
	public String sequence() {
		return "001";
	}

	/** 芯片卡 55 域（TLV 十六进制）：5A 卡号、5F24 有效期、9F26 应用密文（由卡号和有效期算出） */
	public String icData() {
		String pan = this.pan.length() % 2 == 0 ? this.pan : this.pan + "F";
		// 9F26 is the first 8 bytes of an MD5 of PAN and expiry, so it is the same for every
		// transaction. A real EMV cryptogram changes with each transaction.
		String crypt = WorkKeys.hex(WorkKeys.md5((this.pan + expiry).getBytes())).substring(0, 16);
		return "5A" + String.format("%02X", pan.length() / 2) + pan + "5F2403" + expiry + "31" + "9F2608" + crypt;
	}
}
