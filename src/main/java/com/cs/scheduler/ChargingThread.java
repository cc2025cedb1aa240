/*
 * Runs one charging cycle over the charge_process table. It first resets leftover rows and loads
 * the service table into a shared static map. It then repeatedly pulls chunks of rows sized to the
 * free room in its own thread pool's queue, and submits each valid row as a SendChargingThread.
 * Rows that fail a check are not charged; an INSERT for charge_mem is added to a Redis set
 * instead. Flags on Main keep the cycle apart from the daily reset, and the finally block sends
 * SMS and mail alerts, closes the connection and schedules the next cycle about ten minutes later.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.DatabaseException;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.common.RedisConnectionManager;
import com.cs.common.Service;
import com.cs.executor.SendChargingThread;
import com.cs.main.Main;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import redis.clients.jedis.Jedis;

/**
 * Each instance owns its own pool and connection, while the services map is static and shared by
 * all instances.
 */
public class ChargingThread implements Runnable
{

	private static final Logger logger = Logger.getLogger(ChargingThread.class);
	/**
	 * Shared by all helper methods; each one reopens it through getConnection when it is null or
	 * closed.
	 */
	private Connection conn;
	private ThreadPoolExecutor executor;
	/**
	 * Used as both the core and maximum pool size, so the pool runs exactly tps worker threads; a
	 * missing TPS property makes Integer.valueOf throw while the object is constructed.
	 */
	private int tps = Integer.valueOf(ConfigurationLoader.getProperty("TPS"));
	/**
	 * The queue target is tps times this value, e.g. 50 * 100 = 5000 queued tasks.
	 */
	private final int QUEUE_CAP_MULTIPLIER = Integer.valueOf(ConfigurationLoader.getProperty("QUEUE_CAP_MULTIPLIER", "100"));
	/**
	 * Overwritten in run() before every fetch, so the configured value only matters until the
	 * first chunk is sized.
	 */
	private Integer burstChunkSize = Integer.valueOf(ConfigurationLoader.getProperty("BURST_CHUNK_SIZE"));
	/**
	 * Serves three purposes: the wait while the queue is too full, the minimum length of one chunk
	 * iteration, and, multiplied by ten, the wait between reconnect attempts (60000 ms default
	 * gives 600000 ms).
	 */
	private static Long burstDelay = Long.parseLong(ConfigurationLoader.getProperty("SJE_BURST_DELAY", "60000"));
	/**
	 * Keyed by service id. setServices only adds or replaces entries and never removes any, so
	 * services deleted from the table stay here from earlier cycles.
	 */
	public static Map<Integer, Service> services = new HashMap<Integer, Service>();
	/**
	 * Holds the service of the row being processed; the per-row catch in run() reads it, so an
	 * early failure reports the previous row's service.
	 */
	private Service service = new Service();
	private Jedis jedis = null;
	String redis_key = ConfigurationLoader.getProperty("REDIS_KEY");
	String accessTokenTable = ConfigurationLoader.getProperty("ACCESS_TOKEN_TABLE");
	/**
	 * Minimum milliseconds between throttling pauses when every pool thread is busy.
	 */
	private static int threadDelay = Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE", "100"));
	
	public ChargingThread()
	{
		logger.info("###### ChargingThread ChargingThread() ");
		// The queue has no capacity bound, so run() enforces its own limit by reading queue.size()
		// before each fetch; conn is still null at this point, so getConnection opens a new one.
		executor = new ThreadPoolExecutor(this.tps, this.tps, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
				new SmsJobThreadFactory("STP-J"), new RejectedExecutionHandlerImpl());
		conn = getConnection();
	}

	/**
	 * Names threads prefix-T1, prefix-T2 and so on, using a counter kept per factory instance.
	 */
	private class SmsJobThreadFactory implements ThreadFactory
	{
		private final String name;
		private final AtomicInteger integer = new AtomicInteger(1);

		public SmsJobThreadFactory(String name)
		{
			logger.info("###### SmsJobThreadFactory SmsJobThreadFactory() ");
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r)
		{
			logger.info("###### SmsJobThreadFactory newThread() ");
			return new Thread(r, name + "-T" + integer.getAndIncrement());
		}
	}

	/**
	 * A rejected task is only logged; no charge_mem record is written for it.
	 */
	private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler
	{
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
		{
			logger.info("###### RejectedExecutionHandlerImpl rejectedExecution() ");
			logger.error("=> thread rejected: " + r.toString());
		}
	}

	/**
	 * Order matters: leftover rows are reset, services are loaded, and then chunks are fetched
	 * until a fetch returns nothing.
	 */
	@Override
	public void run()
	{
		try
		{
			logger.info("###### ChargingThread run() ");
			// check if daily reset run is running
			if (Main.isDailyResetRunning)
			{
				logger.info("Daily Reset is Running..");
				logger.info("###### ChargingThread run() already running ");
				// Returning here still runs the finally block, so alerts go out, the connection is
				// closed and the next cycle is scheduled even though nothing was charged.
				return;
			}

			// charge process execution
			Main.isChargingProcessRunning = true;

			// Rows still un-attempted from an earlier cycle (processed=0, stat=0) are moved to
			// stat=-100 so that they are fetched as retries.
			int un_attempt_count = this.getUnAttemptRequestsCount();
			if (un_attempt_count > 0)
			{

				DBHelper.getInstance().executeDml("UPDATE charge_process set stat=-100 where processed=0 and stat=0", conn);
			}

			// Returns 0 on a database error as well. With no pending retries, rows with stat 0 or
			// -100 that were marked processed are reopened; e.g. after the move above turns 3 rows
			// into retries, the count is 3 and nothing is reopened.
			int failed_requests_count = this.getFailedRequestsCount();
			if (failed_requests_count == 0)
			{
				DBHelper.getInstance().executeDml("UPDATE charge_process set processed=0 where (stat=0 or stat=-100)", conn);
			}
			// Must run before the loop because every row check looks up this map.
			this.setServices();

			// loop until no more records are fetched
			List<Map<String, Object>> subscriberChunk = null;
			// The cast holds because the constructor supplied a LinkedBlockingQueue.
			LinkedBlockingQueue<Runnable> queue = (LinkedBlockingQueue<Runnable>) executor.getQueue();
			// Ends only when a fetch returns an empty list; if the first iteration fails before
			// any fetch, subscriberChunk stays null and the loop tries again.
			do
			{
				try
				{
					logger.info("###### ChargingThread run()  first do loop");
					Integer queue_size = 0, max_queue_size = 0;
					Long startTime = System.currentTimeMillis();
					// Waits until the free room is at least a quarter of the target. With tps 50
					// and a multiplier of 100, the target is 5000: a queue of 4000 leaves 1000,
					// which is below 1250, so it sleeps; a queue of 3000 leaves 2000, so 2000 rows
					// are fetched.
					do
					{
						queue_size = queue.size();
						logger.info("###### ChargingThread run() second DO loop ");
						max_queue_size = this.tps * this.QUEUE_CAP_MULTIPLIER;
						this.burstChunkSize = queue_size < max_queue_size ? (max_queue_size - queue_size) : 0;
						logger.info(
								"next chunk calculation: " + queue_size + " < " + max_queue_size + " ? " + max_queue_size + " - " + queue_size + " :  0 = "
										+ this.burstChunkSize);
						if (this.burstChunkSize <= 0)
						{
							logger.info("charging executor pool queue EXHAUSTED, waiting: " + this.burstDelay + "ms...");
							Thread.sleep(this.burstDelay);
						}
						else if (this.burstChunkSize > 0 && (this.burstChunkSize < Math.floor(max_queue_size / 4)))
						{
							logger.info("burst chunk size too small, waiting: " + this.burstDelay + "ms...");
							Thread.sleep(this.burstDelay);
						}

					} while (this.burstChunkSize <= 0 ? true : (this.burstChunkSize > 0 && (this.burstChunkSize < Math.floor(max_queue_size / 4))));

					// getConnection returns null when it cannot connect, so the loop keeps
					// retrying until a usable connection is obtained.
					while (conn == null || conn.isClosed())
					{
						logger.info(" db connection lost, waiting: " + (this.burstDelay * 10) + "ms to get a new db conn...");
						Thread.sleep(this.burstDelay * 10);
						conn = this.getConnection();
					}

					// The returned rows are already marked processed=1, stat=50 by getNextBurst
					// before any of them is charged.
					subscriberChunk = this.getNextBurst(this.burstChunkSize);

					Integer subscriberCount = subscriberChunk.size();
					logger.info(" tps: " + this.tps + ", active threads: " + executor.getActiveCount() + ", queue size: " + queue_size
							+", next chunk size: " + this.burstChunkSize);
					// get access token from db and assign here
					String access_token = this.getToken();

					String msisdn = null;
					int charge_id = 0;
					int service_id = 0;
					String amount = null;

					// Start of the throttling window; it is reset each time the pool is found
					// saturated.
					Long chunkStartTime = System.currentTimeMillis();
					logger.info("###### ChargingThread run()  chuck start time");
					for (Map<String, Object> map : subscriberChunk)
					{
						try
						{
							// each check below records the outcome under this row's own cellno and service
							msisdn = (String) map.get("cellno");
							// Falls back to an empty Service so the null checks below can still
							// call getAmount and getId when service_id is null or unknown.
							this.service = services.getOrDefault(map.get("service_id"), new Service());
							// check if id is null
								if (map.get("id") == null)
								{
									logger.info("charge id is null");
									updateResponse(-100, "311", msisdn, service.getAmount(), service.getId(), "Charge Id is Null");
									continue;
								}
								else
								{
									// The cast requires an Integer value; any other type throws,
									// and the row is reported with code 420 by the catch below.
									charge_id = (int) map.get("id");
								}

								// check if service id is null then update status in
								// response table
								if (map.get("service_id") == null)
								{
									logger.info("service id is null for chargeId: " + charge_id);
									updateResponse(-100, "312", msisdn, service.getAmount(), service.getId(), "Service id is Null");
									continue;
								}

								// check if cellno is null then update status in
								// response table
								if (map.get("cellno") == null)
								{
									logger.info("cellno is null for chargeId: " + charge_id);
									updateResponse(-100, "313", msisdn, service.getAmount(), service.getId(), "cellno is Null");
									continue;
								}
								// get service id and cellno values from map
								service_id = (int) map.get("service_id");
								msisdn = (String) map.get("cellno");

								// check if amount is null then update status in
								// response table
								if (map.get("amount") == null)
								{
									logger.info("cellno: " + msisdn + " ,amount is null for chargeId: " + charge_id);
									updateResponse(-100, "314", msisdn, service.getAmount(), service.getId(), "amount is Null");
									continue;
								}

								// check if service does not exist then update status
								// in response table
								if (services.get(service_id) == null)
								{
									logger.info("cellno: " + msisdn + " ,service is null for chargeId: " + charge_id);
									updateResponse(-100, "315", msisdn, service.getAmount(), service.getId(), "service is Null");
									continue;
								}
								else
								{
									// Now the row's own service, so charging and error reports use
									// its settings.
									this.service = services.get(service_id);
								}

								// check if access token is null then update status
								// in response table
								if (access_token == null)
								{
									logger.info("cellno: " + msisdn + " ,access token is null for chargeId: " + charge_id);
									updateResponse(-100, "500", msisdn, service.getAmount(), service.getId(), "access token is Null");
									continue;
								}
								else
								{
									// The row's amount, not the service's amount, is what gets
									// charged; it is sent as the BigDecimal's text, e.g. 2.39
									// becomes "2.39".
									BigDecimal amountd = (BigDecimal) map.get("amount");
									amount = "" + amountd;
									logger.info("cellno: " + msisdn + " ,access token is present");
								}

								// Also returns "N" when the query fails, so a database error here
								// is reported as code 302.
								String isValidToCharge = this.isValidtoCharge(msisdn);
								if (isValidToCharge.equalsIgnoreCase("N"))
								{
									logger.info("cellno: " + msisdn + ", unsubscribed from service or already charged.");
									updateResponse(-100, "302", msisdn, service.getAmount(), service.getId(), "unsubscribed from service or already charged");
									continue;
								}
								else
								{
									// The upsert must run first so that the select below finds a
									// status=0 row; if none is found, toString throws and the row
									// is reported with code 420.
									logger.info("###### ChargingThread run() update ChargedMsisdnStatus ");
									// Update charged msisdns table
									this.updateChargedMsisdnStatus(msisdn);

									// execute to the pool
									Integer chargeSuccessCount = Integer.parseInt(DBHelper.getInstance().singleResult(
												"select charge_count from charged_cellnos where cellno=? and status=0", conn, msisdn).toString());
									// Passes the stored charge_count plus one, e.g. a stored 2
									// becomes 3.
									executor.execute(new SendChargingThread(msisdn, service, access_token, amount, chargeSuccessCount + 1));

									// pause when all pool threads are busy
									if (executor.getActiveCount() == tps)
									{
										// Makes sure at least threadDelay ms pass per saturated
										// window, e.g. threadDelay 100 with 30 ms elapsed sleeps
										// for 70 ms.
										long timeDiff = new Date().getTime() - chunkStartTime;
										if (timeDiff < threadDelay)
										{
											Thread.sleep(threadDelay - timeDiff);
										}
										chunkStartTime = System.currentTimeMillis();
									}
								}

								logger.info("charging: " + ", active threads: " + executor.getActiveCount() + ", queue size: " + queue.size() + ", chunk size:"
										+ subscriberCount + ", submitted " + subscriberCount + " threads...");
						}
						catch (Exception e)
						{
							// Uses whatever msisdn and service were last assigned, which may
							// belong to this row or an earlier one if the failure came early.
							updateResponse(-100, "420", msisdn, service.getAmount(), service.getId(), e.getMessage());
							logger.error(e.getMessage(), e);
						}

					}	

					logger.info("charging: " + ", active threads: " + executor.getActiveCount() + ", queue size: " + queue.size() + ", chunk size:"
							+ subscriberCount + ", submitted " + subscriberCount + " threads...");

					Long endTime = System.currentTimeMillis();
					// Measured from startTime, so the time spent waiting for queue room counts
					// toward the chunk's duration.
					Long iterationDuration = (endTime - startTime);
					logger.info(" burst start time: " + startTime + ", burst end time: " + endTime + ", duration: " + iterationDuration);

					// wait if processed faster then SJE_BURST_DELAY ms
					if (this.burstDelay > iterationDuration)
					{
						logger.info("burst thread sleep:" + (this.burstDelay - iterationDuration) + " ms!!!");
						Thread.sleep(this.burstDelay - iterationDuration);
					}
				}
				catch (Exception e)
				{
					// A failed iteration is only logged; the loop continues using the previous
					// subscriberChunk value.
					logger.error(e.getMessage(), e);
				}
			} while ((subscriberChunk == null) ? true : (subscriberChunk != null && subscriberChunk.size() > 0));
		}

		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		
		
		finally{
			// Records when the cycle ended, in hour-first then day/month/year form, for the alert
			// text.
			String chargingSMSDate = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(Calendar.getInstance().getTime());
			logger.info("Charging Cycle SMS END Date = " + chargingSMSDate);
			String subject = "Khushaal Aamdani | Charging Cycle Alert";
			String message = "Khushaal Aamdani charging cycle has been ended at "+chargingSMSDate+".";
			try{
				ChargeProcessorSchedulerTimer.sendSMS(message);
			}catch(Exception e){
				// An SMS failure only prints its stack trace, so the mail alert and the cleanup
				// below still run.
				e.printStackTrace();
			}
			
			try
			{
				// Subject and message are URL-encoded as UTF-8 before they are appended to the
				// configured URL.
				String url = ConfigurationLoader.getProperty("SEND_EMAIL_ALERT_URL") + URLEncoder.encode(subject, StandardCharsets.UTF_8.toString()) + "&msg="
						+ URLEncoder.encode(message, StandardCharsets.UTF_8.toString()) + "&password=YOUR_PASSWORD";

				ChargeProcessorSchedulerTimer.sendMail(url);
			}
			catch (Exception ex)
			{
				logger.info(ex.getMessage());
			}
			
			// charging stopped
			Main.isChargingProcessRunning = false;
			// close connection
			Helper.closeConnection(this.conn);
			
			
			
			// ReScheduling
			logger.info("ResetCP Cron ");
			// Rescheduling is in the finally block, so it happens after failures and early returns
			// as well.
			Main.executeCpCron(ChargingThread.getCpTime());
		}	
	}

	/**
	 * A new cellno is inserted with charge_count 0; an existing one keeps its count and only has
	 * its status reset to 0. Errors are logged, not thrown.
	 */
	private void updateChargedMsisdnStatus(String msisdn)
	{
		try
		{
			logger.info("###### ChargingThread updateChargedMsisdnStatus() ");
			if (conn == null || conn.isClosed())
			{
				conn = getConnection();
			}
			// Inserting msisdn data in the table
			String query = "INSERT INTO charged_cellnos (cellno,charge_count,status) VALUES(?,0,0) ON DUPLICATE KEY UPDATE status=0";
			DBHelper.getInstance().executeDml(query, conn, msisdn);
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * creates next burst list to be processed by the executor
	 */
	private List<Map<String, Object>> getNextBurst(Integer limit) throws Exception
	{
		// Un-attempted rows (stat=0) are tried first; retries (stat=-100) are fetched only when
		// none remain. Each query comes either from service_config or from the built-in text.
		logger.info("###### ChargingThread getNextBurst() ");
		logger.info("getting list of records from charge_process which are to be charged...");
		String query = "";
		if (ConfigurationLoader.getProperty("is_db_config").equals("1"))
		{
			try (Connection configConn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("db_url_config"),
					ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password")))
			{
				query = (String) DBHelper.getInstance().singleResult("select db_query from service_config where parameter_name = ?",
								configConn,
								"un_attempt_chunk");

				// The stored query must end so that appending the limit is valid SQL, e.g. a limit
				// of 2000 turns it into "... 2000 FOR UPDATE".
				query = query + " " + limit + " FOR UPDATE";
				logger.info("Query From DB : " + query);

			}
			catch (DatabaseException | SQLException | com.cs.common.DatabaseException e)
			{
				logger.info("Issue with DB Query");
				logger.info(e.getMessage());
				ChargeProcessorSchedulerTimer.sendSMS("There is an issue with your un_attempt_chunk Query, Khushaal Aamdani");
				// without its query there is no chunk: the cycle ends and the next one tries again
				return new ArrayList<Map<String, Object>>();
			}
		}
		else
		{
			query = "Select * from charge_process WHERE processed=0 and stat=0 order by id limit " + limit + " FOR UPDATE";
		}
		// Uses the run connection, not configConn, which has already been closed by
		// try-with-resources at this point.
		List<Map<String, Object>> result = DBHelper.getInstance().query(query, conn);

		if (result.size() > 0)
		{
			logger.debug(
					"chunk update query for records which are not charged: UPDATE charge_process SET processed = 1, stat=50 WHERE processed=0 and (stat=0 or stat=-100) AND id BETWEEN "
							+ result.get(0).get("id") + " AND " + result.get(result.size() - 1).get("id"));
			// The first and last ids bound the chunk, which assumes the rows come back ordered by
			// id, as the built-in query ensures.
			DBHelper.getInstance().executeDml("UPDATE charge_process SET processed = 1, stat=50 WHERE processed=0 AND stat=0 AND id BETWEEN "
					+ result.get(0).get("id") + " AND " + result.get(result.size() - 1).get("id"), conn);
			logger.debug("job_id:, db_rec size: " + result.size());
			return result;
		}

		logger.info("getting list of records from charge_process which have failed charging...");
		// Select failed tx from charge_process

		if (ConfigurationLoader.getProperty("is_db_config").equals("1"))
		{
			try (Connection configConn = DBConnectionManager.getInstance().getConnection(ConfigurationLoader.getProperty("db_url_config"),
					ConfigurationLoader.getProperty("db.user"), ConfigurationLoader.getProperty("db.password")))
			{
				query = (String) DBHelper.getInstance().singleResult("select db_query from service_config where parameter_name = ?",
								configConn,
								"failure_chunk");
				query = query + " " + limit + " FOR UPDATE";
				logger.info("Query From DB : " + query);

			}
			catch (DatabaseException | SQLException | com.cs.common.DatabaseException e)
			{
				logger.info("Issue with DB Query");
				logger.info(e.getMessage());
				ChargeProcessorSchedulerTimer.sendSMS("There is an issue with your failure chunk Query, Khushaal Aamdani");
				// without its query there is no chunk: the cycle ends and the next one tries again
				return new ArrayList<Map<String, Object>>();
			}
		}
		else
		{
			query = "Select * from charge_process where processed=0 and stat=-100  order by id limit " + limit + " FOR UPDATE";
		}
		// Same steps as above for retries; an empty result here ends the outer loop in run().
		result = DBHelper.getInstance().query(query, conn);
		if (result.size() > 0)
		{
			logger.debug(
					"chunk update query for records which have failed charging: UPDATE charge_process SET processed = 1,stat=50 where  processed=0 and stat=-100 AND id BETWEEN "
							+ result.get(0).get("id") + " AND " + result.get(result.size() - 1).get("id"));
			DBHelper.getInstance().executeDml(
					"UPDATE charge_process SET processed = 1, stat=50 where  processed=0 and stat=-100 AND id BETWEEN " + result.get(0).get("id") + " AND "
							+ result.get(result.size() - 1).get("id"), conn);
		}
		logger.debug("job_id:, db_rec size: " + result.size());
		return result;
	}

	private String getToken()
	{
		logger.info("###### ChargingThread getToken() ");
		try
		{
			// The IF yields -100 when no token was updated within ACCESS_TOKEN_EXPIRES_TIME
			// minutes (58 by default) and 100 otherwise.
			String at_flag = DBHelper.getInstance()
					.singleResult(
							"SELECT  IF( COUNT(*) = 0, -100, 100 ) AS at_count FROM " + accessTokenTable + " where last_updated >=date_sub(now(), INTERVAL "
									+ ConfigurationLoader.getProperty("ACCESS_TOKEN_EXPIRES_TIME", "58") + " MINUTE)",
							conn).toString();
			int at_count = Integer.parseInt(at_flag);
			if (at_count < 0)
			{
				logger.info("token is not updated going to update token");
				this.updateToken();
			}
			// Re-reads after a possible refresh; any exception, including a failed refresh, ends
			// in a null return, which makes every row of the chunk fail with code 500.
			return DBHelper.getInstance()
					.singleResult(
							"SELECT access_token FROM " + accessTokenTable + " where last_updated >=date_sub(now(), INTERVAL "
									+ ConfigurationLoader.getProperty("ACCESS_TOKEN_EXPIRES_TIME", "58") + " MINUTE)",
							conn).toString();
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	private int getFailedRequestsCount()
	{
		logger.info("###### ChargingThread getFailedRequestsCount() ");
		int res = 0;
		try
		{
			if (conn == null || conn.isClosed())
			{
				conn = getConnection();
			}
			res = Integer
					.parseInt(DBHelper.getInstance().singleResult("Select count(*) from charge_process where processed=0 and stat=-100", conn).toString());
		}
		catch (Exception e)
		{
			// On failure res stays 0, which makes run() take its reopening branch.
			logger.error("exception while creating burst: " + e.getMessage(), e);
		}
		return res;
	}

	private int getUnAttemptRequestsCount()
	{
		logger.info("###### ChargingThread getUnAttemptRequestsCount() ");
		int res = 0;
		try
		{
			if (conn == null || conn.isClosed())
			{
				conn = getConnection();
			}
			// A failure returns 0, so run() skips moving leftover rows to retries.
			res = Integer
					.parseInt(DBHelper.getInstance().singleResult("Select count(*) from charge_process where processed=0 and stat=0", conn).toString());

		}
		catch (Exception e)
		{
			logger.error("exception while creating burst: " + e.getMessage(), e);
		}
		return res;

	}

	/**
	 * Database errors propagate to run()'s outer catch and end the cycle. Each cast requires its
	 * column to have the matching Java type.
	 */
	private void setServices() throws Exception
	{
		logger.info("###### ChargingThread setServices() ");
		if (conn == null || conn.isClosed())
		{
			conn = getConnection();
		}

		String query = "Select * from service";
		List<Map<String, Object>> list = DBHelper.getInstance().query(query, conn);
		int cur_id = 0;

		if (list != null && !list.isEmpty())
		{
			for (Map<String, Object> map : list)
			{
				cur_id = (Integer) map.get("id");
				Service service = new Service();
				service.setId(cur_id);
				service.setServiceName((String) map.get("srvcname"));
				service.setShortCode((String) map.get("shortcode"));
				service.setAmount((String) map.get("amount"));
				service.setChargeInterval((Integer) map.get("charge_interval"));
				service.setMaxCharginPerDay((Integer) map.get("max_chargings_per_day"));
				service.setMaxAttemptsPerDay((Integer) map.get("max_attempts_per_day"));
				service.setThroughPut((Integer) map.get("through_put"));
				service.setOpName((String) map.get("op_name"));
				service.setUcipTransactoinType((String) map.get("ucip_transaction_type"));
				service.setUcipTransactionCode((String) map.get("ucip_transaction_code"));
				service.setUcipHostName((String) map.get("ucip_host_name"));
				service.setUcipNodeType((String) map.get("ucip_node_type"));
				service.setUcipIP((String) map.get("ucip_ip"));
				service.setUcipPort((String) map.get("ucip_port"));
				service.setUcipPath((String) map.get("ucip_path"));
				service.setUcipProtocolVer((String) map.get("ucip_protocol_version"));
				service.setUcipConnTimeout((String) map.get("ucip_connect_timeout"));
				service.setUcipWaitTimeout((String) map.get("ucip_wait_time_out"));
				service.setUcipOperatorId((String) map.get("ucip_operator_id"));
				service.setUcipExtData1((String) map.get("ucip_ext_data_1"));
				service.setUcipExtData2((String) map.get("ucip_ext_data_2"));
				service.setUcipClientVer((String) map.get("ucip_client_version"));
				service.setMsgRespEnable((Integer) map.get("msg_resp_enable"));
				service.setMsgRespInterval((Integer) map.get("msg_resp_interval"));
				service.setMsgRespType((Integer) map.get("msg_resp_type"));
				service.setInsuranceAmount((String) map.get("insurance_amount"));

				services.put(cur_id, service);
			}

		}

	}

	private String isValidtoCharge(String cellno)
	{
		logger.info("###### ChargingThread isValidtoCharge() ");
		try
		{
			// Gives Y when a subscriber row exists whose next_charge_dt is null or falls today or
			// earlier.
			return DBHelper.getInstance()
					.singleResult(
							"select IF(count(*) > 0,'Y','N') as iscValid from subscriber where cellno=? and IF(next_charge_dt is null,true,date(next_charge_dt) <= curdate())",
							conn, cellno).toString();
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return "N";
	}

	// escapes a value placed inside a quoted SQL string literal
	private static String escapeSql(String value)
	{
		if (value == null)
		{
			return null;
		}
		// Backslashes are doubled first so that the ones added for quotes are not doubled again;
		// e.g. O'Neil becomes O''Neil.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private void updateResponse(int status, String responseCode, String msisdn, String amount, int id, String message)
	{
		String query = "";
		try
		{
			logger.info("###### ChargingThread updateResponse() ");
			// A null msisdn or message becomes the text null inside the quotes; amount,
			// responseCode and id are inserted unquoted, so a null amount becomes SQL NULL.
			query = "INSERT INTO charge_mem (cellno,amount,stat,error_code,service_id,updated,status,message) VALUES ('" + escapeSql(msisdn) + "', " + amount + ", "
					+ status + ", " + responseCode + "," + id + ",now(),0,'" + escapeSql(message) + "');";

			// The statement is only added to a Redis set here, not executed; because it is a set,
			// identical statements collapse into one member.
			this.jedis = RedisConnectionManager.getInstance().getConnection();
			jedis.sadd(this.redis_key, query);
			jedis.close();
		}
		catch (Exception ex)
		{
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(), ex);
		}
	}

	public Connection getConnection()
	{
		logger.info("###### ChargingThread getConnection() ");
		try
		{
			// Returns a new connection only when the current one is null, closed or fails a
			// 5-second validity check; otherwise it returns null, so callers must call it only
			// when conn is unusable.
			if (conn == null || conn.isClosed() || !conn.isValid(5))
			{
				return DBConnectionManager.getInstance().getConnection();
			}
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	private void updateToken() throws Exception
	{
		logger.info("###### ChargingThread updateToken() ");
		// An empty or null response is only logged, so getToken's re-read may then find no fresh
		// token.
		String apiResponse = Helper.makeTPWebServiceRequest("updateToken");
		if (apiResponse != null && apiResponse.trim().length() > 0)
		{
			logger.info("updateToken response before parsing: " + Helper.maskToken(apiResponse));

			JSONParser parser = new JSONParser();
			JSONObject tokenDetails = (JSONObject) parser.parse(apiResponse);

			// A missing key makes get return null and toString throw, and the exception reaches
			// getToken.
			String access_token = tokenDetails.get("access_token").toString();
			String expires_in = tokenDetails.get("expires_in").toString();

			// Always writes row id 1, so the table keeps a single token that is replaced in place.
			String sql_query = "INSERT INTO " + accessTokenTable
					+ " (id,access_token, expires_in, last_updated) VALUES (1,?,?,now()) ON DUPLICATE KEY UPDATE access_token=?, expires_in=?,last_updated=now()";

			if (conn == null || conn.isClosed())
			{
				conn = getConnection();
			}
			DBHelper.getInstance().executeDml(sql_query, conn, access_token, expires_in, access_token, expires_in);

			logger.info("token updated, expires_in: " + expires_in);
		}
		else
		{
			logger.info("token is not updated.");
		}
	}
	
	public static String getCpTime()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		logger.info("Current time : " + dateFormat.format(date));

		Calendar calender = Calendar.getInstance();
		calender.setTime(date);
		calender.add(Calendar.MINUTE, 10);

		String hour = String.valueOf(calender.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(calender.get(Calendar.MINUTE));

		// Fields are seconds, minutes, hours, every day from day 1, any month, no specific
		// weekday, and any year; e.g. 23:55 plus 10 minutes gives "0 5 0 1/1 * ? *".
		return "0 " + minute + " " + hour + " 1/1 * ? *";
	}
}
