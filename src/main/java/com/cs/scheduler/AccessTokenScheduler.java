/*
 * Quartz job that keeps a single access-token row current in the table named by
 * ACCESS_TOKEN_TABLE. Each run asks getAccessToken whether that row was refreshed recently. If it
 * was not, the run calls the "updateToken" web service, parses the JSON reply and upserts the
 * token and its expiry. The conn field is opened in the constructor, reopened by either method
 * when it is null or closed, and closed in execute's finally block.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.main.Main;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AccessTokenScheduler  implements Job{

	private static final Logger logger = Logger.getLogger(AccessTokenScheduler.class);
    private Connection conn;
    String accessTokenTable;

    public AccessTokenScheduler() {

        conn = null;
        accessTokenTable = ConfigurationLoader.getProperty("ACCESS_TOKEN_TABLE");
        this.conn = getConnection();

    }

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("###### AccessTokenScheduler execute() going to request for token.. ");
		logger.info("going to request for token..");
		JSONParser parser;
		JSONObject tokenDetails;
		String expires_in;
		String access_token;
		String sql_query;
		String apiResponse;
			// Main.isAccessTokenRunning is a static flag shared by every run of this job, so only
			// one run requests a token at a time. It is checked outside the try, so a run that finds
			// it set leaves it to the run that set it.
			if (Main.isAccessTokenRunning)
		  	{
				logger.info("###### AccessTokenScheduler is Already Running.. ");
				logger.info("AccessTokenScheduler is Already Running..");
				return;
		  	}
		try {
		  	Main.isAccessTokenRunning = true;
		  	
		  	// A non-null result means the row is still fresh, so no new token is requested.
		  	if(this.getAccessToken()!= null)
		  	{
		  		logger.info("###### AccessTokenScheduler is Already Running.. ");
				logger.info("token is already updated.");
		  		return ;
		  	}
			apiResponse= Helper.makeTPWebServiceRequest("updateToken") ;
		  	if (apiResponse != null && apiResponse.trim().length() > 0) {
		  		logger.info("updateToken response before parsing: " + Helper.maskToken(apiResponse));
		  		logger.info("#Jordan token updated");
		        parser = new JSONParser();
		        // A non-JSON reply makes parse throw, and a reply without access_token or
		        // expires_in throws on toString. Either way the catch below logs it and the stored
		        // token is left unchanged.
		        tokenDetails = (JSONObject) parser.parse(apiResponse);
		        access_token = tokenDetails.get("access_token").toString();
				expires_in = tokenDetails.get("expires_in").toString();
		        // The fixed id 1 with ON DUPLICATE KEY UPDATE keeps one row: the first run inserts
		        // it and later runs overwrite it. Each value is bound twice, hence the four
		        // arguments in insert-then-update order.
		        sql_query = "INSERT INTO " + accessTokenTable + " (id,access_token, expires_in, last_updated) VALUES (1,?,?,now()) " +
						"ON DUPLICATE KEY UPDATE access_token=?, expires_in=?,last_updated=now()";
				if (conn == null || conn.isClosed()) {
					conn = this.getConnection();
				}
				DBHelper.getInstance().executeDml(sql_query, conn, access_token, expires_in, access_token, expires_in);
				logger.info("token updated, expires_in: " + expires_in);
				logger.info("###### AccessTokenScheduler token updated, expires_in = "+expires_in);
					
				} else {
					logger.info("token is not updated.");
					logger.info("###### AccessTokenScheduler token is not updated ");
					return;
				} 
			}catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
			}finally
			{
				// Clearing the flag here frees the next run even after an exception or early
				// return. The next call must then reopen the connection closed here.
				Main.isAccessTokenRunning = false;
				Helper.closeConnection(conn);
				
			}
	
	}

	private String getAccessToken() {
		String at_flag = null;
		try {
			logger.info("###### AccessTokenScheduler getAccessToken  ");
			if (conn == null || conn.isClosed()) {
				conn = this.getConnection();
			}
			// Yields 100 if any row has last_updated within the last N minutes
			// (ACCESS_TOKEN_REQUEST_TIME, default 50), otherwise -100. With N=50, a row updated 20
			// minutes ago gives 100, and one updated 60 minutes ago gives -100.
			at_flag = DBHelper.getInstance().singleResult("SELECT IF( COUNT(*) = 0, -100, 100 ) AS at_count FROM "
							+ accessTokenTable + " where last_updated >=date_sub(now(), INTERVAL " +
							ConfigurationLoader.getProperty("ACCESS_TOKEN_REQUEST_TIME", "50") + " MINUTE)",
					conn).toString();

			int at_count = Integer.parseInt(at_flag);
			// Only the sign matters. -100 returns null, so a token is requested, and 100 returns a
			// blank non-null string. A query failure also returns null.
			if (at_count <= 0) {
				return null;
			} else {
				return " ";
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	private Connection getConnection() {
		try {
			logger.info("###### AccessTokenScheduler getConnection  ");
			if (conn == null || conn.isClosed() || !conn.isValid(5)) {
				return DBConnectionManager.getInstance().getConnection();
			} else {
				return null;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
}
