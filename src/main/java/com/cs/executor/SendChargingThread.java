/*
 * Runs one charging attempt for one cell number. It gets an access token, refreshing it through
 * the token API when the stored one has expired, then calls the charging API. Results are recorded
 * as SQL statements added to a Redis set under REDIS_KEY rather than executed here; only the token
 * table is read and written directly through JDBC. A success response also queues subscriber,
 * count and success-detail statements and usually sends an SMS. Each run lasts at least
 * THREAD_DELAY_VALUE milliseconds. The jedis field is reused by every helper, each opening and
 * closing its own connection in it.
 */
package com.cs.executor;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.common.RedisConnectionManager;
import com.cs.common.Service;
import com.cs.main.Main;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import redis.clients.jedis.Jedis;

public class SendChargingThread implements Runnable {

	private static Logger logger = Logger.getLogger(SendChargingThread.class);
	String accessTokenTable = ConfigurationLoader.getProperty("ACCESS_TOKEN_TABLE");
	private Service service = null;
	private String msisdn = null;
	private Jedis jedis = null;
	private String amount = null;
	private String access_token = null;
	/**
	 * Stays 0 with the first constructor, and 0 modulo any interval is 0, so that path always
	 * counts as on the message interval.
	 */
	private int chargeSuccessCount = 0;
	String redis_key = ConfigurationLoader.getProperty("REDIS_KEY");
	/**
	 * Read once at class load, with a default of 100 ms; it is the minimum time one run takes,
	 * enforced in the finally block.
	 */
	private static int threadDelay = Integer.parseInt(ConfigurationLoader.getProperty("THREAD_DELAY_VALUE","100"));
	public SendChargingThread(String msisdn, Service service, String access_token, String amount) {
		this.msisdn = msisdn;
		this.service = service;
		this.access_token = access_token;
		this.amount = amount;
	}
	
	public SendChargingThread(String msisdn, Service service, String access_token, String amount, int chargeSuccessCount) {
		this.msisdn = msisdn;
		this.service = service;
		this.access_token = access_token;
		this.amount = amount;
		this.chargeSuccessCount = chargeSuccessCount;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		logger.info("###### SendChargingThread run() ");
		logger.debug("cellno:" + msisdn + " ,new chunk received, sending charging requests...");
		long startTime = new Date().getTime();
		try {
			jedis = RedisConnectionManager.getInstance().getConnection();
			logger.info("checking jedis status jedis.ping: " + jedis.ping() + ", jedis.isConnected: " + jedis.isConnected());
			// Redis must answer PONG and report connected. Otherwise every number in
			// CHARGIN_FAILURE_NUMBERS gets an SMS, and System.exit(0) ends the whole JVM,
			// including other pool threads. The return and the finally padding are never reached.
			if (!jedis.ping().equalsIgnoreCase("PONG")) {
				String smsFailTextNumbers = ConfigurationLoader.getProperty("CHARGIN_FAILURE_NUMBERS");
				String numbers[] = smsFailTextNumbers.split(",");

				for (String number : numbers) {
					sendSMS(number, "CHARGIN_FAILURE_SMS", null, null, null);
				}

				System.exit(0);
				return;
			}
			if(!jedis.isConnected()) {
				String smsFailTextNumbers = ConfigurationLoader.getProperty("CHARGIN_FAILURE_NUMBERS");
				String Numbers[] = smsFailTextNumbers.split(",");

				for (String number : Numbers) {
					sendSMS(number, "CHARGIN_FAILURE_SMS", null, null, null);
				}

				System.exit(0);
				return;
			}
			// the helpers below open and close their own connections
			jedis.close();
			Date date = new Date();
			// Captured before the charging call. Its Timestamp text form (yyyy-mm-dd
			// hh:mm:ss.fffffffff) is later embedded as a quoted literal in the subscriber insert.
			Object chargeAttemptDt = new Timestamp(date.getTime());


			// The token comes from getToken, not from the constructor's access_token. If getToken
			// returns null, the URL carries token=null.
			JSONObject chargingDetails = chargeUser(getToken(), amount, service.getId());
			logger.info(chargingDetails);
			logger.info("###### SendChargingThread run() = " + "chargingDetails=  " + chargingDetails);
			if (chargingDetails != null) {
				logger.info("###### SendChargingThread run()   chargingdetails is not null");
				// Missing keys fall back to code 420, IS_SUCCESS_CHARGE N and a generic failure
				// message, so a reply without responseCode is treated as a failure.
				String responseCode = ((chargingDetails.get("responseCode") == null) ? "420"
						: chargingDetails.get("responseCode").toString());
				String isCharged = ((chargingDetails.get("IS_SUCCESS_CHARGE") == null) ? "N"
						: chargingDetails.get("IS_SUCCESS_CHARGE").toString());
				String message = ((chargingDetails.get("message") == null) ? "Charging Failed!"
						: chargingDetails.get("message").toString());

				// Strips one leading and one trailing double quote, e.g. "Done" in quotes becomes
				// Done.
				message = message.replaceAll("^\"|\"$", "");
				// Any code other than 100 (trimmed, case-insensitive) queues a -100 charge_mem
				// row. Code 100 with IS_SUCCESS_CHARGE equal to N, case-sensitive, queues nothing
				// and sends no SMS.
				if (!responseCode.trim().equalsIgnoreCase("100")) {
					logger.info("cellno:" + msisdn + " ,charging not successful , " + message);
					// charge_mem gets service.getAmount(), while the API call and
					// success_charge_detail use the amount passed to the constructor.
					updateResponse(-100, responseCode, service.getAmount(), service.getId(), message);
				}
				if (responseCode.trim().equalsIgnoreCase("100") && !isCharged.equals("N")) {
					logger.info("###### SendChargingThread run() charging successful ");
					logger.info("cellno:" + msisdn + " ,charging successful ," + chargingDetails.get("message"));
					updateResponse(100, responseCode, service.getAmount(), service.getId(), message);
					updateSubscriber(msisdn, service, chargeAttemptDt);
					// 100 when this success falls on the interval, e.g. interval 3 gives 100 for
					// counts 0, 3, 6 and 0 otherwise. Interval 0 sets no spacing: every success gives 100.
					Integer chargedMsisdnStatus = ((service.getMsgRespInterval() == 0 || chargeSuccessCount % service.getMsgRespInterval() == 0) ? 100 : 0);
					
					updateChargedMsisdnCount(chargedMsisdnStatus);
					updateSuccessSubChargeDetail(responseCode, message);
					logger.info("###### SendChargingThread run() " + "responseCode = " + responseCode + "   " + "message= " + message);
					// The SMS is skipped only when replies are enabled (100), the type is 10 or
					// 20, and this success is off the interval. Every other combination sends it.
					if (service.getMsgRespEnable() == 100) {
						if (( service.getMsgRespType() == 10) || (service.getMsgRespType() == 20)) {
							if(chargedMsisdnStatus == 100) {
								sendSMS(msisdn, "charging_success_sms", service.getAmount(), service.getInsuranceAmount(), getNextChargedt());
							}
						}
						else {
							sendSMS(msisdn, "charging_success_sms", service.getAmount(), service.getInsuranceAmount(), getNextChargedt());
						}
					}
					else {
						sendSMS(msisdn, "charging_success_sms", service.getAmount(), service.getInsuranceAmount(), getNextChargedt());
					}
				}
			}
			else {
				// A null result means the API reply was empty or chargeUser threw before parsing,
				// and is recorded with code 420.
				updateResponse(-100, "420", service.getAmount(), service.getId(), "Charging attempt failed");
			}
		} catch (Exception le) {
			logger.error(le.getMessage(), le);
		}

		finally {
			// Pads the run to threadDelay. With 100 ms, a 30 ms run sleeps 70 ms, and a 150 ms run
			// does not sleep.
			long endTime = new Date().getTime();
			long timeDiff = endTime - startTime;
			if(timeDiff < threadDelay) {
				sleepThread(timeDiff);
			}
		}
	}

	/**
	 * An interrupt is only logged. Thread.sleep clears the interrupt flag when it throws, so the
	 * pool thread does not see it afterwards.
	 */
	private void sleepThread(long timeDiff) {
		try {
			logger.info("###### SendChargingThread sleepThread() ");
			Thread.sleep(threadDelay - timeDiff);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void updateSubscriber(String msisdn, Service service, Object chargeAttemptDt) {
		try {
			logger.info("###### SendChargingThread updateSubscriber() ");



			// next_charge_dt is today plus the service's charge interval in days, e.g. interval 30
			// gives CURDATE() plus 30.
			String strSqlSubscriberUpdate = "INSERT INTO subscriber_mem (cellno,next_charge_dt,last_charge_dt,service_id,charge_attempt_dt) " +
					"VALUES ('" + escapeSqlLiteral(msisdn) + "'," +
					"DATE_ADD(CURDATE(), INTERVAL " + service.getChargeInterval() + " DAY),now()," +
					service.getId() + ",'" + chargeAttemptDt + "');";


			jedis = RedisConnectionManager.getInstance().getConnection();
			// The statement is only queued. Redis sets keep one copy of identical members, so an
			// identical string queued twice before it is removed is stored once.
			jedis.sadd(redis_key, strSqlSubscriberUpdate);
			jedis.close();

		} catch (Exception ex) {
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(), ex);
		}
	}

	private void updateResponse(int status, String responseCode, String amount, int id, String message) {
		try {
			logger.info("###### SendChargingThread updateResponse() ");
			// amount and id are concatenated unquoted, so they must be numeric text. The status
			// column is always 0, while stat carries 100 or -100.
			String qry = "INSERT INTO charge_mem (cellno,amount,stat,error_code,service_id,updated,status,message) VALUES " + "('" + escapeSqlLiteral(msisdn) + "', " + amount + ", " + status + ", '" + escapeSqlLiteral(responseCode) + "'," + id + ",now(),0,'" + escapeSqlLiteral(message) + "');";
			jedis = RedisConnectionManager.getInstance().getConnection();
			jedis.sadd(redis_key, qry);
			jedis.close();
			
		}
		
		catch (Exception ex) {
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Calls the charging API and queues one daily attempt row. The reply's message, lowercased, is
	 * hashed to look up a code in Main.getResponseCodeMap(); an unmapped message gives null, which
	 * concatenates into the SQL as null. Returns the parsed reply, or null on an empty reply or a
	 * failure before parsing.
	 */
	private JSONObject chargeUser(String access_token, String amount, Integer serviceId) {

		JSONObject chargingDetails = null;

		try {
			logger.info("###### SendChargingThread chargeUser() ");
			logger.info("cellno:" + msisdn + " ,attempting charging ");
			
			String partnerID = ConfigurationLoader.getProperty("PARTNER_ID");
			String productID = ConfigurationLoader.getProperty("PRODUCT_ID");
			Long requestTime = System.currentTimeMillis();
			// Values go into the query string unencoded, so they must not contain characters that
			// break a URL.
			String apiUrl = "kz_charging?cellno=" + msisdn + "&token=" + access_token + "&amount=" + amount + "&partnerID=" + partnerID + "&productID=" + productID;
			
			String apiResponse = Helper.makeTPWebServiceRequest(apiUrl);
			Long responseTime = System.currentTimeMillis();
			
			if (apiResponse != null && apiResponse.trim().length() > 0) {
				logger.info("cellno:" + msisdn + ", chargingApi Response: " + apiResponse);
				JSONParser parser = new JSONParser();
				chargingDetails = (JSONObject) parser.parse(apiResponse);
				String message = chargingDetails.get("message").toString().trim();
				message = message.replaceAll("^\"|\"$", "");
				// If responseCode or message is absent or the code is non-numeric, the exception
				// is caught after chargingDetails is set. The caller still gets the parsed object,
				// but no attempt row is queued.
				Integer status = Integer.parseInt(chargingDetails.get("responseCode").toString().trim());
				Integer key = message.toLowerCase().hashCode();
				Integer codeAgainstMessage = Main.getResponseCodeMap().get(key);
				saveChargeAttempt(requestTime, serviceId, apiUrl, status, codeAgainstMessage, amount, responseTime, message);
			} else {
				logger.info("cellno:" + msisdn + " ,charging failed");
				// An empty reply is stored with status -100 and code 404. The null message becomes
				// the text null through escapeSqlLiteral.
				saveChargeAttempt(requestTime, serviceId, apiUrl, -100, 404, amount, responseTime, null);
			}

		}

		catch (Exception ex) {
			logger.error("cellno:" + msisdn + ", threadID:" + Thread.currentThread().getId() + ", exception: " + ex.getMessage(), ex);
		}
		return chargingDetails;
	}

	private void sendSMS(String cellno, String keyword, String amount, String insuranceAmount, String nextChargeDt) {
		try {
			logger.info("###### SendChargingThread sendSMS() ");
			logger.info("cellno: " + cellno + " ,calling api to send sms "
					+ " ,keyword: " + keyword + " ,amount: " + amount);
					
			// Null arguments, as in the failure alerts, appear as the literal text null in the
			// request. Failures are only logged, never retried.
			String apiResponse = Helper.makeWebServiceRequest("sendSms?cellno=" + cellno + "&smsKeyWord=" + keyword + "&amount=" + amount+"&insuranceAmount="+insuranceAmount+"&nextChargedt="+nextChargeDt);
					

			if (apiResponse == null || apiResponse.trim().length() <= 0) {
				logger.info("cellno: " + msisdn + " ,sms sending failed");
			}
			logger.info("cellno: " + msisdn + " ,send sms response: " + apiResponse);

		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Millisecond times are divided by 1000 for FROM_UNIXTIME, with integer division dropping the
	 * remainder, e.g. 12345 becomes 12.
	 */
	private void saveChargeAttempt(
			Long requestTime, Integer serviceId, String apiUrl, Integer status, Integer responseCode, String amount, Long responseTime, String message) {
		try {
			logger.info("###### SendChargingThread saveChargeAttempt() ");
		

			String qry = "INSERT INTO daily_charge_attempts_mem (cell_no,cur_dt,request_dt,service_id,api_url,status,charge_amount,response_dt,response_code,response_msg,execute_dt) VALUES "
						+ "('" + escapeSqlLiteral(msisdn) + "',"
						+ "CURRENT_DATE(),"
						+ " FROM_UNIXTIME(" + requestTime / 1000 + "), "
						+ serviceId + ","
						+ "'" + escapeSqlLiteral(apiUrl) + "',"
						+ status + ","
						+ amount + ","
						+ "FROM_UNIXTIME(" + responseTime / 1000 + "),"
						+ responseCode + ","
						+ "'" + escapeSqlLiteral(message) + "',"
						+ "now());";

			jedis = RedisConnectionManager.getInstance().getConnection();
			jedis.sadd(redis_key,qry);
			jedis.close();
		}
		
		catch(Exception ex) {
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(),ex);
		}
	}

	private void updateChargedMsisdnCount(Integer status) {
		try {
			logger.info("###### SendChargingThread updateChargedMsisdnCount() ");
			// Only updates an existing charged_cellnos row; with no row for the cellno, the
			// statement changes nothing when run.
			String chargeMsisdnCountQuery = "UPDATE charged_cellnos SET charge_count=charge_count+1,status=" + status + ",dt=CURRENT_DATE() WHERE cellno=\'" + escapeSqlLiteral(msisdn) + "\'";

			jedis = RedisConnectionManager.getInstance().getConnection();
			jedis.sadd(redis_key, chargeMsisdnCountQuery);
			jedis.close();

		}
		catch (Exception ex) {
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(), ex);
		}
	}

	private void updateSuccessSubChargeDetail(String responseCode, String responseMessage) {
		try {
			logger.info("###### SendChargingThread updateSuccessSubChargeDetail() ");
			// Upsert on the table's unique key. A repeat charge keeps the original created time
			// but refreshes the amount, charged_dt, code and message, and sets processed back to
			// 1.
			String query = "INSERT INTO success_charge_detail (cellno,service_id,amount,charge_type,created,charged_dt,response_code,message,processed) "
					+ "VALUES('" + escapeSqlLiteral(msisdn) + "',"
					+ service.getId() + ","
					+ amount + ","
					+ "1,"
					+ "NOW(),"
					+ "NOW(),"
					+ "'" + escapeSqlLiteral(responseCode) + "',"
					+ "'" + escapeSqlLiteral(responseMessage) + "',"
					+ "1) ON DUPLICATE KEY UPDATE " + "amount=" + amount + ","
					+ "charged_dt=NOW(),"
					+ "response_code='" + escapeSqlLiteral(responseCode) + "',"
					+ "message='" + escapeSqlLiteral(responseMessage) + "',"
					+ "processed=1";

			jedis = RedisConnectionManager.getInstance().getConnection();
			jedis.sadd(redis_key, query);
			jedis.close();
		}
		catch (Exception ex) {
			if (jedis != null) jedis.close();
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Doubles backslashes and single quotes, e.g. a\b'c becomes a\\b''c. A null value becomes the
	 * text null through String.valueOf.
	 */
	private static String escapeSqlLiteral(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	private String getNextChargedt() {
		logger.info("###### SendChargingThread getNextChargedt() ");
		
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		Date currentDate = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(currentDate);
		// Uses the service's interval, the one next_charge_dt is stored with; result is dd/MM/yyyy.
		Integer chargeInterval = service.getChargeInterval();
		// Calendar.add rolls over month and year ends, e.g. day 30 of a 31-day month plus 5 days
		// lands on day 4 of the next month.
		c.add(Calendar.DATE, chargeInterval );
		Date nextChargeDate = c.getTime();

		
		return dateFormat.format(nextChargeDate);
	}
	
	/**
	 * Both queries use the same freshness window, ACCESS_TOKEN_EXPIRES_TIME minutes (default 58).
	 * The first yields -100 when no row is fresh, which triggers updateToken before the second
	 * query reads the token. Any exception, including one thrown by the refresh, is logged and
	 * null is returned.
	 */
	public String getToken() {
		try (Connection conn = DBConnectionManager.getInstance().getConnection()) {
			String at_flag = DBHelper.getInstance().singleResult("SELECT  IF( COUNT(*) = 0, -100, 100 ) AS at_count FROM " + accessTokenTable + " where last_updated >=date_sub(now(), INTERVAL " + ConfigurationLoader.getProperty("ACCESS_TOKEN_EXPIRES_TIME", "58") + " MINUTE)", conn).toString();
			int at_count = Integer.parseInt(at_flag);
			if (at_count < 0) {
				logger.info("token is not updated going to update token");
				updateToken();
			}
			return DBHelper.getInstance().singleResult("SELECT access_token FROM " + accessTokenTable + " where last_updated >=date_sub(now(), INTERVAL " + ConfigurationLoader.getProperty("ACCESS_TOKEN_EXPIRES_TIME", "58") + " MINUTE)", conn).toString();
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Writes the token into row id 1 with bind parameters, so the table holds a single current
	 * token. An empty reply leaves the table unchanged, and getToken's read then finds no fresh
	 * row.
	 */
	private void updateToken() throws Exception {
		logger.info("###### ChargingThread updateToken() ");
	
		String apiResponse = Helper.makeTPWebServiceRequest("updateToken");
		if (apiResponse != null && apiResponse.trim().length() > 0) {
			// The raw reply contains the token, so it is logged only through Helper.maskToken.
			logger.info("updateToken response before parsing: " + Helper.maskToken(apiResponse));
			JSONParser parser = new JSONParser();
			
			JSONObject tokenDetails = (JSONObject) parser.parse(apiResponse);
			String access_token = tokenDetails.get("access_token").toString();
			String expires_in = tokenDetails.get("expires_in").toString();
			
			String sql_query = "INSERT INTO " + accessTokenTable + " (id,access_token, expires_in, last_updated) VALUES (1,?,?,now()) ON DUPLICATE KEY UPDATE access_token=?, expires_in=?,last_updated=now()";
			
			try (Connection conn = DBConnectionManager.getInstance().getConnection()) {
				DBHelper.getInstance().executeDml(sql_query, conn, access_token, expires_in, access_token, expires_in);
			}
			logger.info("token updated, expires_in: " + expires_in);
			return;
		}
		logger.info("token is not updated.");
	}
}
