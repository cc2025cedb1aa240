/*
 * Drives the charging jobs directly with execute(null) or run(), instead of waiting for Quartz,
 * against MariaDB, Redis and the local HTTP server. ChargingScheduler archives old charge_process
 * rows and refills the table with due subscribers. ChargeProcessorSchedulerTimer starts a cycle
 * whose charges queue their SQL as text in a Redis set. ChargingQueryScheduler then runs that
 * queued SQL and moves the *_mem tables into their main tables. Before each test the queue, the
 * single service, every table used and the printed output are reset, so no state carries from one
 * test to the next.
 */
package com.cs.scheduler;

import static com.cs.TestSupport.clearQueue;
import static com.cs.TestSupport.dml;
import static com.cs.TestSupport.oneService;
import static com.cs.TestSupport.printed;
import static com.cs.TestSupport.queued;
import static com.cs.TestSupport.rows;
import static com.cs.TestSupport.sql;
import static com.cs.TestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.TestSupport;
import com.cs.common.Service;
import com.cs.executor.SendChargingThread;
import com.cs.main.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;
import standin.StandInServer;

class ChargingJobsTest {

	/**
	 * Name of this month's archive table, charge_03 in March for example; %02d pads the month to
	 * two digits.
	 */
	private static final String ARCHIVE = String.format("charge_%02d", LocalDate.now().getMonthValue());

	@BeforeAll
	static void servers() throws Exception {
		TestSupport.standIn();
		// Main runs once, so the response-code map it loads is there for the charging code;
		// TestSupport then clears its schedule.
		TestSupport.service();
	}

	@BeforeEach
	void clean() throws Exception {
		clearQueue();
		// Service 1 is reset with msg_resp_enable 0, interval 1 and type 0; the paid-charge test
		// builds its own Service with enable 100 instead.
		oneService(0, 1, 0);
		// Every table the jobs write is emptied, including this month's archive and access_token,
		// so the once-a-day check and token freshness start from nothing.
		sql("DELETE FROM subscriber", "TRUNCATE charge_process", "TRUNCATE " + ARCHIVE, "TRUNCATE charge_mem", "TRUNCATE subscriber_mem",
				"TRUNCATE daily_charge_attempts", "TRUNCATE daily_charge_attempts_mem", "TRUNCATE charged_cellnos",
				"TRUNCATE success_charge_detail", "TRUNCATE access_token");
		printed();
	}

	/** nextCharge: days from now to the next charge, or null for none. */
	private static void subscriber(String cellno, String mode, Integer nextCharge, int status, String op) throws Exception {
		// A null nextCharge gives now() + INTERVAL NULL DAY, which is null, so next_charge_dt is
		// stored null; every subscriber joined ten days ago and belongs to service 1.
		dml("INSERT INTO subscriber (cellno, sub_dt, sub_mode, next_charge_dt, status, op, service_id) VALUES (?,"
				+ " now() - INTERVAL 10 DAY, ?, now() + INTERVAL ? DAY, ?, ?, 1)", cellno, mode, nextCharge, status, op);
	}

	private static void freshToken(String token) throws Exception {
		// Writes token row 1 as updated just now with a 3600 expiry, the state in which a second
		// AccessTokenScheduler run in accessTokenIsAskedForOnlyWhenNoRowIsFresh asks for nothing.
		dml("INSERT INTO access_token (id, access_token, expires_in, last_updated) VALUES (1, ?, '3600', now())", token);
	}

	/**
	 * True when one queued statement contains every part; parts split across two statements do not
	 * count, and with no parts it is true whenever the set is not empty.
	 */
	private static boolean queuedWith(String... parts) {
		return queued().stream().anyMatch(statement -> {
			for (String part : parts) {
				if (!statement.contains(part)) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	void dailyResetArchivesAndRefillsWithDueSubscribersOnceADay() throws Exception {
		// Only 0001 (no next charge date) and 0002 (due yesterday) are to be loaded; each other
		// row differs from them in one field: due tomorrow, API mode, VB mode, status 200 or
		// another operator.
		subscriber("923200000001", "SMS", null, 100, "JAZZ");
		subscriber("923200000002", "IVR", -1, 100, "JAZZ");
		subscriber("923200000003", "SMS", 1, 100, "JAZZ");
		subscriber("923200000004", "API", -1, 100, "JAZZ");
		subscriber("923200000005", "VB", null, 100, "JAZZ");
		subscriber("923200000006", "SMS", null, 200, "JAZZ");
		subscriber("923200000007", "SMS", null, 100, "OTHER");
		// A charge_process row from yesterday, which the reset has to move into this month's
		// archive.
		sql("INSERT INTO charge_process (cellno, amount, stat, created) VALUES ('923200000099', 5, 100, now() - INTERVAL 1 DAY)");

		new ChargingScheduler().execute(null);

		assertEquals("923200000099", value("SELECT group_concat(cellno) FROM " + ARCHIVE));
		// Refilled rows start with stat 0, processed 0, the service's amount 5 and service id 1.
		assertEquals("923200000001,923200000002", value("SELECT group_concat(cellno ORDER BY cellno) FROM charge_process"
				+ " WHERE stat = 0 AND processed = 0 AND amount = 5 AND service_id = 1"));

		// once a row of today carries an outcome, a second run the same day changes nothing
		sql("UPDATE charge_process SET stat = -100 WHERE cellno = '923200000001'");
		new ChargingScheduler().execute(null);
		// The archive still holds only the row from the first run, and 0001 keeps its -100, so the
		// second run neither archived nor reloaded anything.
		assertEquals(1L, value("SELECT count(*) FROM " + ARCHIVE));
		assertEquals("923200000001:-100,923200000002:0",
				value("SELECT group_concat(cellno, ':', stat ORDER BY cellno) FROM charge_process"));
	}

	/** Open connections as the server counts them: MariaDB's or Redis's. */
	private static long dbConnections() throws Exception {
		// Threads_connected counts every client, including the connection rows() opens for this
		// query, so before and after values compare only while nothing else connects.
		return Long.parseLong(rows("SHOW STATUS LIKE 'Threads_connected'").get(0).get("Value").toString());
	}

	private static long redisConnections() {
		try (Jedis jedis = new Jedis(ConfigurationLoader.getProperty("REDIS_IP"))) {
			// CLIENT LIST returns one line per connected client, this Jedis included, so two
			// counts match when the code between them closes every Redis connection it opened.
			return jedis.clientList().lines().count();
		}
	}

	@Test
	void accessTokenIsAskedForOnlyWhenNoRowIsFresh() throws Exception {
		// A root-logger appender records what the job logs during this one run; finally removes
		// it, so later tests are not captured.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			new AccessTokenScheduler().execute(null);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}

		Object token = value("SELECT access_token FROM access_token WHERE id = 1");
		// The issued token has to appear in what the server printed but nowhere in the log text.
		assertTrue(printed().contains("updateToken issued " + token));
		assertFalse(log.toString().contains(token.toString()), log.toString());

		// With row 1 now fresh, a second run must not call updateToken or add a row.
		new AccessTokenScheduler().execute(null);
		assertFalse(printed().contains("updateToken"));
		assertEquals(1L, value("SELECT count(*) FROM access_token"));

		// a run that finds another one in progress leaves the flag to it
		Main.isAccessTokenRunning = true;
		try {
			new AccessTokenScheduler().execute(null);
			assertTrue(Main.isAccessTokenRunning);
		} finally {
			// Restored whatever the assertion does, so later runs are not skipped as if one were
			// in progress.
			Main.isAccessTokenRunning = false;
		}
	}

	@Test
	void chargingCycleChargesDueRowsAndTheDrainStoresTheOutcomes() throws Exception {
		// Both are due, so the reset loads them into charge_process before the cycle starts.
		subscriber("923200000001", "SMS", null, 100, "JAZZ");
		subscriber("923200000002", "SMS", -1, 100, "JAZZ");
		new ChargingScheduler().execute(null);

		// Taken before the cycle, so the check after it catches connections the cycle leaves open.
		long connections = dbConnections();
		// The cycle runs on its own thread, so the test polls the printed output until the end
		// alert shows.
		new ChargeProcessorSchedulerTimer().execute(null);
		String served = waitForCycleEnd();
		assertTrue(dbConnections() <= connections, "database connections left open by the cycle");

		// Start alerts go out by SMS and email, and each charging call carries the amount with two
		// decimals and the configured partner and product.
		assertTrue(served.contains("alert sms to=923000000001 extension=7272 text=Khushaal Aamdani charging cycle has been started"));
		assertTrue(served.contains("alert email subject=Khushaal Aamdani | Charging Cycle Alert"));
		assertTrue(served.contains("kz_charging cellno=923200000001 amount=5.00 partnerID=partner1 productID=product1"));
		assertTrue(served.contains("kz_charging cellno=923200000002 amount=5.00"));
		// Both rows are marked processed with stat 50 and get a charged_cellnos row with status 0,
		// while their outcomes wait in Redis as SQL text.
		assertEquals(2L, value("SELECT count(*) FROM charge_process WHERE processed = 1 AND stat = 50"));
		assertEquals(2L, value("SELECT count(*) FROM charged_cellnos WHERE status = 0"));
		// The server answers Insufficient balance, which the response-code map turns into 101, so
		// the queued charge_mem insert carries stat -100 and code 101.
		assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000001'", "-100, '101'", "Insufficient balance"));
		assertTrue(queuedWith("INSERT INTO daily_charge_attempts_mem", "'923200000002'", "kz_charging", ",101,"));

		// the next cycle is set ten minutes ahead
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		List<? extends Trigger> triggers = scheduler.getTriggersOfJob(new JobKey("jobC", "group1"));
		// Milliseconds until jobC fires next; the 8 to 10 minute range leaves room for the time
		// spent after the trigger was set.
		long ahead = triggers.get(0).getNextFireTime().getTime() - System.currentTimeMillis();
		assertTrue(ahead > 8 * 60_000 && ahead <= 10 * 60_000, "next cycle in " + ahead + " ms");
		// Cleared so the rescheduled cycle cannot fire during later tests.
		scheduler.clear();

		new ChargingQueryScheduler().execute(null);

		// After the drain, both rows hold the queued outcome, with retry_count 1 after this first
		// attempt.
		assertEquals(2L, value("SELECT count(*) FROM charge_process WHERE stat = -100 AND error_code = '101'"
				+ " AND message = 'Insufficient balance' AND retry_count = 1"));
		assertEquals("923200000001:101,923200000002:101",
				value("SELECT group_concat(cell_no, ':', response_code ORDER BY cell_no) FROM daily_charge_attempts"));
		// The Redis set and all three mem tables end empty.
		assertTrue(queued().isEmpty());
		assertEquals(0L, value("SELECT (SELECT count(*) FROM charge_mem) + (SELECT count(*) FROM subscriber_mem)"
				+ " + (SELECT count(*) FROM daily_charge_attempts_mem)"));
	}

	/**
	 * Polls every 500 ms for up to 120 rounds, about one minute, until has been ended appears; one
	 * more 500 ms wait then collects lines printed just after the end alert. If the alert never
	 * comes, it returns what it has.
	 */
	private static String waitForCycleEnd() throws InterruptedException {
		StringBuilder served = new StringBuilder();
		for (int i = 0; i < 120 && !served.toString().contains("has been ended"); i++) {
			Thread.sleep(500);
			served.append(printed());
		}
		Thread.sleep(500);
		return served.append(printed()).toString();
	}

	@Test
	void paidChargeQueuesTheSuccessAndSendsTheSmsOnEachIntervalHit() throws Exception {
		// Adds a handler on the shared server that answers every charge with code 100 and
		// IS_SUCCESS_CHARGE Y; finally removes it, so later tests get the earlier answer again.
		HttpServer server = TestSupport.standIn();
		server.createContext("/tp/kz_charging",
				exchange -> StandInServer.reply(exchange, "{\"responseCode\":100,\"IS_SUCCESS_CHARGE\":\"Y\",\"message\":\"Success\"}"));
		try {
			freshToken("paid-token");
			// Built by hand rather than read from the table: SMS replies enabled with 100, type
			// 10, interval 2.
			Service service = new Service();
			service.setId(1);
			service.setAmount("5");
			service.setInsuranceAmount("2");
			service.setChargeInterval(1);
			service.setMsgRespEnable(100);
			service.setMsgRespType(10);
			service.setMsgRespInterval(2);
			subscriber("923200000011", "SMS", null, 100, "JAZZ");
			subscriber("923200000012", "SMS", null, 100, "JAZZ");
			// 0011 has been charged 0 times and 0012 once; this charge brings them to 1 and 2.
			// With interval 2 only 0012 hits the interval, so it alone gets the SMS and status
			// 100, and 0011 is set back to status 0.
			sql("INSERT INTO charged_cellnos (cellno, charge_count, status) VALUES ('923200000011', 0, 0), ('923200000012', 1, 0)");

			// Redis clients counted before the two charges must match the count after, so each
			// charge closes the connection it opens to queue its statements.
			long connections = redisConnections();
			// Calling run() directly charges on the test thread, so its requests and queued
			// statements exist by the next line.
			new SendChargingThread("923200000011", service, "paid-token", "5.00", 1).run();
			new SendChargingThread("923200000012", service, "paid-token", "5.00", 2).run();
			assertEquals(connections, redisConnections());
			// interval 0 sets no spacing: the SMS goes out on every success
			subscriber("923200000013", "SMS", null, 100, "JAZZ");
			service.setMsgRespInterval(0);
			new SendChargingThread("923200000013", service, "paid-token", "5.00", 3).run();

			String served = printed();
			// Tomorrow as dd/MM/yyyy, the next charge date the SMS has to carry for a one-day
			// charge interval; 86,400,000 ms is one day.
			String tomorrow = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 86_400_000L));
			assertFalse(served.contains("sendSms cellno=923200000011"));
			assertTrue(served.contains("sendSms cellno=923200000012 smsKeyWord=charging_success_sms amount=5 insuranceAmount=2 nextChargedt=" + tomorrow));
			assertTrue(served.contains("sendSms cellno=923200000013 smsKeyWord=charging_success_sms"));
			// With interval 0, 0013 gets the SMS and status 100 even though it has no
			// charged_cellnos row.
			assertTrue(queuedWith("UPDATE charged_cellnos", "status=100", "'923200000013'"));
			// Spot checks of the queued inserts and updates; after the drain, all three charges
			// appear in success_charge_detail.
			assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000011'", ", 100, '100'"));
			assertTrue(queuedWith("INSERT INTO subscriber_mem", "'923200000012'"));
			assertTrue(queuedWith("UPDATE charged_cellnos", "status=100", "'923200000012'"));
			assertTrue(queuedWith("UPDATE charged_cellnos", "status=0", "'923200000011'"));
			assertTrue(queuedWith("INSERT INTO success_charge_detail", "'923200000011'"));

			new ChargingQueryScheduler().execute(null);

			List<Map<String, Object>> charged = rows("SELECT datediff(next_charge_dt, now()) AS next, date(last_charge_dt) = curdate() AS today"
					+ " FROM subscriber WHERE cellno = '923200000011'");
			// After the drain, 0011's next charge is one day ahead and its last charge is today,
			// taken from the subscriber_mem row its success queued.
			assertEquals(1L, ((Number) charged.get(0).get("next")).longValue());
			assertEquals(1L, ((Number) charged.get(0).get("today")).longValue());
			// charge_count rises by one per success and status follows the interval hit; 0013 had
			// no row and gains none.
			assertEquals("923200000011:1:0,923200000012:2:100",
					value("SELECT group_concat(cellno, ':', charge_count, ':', status ORDER BY cellno) FROM charged_cellnos"));
			assertEquals(3L, value("SELECT count(*) FROM success_charge_detail WHERE response_code = '100' AND amount = 5"));
		} finally {
			server.removeContext("/tp/kz_charging");
		}
	}

	@Test
	void rowChecksRecordEachFailureUnderItsOwnCellnoAndChargeNothing() throws Exception {
		freshToken("check-token");
		subscriber("923200000025", "SMS", 1, 100, "JAZZ");
		// Five pending rows each break one rule: no amount, no cellno, unknown service 99, next
		// charge tomorrow, and no service id. The sixth is already processed with stat 100 and
		// must be left alone.
		sql("INSERT INTO charge_process (cellno, amount, stat, processed, service_id, created) VALUES"
				+ " ('923200000023', NULL, 0, 0, 1, now()),"
				+ " (NULL, 5, 0, 0, 1, now()),"
				+ " ('923200000024', 5, 0, 0, 99, now()),"
				+ " ('923200000025', 5, 0, 0, 1, now()),"
				+ " ('923200000021', 5, 0, 0, NULL, now()),"
				+ " ('923200000026', 5, 100, 1, 1, now())");

		// Runs the row checks on the test thread; every failing row is queued as a failure instead
		// of being charged.
		new ChargingThread().run();

		// each failure carries its own row's service, and none when the row names none
		assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000023'", ", 314,1,", "amount is Null"));
		// Codes and messages pair as the assertions show: 314 null amount, 312 null service id,
		// 313 null cellno, 315 unknown service, 302 already charged.
		assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000021'", ", 312,0,", "Service id is Null"));
		assertTrue(queuedWith("INSERT INTO charge_mem", ", 313,", "cellno is Null"));
		assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000024'", ", 315,", "service is Null"));
		assertTrue(queuedWith("INSERT INTO charge_mem", "'923200000025'", ", 302,", "already charged"));
		// Exactly five statements, none for the processed row, and no charging request reached the
		// server.
		assertEquals(5, queued().size());
		assertFalse(printed().contains("kz_charging"));
		// Every checked row was set to stat 50; only the processed row keeps stat 100 and
		// processed 1.
		assertEquals("923200000026:100:1", value("SELECT group_concat(cellno, ':', stat, ':', processed) FROM charge_process WHERE stat <> 50"));
		// Clears the scheduler, so nothing this run scheduled fires during later tests.
		new StdSchedulerFactory().getScheduler().clear();
	}

	@Test
	void drainAppliesTheGraceRuleAndLeavesTheMemTablesWhenNothingIsQueued() throws Exception {
		subscriber("923200000031", "SMS", null, 100, "JAZZ");
		subscriber("923200000032", "SMS", null, 100, "JAZZ");
		subscriber("923200000033", "SMS", null, 100, "JAZZ");
		// 0031 gets a subscriber_mem row written directly; 0032's grace expired yesterday and
		// 0033's five days ago.
		sql("UPDATE subscriber SET grace_expire_dt = now() - INTERVAL 1 DAY WHERE cellno = '923200000032'",
				"UPDATE subscriber SET grace_expire_dt = now() - INTERVAL 5 DAY WHERE cellno = '923200000033'",
				"INSERT INTO subscriber_mem (cellno, next_charge_dt, last_charge_dt, service_id, charge_attempt_dt)"
						+ " VALUES ('923200000031', curdate() + INTERVAL 1 DAY, now(), 1, now())");

		// With an empty Redis set, the drain leaves subscriber_mem untouched, and it still has to
		// close its Redis connection.
		long connections = redisConnections();
		new ChargingQueryScheduler().execute(null);
		assertEquals(1L, value("SELECT count(*) FROM subscriber_mem"));
		assertEquals(connections, redisConnections());

		// Both inserts go into the set the drain reads, named by REDIS_KEY.
		try (Jedis jedis = new Jedis(ConfigurationLoader.getProperty("REDIS_IP"))) {
			// queued as the charging job queues its statements: as text, which the drain runs as it is
			jedis.sadd(ConfigurationLoader.getProperty("REDIS_KEY"), "INSERT INTO subscriber_mem (cellno, next_charge_dt, last_charge_dt,"
					+ " service_id, charge_attempt_dt) VALUES ('923200000032', curdate() + INTERVAL 1 DAY, now(), 1, now())",
					"INSERT INTO subscriber_mem (cellno, next_charge_dt, last_charge_dt, service_id, charge_attempt_dt)"
							+ " VALUES ('923200000033', curdate() + INTERVAL 1 DAY, now(), 1, now())");
		}
		// This drain runs the two queued inserts and then applies all three subscriber_mem rows.
		// Hours to the grace end divided by 24 and rounded keep a few seconds of run time from
		// shifting a value by a day.
		new ChargingQueryScheduler().execute(null);

		// first charge: 3 days; expired 1 day ago, within the 2-day grant: 2 days; expired 5 days ago: 3 days
		assertEquals("923200000031:3,923200000032:2,923200000033:3", value("SELECT group_concat(cellno, ':',"
				+ " round(timestampdiff(HOUR, now(), grace_expire_dt) / 24) ORDER BY cellno) FROM subscriber"));
		// Applied rows are removed from subscriber_mem.
		assertEquals(0L, value("SELECT count(*) FROM subscriber_mem"));
	}
}
