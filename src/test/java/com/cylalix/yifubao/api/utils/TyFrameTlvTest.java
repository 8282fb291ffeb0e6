/*
 * Checks TY63250 frame building and length reading, numeric and BCD encoding, and how TlvParser
 * reads reply items by position and skips over values when reading tags.
 */
package com.cylalix.yifubao.api.utils;

import static org.junit.Assert.assertEquals;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.tyblelib.utils.CommandBuilder;
import com.cylalix.tyblelib.utils.FrameParser;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import org.junit.Test;

import java.util.Arrays;

/** TY63250 的报文：10 字节报文头（字节 1-4 小端长度）加指令；回复里的 TLV 按位置读 */
public class TyFrameTlvTest {

	private static String hex(byte[] b) {
		return Utils.bytesToHexString(b, b.length);
	}

	@Test
	public void frameHeaderCarriesLittleEndianLength() {
		byte[] apdu = Utils.hexString2Bytes("F0D4010014" + "00112233445566778899AABBCCDDEEFF01020304" + "FF");
		// The APDU is 26 bytes, but only the first 25 are framed, so the trailing FF is left out.
		byte[] frame = CommandBuilder.build(apdu, 25);
		// 25 is 0x19, written little-endian as 19 00 00 00 after the 6F lead byte.
		assertEquals("6F190000000000000000F0D4010014", HexBytesUtils.bytesToHexString(frame, 15));
		assertEquals(35, frame.length);
		assertEquals(25, FrameParser.getDataLength(frame));
		assertEquals("6F000000000000000000", HexBytesUtils.bytesToHexString(CommandBuilder.EMPTY_COMMAND));
		// Bytes 1-4 are 2C 01 00 00, read little-endian as 0x012C = 300.
		assertEquals(300, FrameParser.getDataLength(Utils.hexString2Bytes("802C0100000000000000")));
		assertEquals("000000001234", hex(PosCommands.encodeNumeric("000000001234")));
		// An odd digit count is left-padded with 0 to fill whole bytes.
		assertEquals("0123", hex(PosCommands.encodeBcd("123")));
	}

	@Test
	public void itemsAreReadInOrderSkippingStrayBytes() {
		// 磁条卡回复去掉类型字节和状态字后的样子（RequestPos 多留了一个 00）；7F 不是标签，跳过
		byte[] data = Utils.hexString2Bytes("0108622202123456789002037A7B7C7F04022612060401020304" + "00");
		// Only tags in this list are taken. 01, 02, 04 and 06 occur; 7F and the trailing 00 are
		// skipped.
		TlvItem[] items = new TlvParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06 }).parseTlv(data);
		assertEquals(4, items.length);
		// The 8-byte value holds the 16 digits two per byte.
		assertEquals("6222021234567890", hex(items[0].getValue()));
		assertEquals("7A7B7C", hex(items[1].getValue()));
		assertEquals("2612", hex(items[2].getValue()));
		assertEquals("01020304", hex(items[3].getValue()));
	}

	@Test
	public void itemRunningPastTheEndIsDropped() {
		// The second 03 item declares 5 bytes, but only CC follows, so that item is dropped.
		TlvItem[] items = new TlvParser(new byte[] { 0x03 }).parseTlv(Utils.hexString2Bytes("0302AABB0305CC"));
		assertEquals(1, items.length);
		assertEquals("AABB", hex(items[0].getValue()));
		// A lone tag with no length byte gives no items.
		assertEquals(0, new TlvParser(new byte[] { 0x03 }).parseTlv(Utils.hexString2Bytes("03")).length);
	}

	@Test
	public void parseTagsReadsUnsignedLengthsAndSkipsValues() {
		// 标签 01 的值 129 字节，值里的 01、02 不是标签；随后是标签 02
		byte[] data = new byte[2 + 129 + 3];
		data[0] = 0x01;
		// 0x81 must be read unsigned as 129, not as -127.
		data[1] = (byte) 0x81;
		data[2] = 0x02;
		data[3] = 0x01;
		// Tag 02 starts at 2 + 129 = 131, right after the first value.
		data[131] = 0x02;
		data[132] = 0x01;
		TlvItem[] items = new TlvParser(new byte[] { 0x01, 0x02 }).parseTags(data);
		// parseTags records only tag and length, so value stays null.
		assertEquals("[TlvItem[tag=1, len=129, value=null], TlvItem[tag=2, len=1, value=null]]", Arrays.toString(items));
		// With two-byte tags, 9F02's value 9F 02 01 is skipped rather than read as a second 9F02
		// tag.
		items = new TlvParser(new String[] { "9F02", "DF04" }).parseTags(Utils.hexString2Bytes("9F02039F0201DF0401FF"));
		assertEquals("[TlvItem[tag=9F02, len=3, value=null], TlvItem[tag=DF04, len=1, value=null]]", Arrays.toString(items));
	}
}
