package com.cs;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.main.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;
import standin.StandInServer;

/**
 * Shared by the tests: the stand-in server started once in this JVM, what it and the programs
 * print, the service started once, and SQL and Redis access on the real MariaDB and Redis.
 */
public final class TestSupport {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static HttpServer standIn;
	private static boolean serviceStarted;

	private TestSupport() {
	}

	/** Starts the stand-ins and records everything printed on System.out from then on. */
	public static synchronized HttpServer standIn() throws Exception {
		if (standIn == null) {
			PrintStream original = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					synchronized (printed) {
						printed.write(b);
					}
					original.write(b);
				}
			}, true));
			standIn = StandInServer.start();
		}
		return standIn;
	}

	/** What was printed since the last call, so each test sees only its own requests. */
	public static String printed() {
		synchronized (printed) {
			String text = printed.toString();
			printed.reset();
			return text;
		}
	}

	/** Runs Main once, as the service starts, then clears its schedule so no cron fires mid-test. */
	public static synchronized void service() throws Exception {
		if (!serviceStarted) {
			StdSchedulerFactory factory = new StdSchedulerFactory();
			factory.getScheduler().clear();
			Main.main(new String[0]);
			factory.getScheduler().clear();
			serviceStarted = true;
		}
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection(ConfigurationLoader.getProperty("db.url"), ConfigurationLoader.getProperty("db.user"),
				ConfigurationLoader.getProperty("db.password"));
	}

	public static void sql(String... statements) throws Exception {
		try (Connection conn = db()) {
			for (String statement : statements) {
				DBHelper.getInstance().executeDml(statement, conn);
			}
		}
	}

	public static void dml(String statement, Object... params) throws Exception {
		try (Connection conn = db()) {
			DBHelper.getInstance().executeDml(statement, conn, params);
		}
	}

	public static List<Map<String, Object>> rows(String query, Object... params) throws Exception {
		try (Connection conn = db()) {
			return DBHelper.getInstance().query(query, conn, params);
		}
	}

	public static Object value(String query, Object... params) throws Exception {
		try (Connection conn = db()) {
			return DBHelper.getInstance().singleResult(query, conn, params);
		}
	}

	public static Set<String> queued() {
		try (Jedis jedis = new Jedis(ConfigurationLoader.getProperty("REDIS_IP"))) {
			return jedis.smembers(ConfigurationLoader.getProperty("REDIS_KEY"));
		}
	}

	public static void clearQueue() {
		try (Jedis jedis = new Jedis(ConfigurationLoader.getProperty("REDIS_IP"))) {
			jedis.del(ConfigurationLoader.getProperty("REDIS_KEY"));
		}
	}

	/** One service, id 1, amount 5, of the configured operator. */
	public static void oneService(int msgRespEnable, int msgRespInterval, int msgRespType) throws Exception {
		sql("DELETE FROM service");
		dml("INSERT INTO service (id, srvcname, shortcode, amount, insurance_amount, charge_interval, op_name,"
				+ " msg_resp_enable, msg_resp_interval, msg_resp_type) VALUES (1, 'Khushaal', '7272', '5', '2', 1, 'JAZZ', ?, ?, ?)", msgRespEnable, msgRespInterval,
				msgRespType);
	}
}
