/*
 * Runs each subscriber job once against the same eight subscribers and checks which numbers reach
 * the server, by request and cellno, and which end up in the unsubscribe tables. Before each test
 * the four subscriber tables are emptied, the eight rows inserted and printed output drained;
 * tests that need more rows add them first. unsubscribed() lists only numbers that left subscriber
 * and have both an unsub row and a history row, as cellno:unsub_mode:history mode.
 */
package com.cs.scheduler;

import static com.cs.TestSupport.dml;
import static com.cs.TestSupport.printed;
import static com.cs.TestSupport.sql;
import static com.cs.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.TestSupport;
import com.cs.main.Main;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each subscriber is made to meet one job's date rule and to miss the others (intervals from
 * config.properties: charging purge notice 25, purge 30, usage purge notice 55, purge 60 days).
 */
class SubscriberJobsTest {

	@BeforeAll
	static void servers() throws Exception {
		TestSupport.standIn();
	}

	@BeforeEach
	void subscribers() throws Exception {
		sql("DELETE FROM subscriber", "DELETE FROM subscriber_unsub", "DELETE FROM subscriber_unsub_history", "DELETE FROM subscriber_sm");
		// cellno, sub_mode, days since last charge, days since last call (null: never), days to next charge
		subscriber("923300000001", "SMS", 25, 10, 1);
		// 0001 was last charged 25 days ago and is due tomorrow, so it meets the charging notice
		// and the opt-out rule; 0002, charged 40 days ago, is past the 30-day purge.
		subscriber("923300000002", "SMS", 40, 5, 2);
		// 0003 last called 55 days ago, the usage notice day, and 0004 70 days ago, past the
		// 60-day usage purge.
		subscriber("923300000003", "SMS", 1, 55, 5);
		subscriber("923300000004", "SMS", 1, 70, 5);
		// 0005 (API) and 0006 (VB) were due yesterday, 0007 (VB) two days ago and 0008 is due in
		// three days.
		subscriber("923300000005", "API", 1, 1, -1);
		subscriber("923300000006", "VB", 1, 1, -1);
		subscriber("923300000007", "VB", 1, 1, -2);
		subscriber("923300000008", "SMS", 1, 1, 3);
		printed();
	}

	private static void subscriber(String cellno, String mode, Integer charged, Integer called, int next) throws Exception {
		// A null day count gives now() - INTERVAL NULL DAY, which is null, so the column stays
		// null; every row joined 100 days ago with status 100 on JAZZ service 1.
		dml("INSERT INTO subscriber (cellno, sub_dt, sub_mode, last_charge_dt, last_call_dt, next_charge_dt, status, op, service_id)"
				+ " VALUES (?, now() - INTERVAL 100 DAY, ?, now() - INTERVAL ? DAY, now() - INTERVAL ? DAY, now() + INTERVAL ? DAY, 100, 'JAZZ', 1)",
				cellno, mode, charged, called, next);
	}

	/** The cellnos that reached the stand-in in lines that start with the given request. */
	private static Set<String> served(String request) {
		// The TreeSet drops repeats, so a number requested twice counts once.
		Set<String> cellnos = new TreeSet<>();
		// (?m) lets ^ match at each line start, and the quoted prefix matches literally, so
		// served("sendSms ") takes 923300000001 from "sendSms cellno=923300000001 ...". Reading
		// printed() also clears it, so the next call sees only newer lines.
		Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(request) + "cellno=(\\d+)").matcher(printed());
		while (matcher.find()) {
			cellnos.add(matcher.group(1));
		}
		return cellnos;
	}

	private static Object unsubscribed() throws Exception {
		// The join keeps numbers with a history row and NOT IN drops any still in subscriber;
		// group_concat over no rows gives null.
		return value("SELECT group_concat(u.cellno, ':', u.unsub_mode, ':', h.unsub_mode ORDER BY u.cellno) FROM subscriber_unsub u"
				+ " JOIN subscriber_unsub_history h USING (cellno) WHERE u.cellno NOT IN (SELECT cellno FROM subscriber)");
	}

	@Test
	void optOutSmsGoesToSubscribersChargedTomorrow() throws Exception {
		new OptoutSMSScheduler().execute(null);
		// Only 0001 has its next charge tomorrow.
		assertEquals(Set.of("923300000001"), served("sendSms "));

		// a run that finds another one in progress sends nothing and leaves the flag to it
		Main.isOptinSMSRunning = true;
		try {
			new OptoutSMSScheduler().execute(null);
			// The first run's lines were drained by served(), so an empty set means the second run
			// sent nothing.
			assertEquals(Set.of(), served("sendSms "));
			assertTrue(Main.isOptinSMSRunning);
		} finally {
			Main.isOptinSMSRunning = false;
		}
	}

	@Test
	void apiSubscribersDueAreUnsubscribedByTheProgram() throws Exception {
		// Runs through main rather than execute; only API row 0005 is due, and its mode is API in
		// both tables.
		UnsubAPISubscribersScheduler.main(new String[0]);
		assertEquals(Set.of("923300000005"), served("unSubscribe "));
		assertEquals("923300000005:API:API", unsubscribed());
	}

	@Test
	void chargingPurgeNoticeGoesToThoseLastChargedExactlyTheIntervalAgo() throws Exception {
		// never charged: noticed on the one day the interval since subscribing ends
		subscriber("923300000009", "SMS", null, 1, 5);
		subscriber("923300000010", "SMS", null, 1, 5);
		// Both were never charged; moving 0010's subscription to 25 days ago puts it on its notice
		// day, while 0009, subscribed 100 days ago, is not noticed.
		sql("UPDATE subscriber SET sub_dt = now() - INTERVAL 25 DAY WHERE cellno = '923300000010'");

		new ChargingPurgingNotificationScheduler().execute(null);
		assertEquals(Set.of("923300000001", "923300000010"), served("sendSms "));
	}

	@Test
	void chargingPurgeMovesOverdueSubscribersOutAndTellsThem() throws Exception {
		new ChargingPurgingScheduler().execute(null);

		// Only 0002 is purged: it gets the CP_UNSUB_SMS text, moves to the unsub tables with
		// CR_PUR, gains a subscriber_sm row on JAZZ, and seven subscribers remain.
		String requests = printed();
		assertEquals(true, requests.contains("sendSms cellno=923300000002 smsKeyWord=CP_UNSUB_SMS"), requests);
		assertEquals("923300000002:CR_PUR:CR_PUR", unsubscribed());
		assertEquals("923300000002", value("SELECT group_concat(cellno) FROM subscriber_sm WHERE sm_dt IS NOT NULL AND op = 'JAZZ'"));
		assertEquals(7L, value("SELECT count(*) FROM subscriber"));
	}

	@Test
	void usagePurgeNoticeGoesToThoseLastCallingExactlyTheIntervalAgo() throws Exception {
		// never called: noticed on the one day the interval since subscribing ends
		subscriber("923300000009", "SMS", 1, null, 5);
		subscriber("923300000010", "SMS", 1, null, 5);
		// 0010 is moved to exactly 55 days since subscribing, the usage notice day, while 0009 is
		// not.
		sql("UPDATE subscriber SET sub_dt = now() - INTERVAL 55 DAY WHERE cellno = '923300000010'");

		new UsagePurgingNotificationScheduler().execute(null);
		assertEquals(Set.of("923300000003", "923300000010"), served("sendSms "));
	}

	@Test
	void usagePurgeUnsubscribesThoseSilentPastTheInterval() throws Exception {
		new UsagePurgingScheduler().execute(null);
		// Only 0004, silent for 70 days against the 60-day interval, is unsubscribed with USG_PUR;
		// 0003 at 55 days stays.
		assertEquals("923300000004:USG_PUR:USG_PUR", unsubscribed());
	}

	@Test
	void voiceBundleDueYesterdayIsUnsubscribedAndMarkedOnItsNewestHistoryRow() throws Exception {
		// An older OLD history row for 0006 has to survive unchanged beside the new VB row.
		sql("INSERT INTO subscriber_unsub_history (cellno, unsub_dt, unsub_mode) VALUES ('923300000006', now() - INTERVAL 10 DAY, 'OLD')");

		new VoiceBundleCheckScheduler().execute(null);

		// 0007 was due two days ago and 0005 is API, so neither is unsubscribed by this job.
		assertEquals(Set.of("923300000006"), served("unSubscribe "));
		assertEquals("VB", value("SELECT unsub_mode FROM subscriber_unsub WHERE cellno = '923300000006'"));
		assertEquals("OLD,VB", value("SELECT group_concat(unsub_mode ORDER BY unsub_dt) FROM subscriber_unsub_history"));
	}
}
