/*
 * Unsubscribes subscribers who were subscribed at least USAGE_PURGING_INTERVAL days ago and either
 * never called or last called at least that many days ago. Each cellno is passed to
 * MainService.sendUnsubscriptionRequest with reason "USG_PUR".
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;
import com.cs.service.MainService;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UsagePurgingScheduler implements Job {
	private static final Logger logger = Logger.getLogger(UsagePurgingScheduler.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("###### UsagePurgingScheduler execute()  ");
		logger.info("running usage purging job !");
		Connection conn = null;
		try{

			conn=DBConnectionManager.getInstance().getConnection();
			// The interval is pasted in as SQL text and must be an integer. With 30, a subscriber
			// who joined on day 1 and last called on day 5 first matches on day 35, and one who
			// never called matches on day 31. Both tests use <=, so a row still in subscriber
			// matches again on every later run.
			String query = "SELECT * FROM subscriber WHERE "+
					"DATE_ADD(date(sub_dt), INTERVAL "+ConfigurationLoader.getProperty("USAGE_PURGING_INTERVAL")+" DAY )"+ 
					" <= CURDATE() AND (DATE_ADD(date(last_call_dt), INTERVAL "+ConfigurationLoader.getProperty("USAGE_PURGING_INTERVAL")+" DAY )"+ 
					" <= CURDATE() OR last_call_dt IS NULL)";
			List<Map<String,Object>> result=DBHelper.getInstance().query(query, conn);

			if(result==null || result.size()<=0)
			{
				logger.info("no records found for usage purging . Exiting.");
				logger.info("###### UsagePurgingScheduler execute() no records found  ");
				return;
			}
			logger.info("###### UsagePurgingScheduler execute()  purging");
			logger.info("total number of records for usage purging"+result.size());
			String msisdn=null;
			MainService mainService = new MainService();
			for(Map<String,Object> map:result)
			{
				msisdn = (String) map.get("cellno");
				logger.info("cellno: "+msisdn+", unsubscribing user due to usage purging");
				// Nothing here records the request. An exception ends the loop through the outer
				// catch, leaving later rows for the next run.
				mainService.sendUnsubscriptionRequest(msisdn,"USG_PUR");
			}
		}catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		finally{
			Helper.closeConnection(conn);
		}
	}
}
