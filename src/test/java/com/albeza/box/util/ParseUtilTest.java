/*
 * Feeds ParseUtil literal JSON and XML replies and checks the result objects. Success needs a
 * complete header. Failed or unparsable replies give a not-succeeded result rather than an
 * exception. Account and pay-record JSON is mapped field by field onto the beans.
 */
package com.albeza.box.util;

import static org.junit.Assert.*;

import com.albeza.box.bean.Account;
import com.albeza.box.bean.ParseResult;
import com.albeza.box.bean.PayRecord;

import java.util.List;

import org.junit.Test;

public class ParseUtilTest {

	@Test
	public void jsonSuccessKeepsHeaderAndBody() {
		ParseResult r = ParseUtil.getParseResult("{\"header\":{\"succeed\":true,\"errMsg\":\"\",\"error\":\"提交成功\"},\"body\":{\"a\":1}}");
		assertTrue(r.isSucceed());
		// getError returns the header's error text, not errMsg.
		assertEquals("提交成功", r.getError());
		assertEquals("{\"a\":1}", r.getBody());
	}

	@Test
	public void jsonFailureKeepsMessagesAndNoBody() {
		// A succeed value given as the string "false" still parses.
		ParseResult r = ParseUtil.getParseResult("{\"header\":{\"succeed\":\"false\",\"errMsg\":\"错\",\"error\":\"错\"},\"body\":{}}");
		assertFalse(r.isSucceed());
		assertEquals("错", r.getErrMsg());
		// A failed reply exposes no body, even though the JSON carried one.
		assertNull(r.getBody());
	}

	@Test
	public void jsonWithMissingKeyOrNotJsonIsNotSucceed() {
		// The first header has no error key, and that alone makes an otherwise successful reply
		// not succeed.
		assertFalse(ParseUtil.getParseResult("{\"header\":{\"succeed\":true,\"errMsg\":\"\"},\"body\":{}}").isSucceed());
		assertFalse(ParseUtil.getParseResult("<xml/>").isSucceed());
	}

	@Test
	public void datagramResultReadsXmlHeader() {
		ParseResult ok = ParseUtil.getDatagramResult("<d><header><succeed>true</succeed><errMsg/></header><body><loginPubkey>K</loginPubkey></body></d>");
		assertTrue(ok.isSucceed());
		// An empty errMsg element reads as an empty string.
		assertEquals("", ok.getError());
		// getDatagram gives access to body elements by name.
		assertEquals("K", ok.getDatagram().get("loginPubkey"));
		ParseResult bad = ParseUtil.getDatagramResult("<d><header><succeed>false</succeed><errMsg>密码错误</errMsg></header><body/></d>");
		assertFalse(bad.isSucceed());
		assertEquals("密码错误", bad.getErrMsg());
	}

	@Test
	public void datagramResultOfBadInputIsNotSucceed() {
		ParseResult r = ParseUtil.getDatagramResult("{}");
		assertFalse(r.isSucceed());
		assertEquals("", r.getErrMsg());
		// Even for unparsable input the datagram is not null, so callers can read from it without
		// a check.
		assertNotNull(r.getDatagram());
	}

	@Test
	public void accountFieldsAndAttachmentSlots() {
		Account a = ParseUtil.getAccount("{\"merchant_name\":\"店\",\"account_no\":\"6222\",\"failed_item\":\"address,sfzfm\","
				+ "\"attachments1\":\"http://h/gesture_1.jpg?Expires=1\",\"attachments2\":\"http://h/sfzzm.jpg?Expires=1\"}");
		assertEquals("店", a.getMerchant_name());
		assertEquals("6222", a.getAccount_no());
		assertTrue(a.getFailed_item().contains("sfzfm"));
		// Keys absent from the JSON stay null.
		assertNull(a.getCity());
		List<String> attas = a.getAttas();
		// Attachments go into five fixed slots chosen by file name, not by key order. sfzzm, from
		// attachments2, lands in slot 0; gesture_1, from attachments1, lands in slot 4; unused
		// slots stay null.
		assertEquals(5, attas.size());
		assertEquals("http://h/sfzzm.jpg?Expires=1", attas.get(0));
		assertNull(attas.get(1));
		assertEquals("http://h/gesture_1.jpg?Expires=1", attas.get(4));
	}

	@Test
	public void accountOfNonJsonIsNull() {
		// Non-JSON text yields null rather than an empty Account.
		assertNull(ParseUtil.getAccount("oops"));
	}

	@Test
	public void payRecordsAreFilledByFieldName() {
		List<PayRecord> list = ParseUtil.getPayRecordList("[{\"amount\":\"100.00\",\"fee\":0.6,\"accountNo\":\"6222****1234\","
				+ "\"create_time\":\"2024-05-01 10:00:00\",\"bank_name\":\"中国银行\",\"acq_auth_no\":\"A1\",\"terminal_no\":\"T\"}]");
		assertEquals(1, list.size());
		PayRecord p = list.get(0);
		assertEquals("100.00", p.getAmount());
		// A numeric JSON fee is stored in its string form.
		assertEquals("0.6", p.getFee());
		assertEquals("6222****1234", p.getAccountNo());
		assertEquals("2024-05-01 10:00:00", p.getCreate_time());
		assertEquals("中国银行", p.getBank_name());
		assertEquals("A1", p.getAcq_auth_no());
		assertEquals("T", p.getTerminal_no());
	}

	@Test
	public void badRecordListIsEmpty() {
		// Empty text, and a JSON object where an array is expected, both give an empty list, not
		// null.
		assertTrue(ParseUtil.getPayRecordList("").isEmpty());
		assertTrue(ParseUtil.getPayRecordList("{\"x\":1}").isEmpty());
	}
}
