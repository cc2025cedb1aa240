/*
 * Runs the probe programs Main2 and Main3, and helpers they share, against the local HTTP server
 * and the TABS database. It checks what they print, which numbers isPostpaid accepts, how
 * getResultStr turns an XML-RPC reply into a flag and a code, and how CustomXMLReader picks tags.
 * Output is read through TestSupport.printed(), which returns and clears everything written to
 * System.out. Each test drains it before acting, so it sees only its own lines. Only the server is
 * started in @BeforeAll; Main is not run here.
 */
package com.cs.main;

import static com.cs.TestSupport.printed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.TestSupport;
import com.cs.common.CustomXMLReader;
import com.cs.common.OracleDBConnectionManager;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProbesTest {

	@BeforeAll
	static void servers() throws Exception {
		// TestSupport.standIn starts the server once per JVM and installs the System.out capture,
		// so it has to run before any test reads printed().
		TestSupport.standIn();
	}

	private static void tabs(String statement) throws Exception {
		// Runs one statement on the TABS database with the DB_TABS_* settings; try-with-resources
		// closes the connection, since DBHelper leaves the connection it is handed open.
		try (Connection conn = OracleDBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("DB_TABS_URL"),
				ConfigurationLoader.getProperty("DB_TABS_USER"), ConfigurationLoader.getProperty("DB_TABS_PASS"))) {
			DBHelper.getInstance().executeDml(statement, conn);
		}
	}

	@Test
	void ucipProbeSendsTheDebitAndReportsTheNodesAnswer() throws Exception {
		// Drains output left by earlier tests, so the assertions below see only this run.
		printed();
		Main2.main(new String[0]);

		String out = printed();
		// The UCIP request carries the number without its leading 92 and the debit as a negative
		// relative amount; the node's code 124 must be reported as not charged.
		assertTrue(out.contains("UCIP UpdateBalanceAndDate subscriberNumber=23001234567 adjustmentAmountRelative=-5"), out);
		assertTrue(out.contains("923001234567 Warid response code is 124"), out);
		assertTrue(out.contains("923001234567 is Warid Prepaid Number, Not Successfully charged."), out);
		assertTrue(out.contains("PrePost Statustrue"), out);
	}

	@Test
	void tabsProbesPrintTheSubscriberAndInstallTheService() throws Exception {
		tabs("DELETE FROM TCS.CRM_USER_EQUIPMENTS_VW WHERE SUBNO = '3001234567'");
		printed();

		// testTabsDetails prints each column as Key : name Value : value, and the equipment lookup
		// then finds nothing for the row deleted above.
		Main2.testTabsDetails("923001234567");
		String out = printed();
		assertTrue(out.contains("Key : PREPOST_PAID Value : POST"), out);
		assertTrue(out.contains("No Record Found"), out);

		Main2.testTabsDetails22("923001234567");
		out = printed();
		assertTrue(out.contains("STATUS: 30"), out);
		assertTrue(out.contains("EQUIPID: INTRO_ME"), out);
	}

	@Test
	void isPostpaidOnlyForStatus30AndNotPrepaid() throws Exception {
		// Adds a POST number with status 10, so the third assertion shows that a postpaid row
		// alone does not make isPostpaid true; only 923001234567 is expected to pass.
		tabs("REPLACE INTO TCS.CRM_USER_INFO_VW (SUBNO, STATUS, PREPOST_PAID, CNIC, ID_TYPE) VALUES ('3009999999', '10', 'POST', '1', 'N')");

		assertTrue(Main2.isPostpaid("923001234567"));
		assertFalse(Main2.isPostpaid("923007654321"));
		assertFalse(Main2.isPostpaid("923009999999"));
		assertFalse(Main2.isPostpaid("923000000000"));
	}

	@Test
	void resultStrGivesSuccessOnlyForCodeZero() throws Exception {
		// getResultStr is private, so it is reached by reflection and invoked with a null receiver
		// because it is static.
		Method getResultStr = Main2.class.getDeclaredMethod("getResultStr", String.class);
		getResultStr.setAccessible(true);
		// Template for one struct member; %2$s reuses the type for the closing tag, so
		// format(member, "responseCode", "int", "0") gives
		// <member><name>responseCode</name><value><int>0</int></value></member>.
		String member = "<member><name>%s</name><value><%s>%s</%2$s></value></member>";

		// The result is {flag, code}: flag 1 only for responseCode 0, flag 2 for code 124 under an
		// i4 tag, a fault's faultCode taken as the code, and flag 2 with a null code for empty
		// input.
		assertArrayEquals(new String[] { "1", "0" }, (String[]) getResultStr.invoke(null,
				"<methodResponse>" + String.format(member, "responseCode", "int", "0") + "</methodResponse>"));
		assertArrayEquals(new String[] { "2", "124" }, (String[]) getResultStr.invoke(null,
				"<methodResponse>" + String.format(member, "originTransactionID", "string", "1") + String.format(member, "responseCode", "i4", "124")
						+ "</methodResponse>"));
		assertArrayEquals(new String[] { "2", "1004" }, (String[]) getResultStr.invoke(null,
				"<fault>" + String.format(member, "faultCode", "int", "1004") + "</fault>"));
		assertArrayEquals(new String[] { "2", null }, (String[]) getResultStr.invoke(null, ""));
	}

	@Test
	void xmlReaderReadsTheFirstTagOrEveryOne() throws Exception {
		// The same reader is reloaded by LoadXml below, and the empty results after that show that
		// loading replaces the earlier text.
		CustomXMLReader reader = new CustomXMLReader("<r><a>1</a><b>2</b><a>3</a></r>");

		// readXMLResponse gives the first match's text, or an empty string when the tag is absent;
		// readXMLResponseList gives every match in document order, or an empty list.
		assertEquals("1", reader.readXMLResponse("a"));
		assertEquals("", reader.readXMLResponse("c"));
		assertEquals(List.of("1", "3"), reader.readXMLResponseList("a"));
		assertEquals(List.of(), reader.readXMLResponseList("c"));
		// an end tag without its start tag gives nothing
		reader.LoadXml("<r>text</a></r>");
		assertEquals("", reader.readXMLResponse("a"));
		assertEquals(List.of(), reader.readXMLResponseList("a"));
	}

	@Test
	void amountConversionPrintsTheWholePart() {
		printed();
		// Only a line that is exactly 0 passes, so a printed 0.0 or 0.5 would fail.
		Main3.main(new String[0]);
		assertTrue(printed().lines().anyMatch("0"::equals));
	}
}
