/*
 * Parses fixed XML strings with Datagram and checks each accessor. Covered are header fields,
 * slash paths under body, repeated elements as lists of maps, root-level fields and items, and the
 * first element found anywhere. In every case checked, missing nodes and unparsable input give
 * empty strings and empty lists rather than null.
 */
package com.xml.parse;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DatagramTest {

	/**
	 * A reply with a header and a body; terminal holds two entry elements, each with a key and a
	 * value.
	 */
	private static final String CORE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datagram>\n"
			+ " <header><succeed>true</succeed><errMsg>好</errMsg></header>\n"
			+ " <body><merchantNo>8001</merchantNo>\n"
			+ "  <posMerchantFee><feeType>1</feeType><feeRate>0.60</feeRate></posMerchantFee>\n"
			+ "  <terminal><entry><key>terminal_no</key><value>T1</value></entry>"
			+ "<entry><key>terminal_Status</key><value>true</value></entry></terminal>\n"
			+ " </body>\n</datagram>";
	/**
	 * No header or body: fields sit directly under the root, and list repeats.
	 */
	private static final String FLAT = "<root><success>true</success><msg>ok</msg>"
			+ "<list><id>11</id><isDefault>0</isDefault></list><list><id>12</id><isDefault>1</isDefault></list></root>";

	@Test
	public void headerAndBodyPathsAreRead() {
		Datagram d = new Datagram(CORE);
		// getSucceed is true from the header's succeed text.
		assertTrue(d.getSucceed());
		assertEquals("true", d.getHeader("succeed"));
		assertEquals("好", d.getErrMsg());
		assertEquals("8001", d.get("merchantNo"));
	}

	@Test
	public void nestedBodyPathsAreRead() {
		Datagram d = new Datagram(CORE);
		// Paths are relative to body and descend one element per slash.
		assertEquals("1", d.get("posMerchantFee/feeType"));
		assertEquals("0.60", d.get("posMerchantFee/feeRate"));
	}

	@Test
	public void bodyItemsGiveOneMapPerRepeatedElement() {
		// One map per entry element, keyed by child element name and holding that child's text.
		List<Map<String, String>> items = new Datagram(CORE).getBodyItemsItem("terminal/entry");
		assertEquals(2, items.size());
		assertEquals("terminal_no", items.get(0).get("key"));
		assertEquals("T1", items.get(0).get("value"));
		assertEquals("true", items.get(1).get("value"));
	}

	@Test
	public void rootFieldsAndItemsAreReadWithoutBody() {
		Datagram d = new Datagram(FLAT);
		// getNOBody reads a direct child of the root, for replies without a body.
		assertEquals("true", d.getNOBody("success"));
		List<Map<String, String>> list = d.getItemsItem("list");
		assertEquals(2, list.size());
		// Maps keep document order, so index 1 is the second list element.
		assertEquals("12", list.get(1).get("id"));
		assertEquals("1", list.get(1).get("isDefault"));
	}

	@Test
	public void getStrFasFindsFirstElementAnywhere() {
		// The search runs in document order, so the msg nested in b wins over the later direct
		// child.
		assertEquals("ok", new Datagram("<a><b><msg>ok</msg></b><msg>no</msg></a>").getStrFas("msg"));
		assertEquals("", new Datagram(FLAT).getStrFas("nothing"));
	}

	@Test
	public void missingNodesGiveEmptyStringsAndLists() {
		Datagram d = new Datagram(FLAT);
		assertEquals("", d.get("merchantNo"));
		assertEquals("", d.get("a/b/c"));
		assertEquals("", d.getHeader("succeed"));
		assertEquals("", d.getNOBody("balance"));
		// With no header, getSucceed is false.
		assertFalse(d.getSucceed());
		assertTrue(d.getBodyItemsItem("terminal/entry").isEmpty());
		assertTrue(d.getItemsItem("cards").isEmpty());
	}

	@Test
	public void badInputGivesEmptyDatagram() {
		// null, blank, malformed XML, JSON and plain text must all give a datagram that answers
		// every read with empty values.
		String[] bad = { null, "", "   ", "<root><open></root>", "{\"header\":{\"succeed\":true}}", "not xml" };
		for (String s : bad) {
			Datagram d = new Datagram(s);
			assertFalse(d.getSucceed());
			assertEquals("", d.getErrMsg());
			assertEquals("", d.get("x"));
			assertEquals("", d.getNOBody("success"));
			assertEquals("", d.getStrFas("success"));
			assertTrue(d.getItemsItem("list").isEmpty());
			assertTrue(d.getBodyItemsItem("list").isEmpty());
		}
	}
}
