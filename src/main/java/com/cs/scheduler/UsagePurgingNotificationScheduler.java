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

/**
 * Sends USAGE_PUR_NOTIFCATION_SMS to subscribers nearing the usage purge.
 */
public class UsagePurgingNotificationScheduler implements Job {
	private static final Logger logger = Logger.getLogger(UsagePurgingNotificationScheduler.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("###### UsagePurgingNotificationScheduler execute()  ");
		logger.info("running usage purging notifiction job !");
		Connection conn = null;
		try{

			conn=DBConnectionManager.getInstance().getConnection();
			// Matches subscribers subscribed at least N days ago whose last call was exactly N
			// days ago, or who never called and subscribed exactly N days ago. With N=30, a last
			// call on the 1st matches only on the 31st. N is pasted in as SQL text, so it must be
			// an integer.
			String query = "SELECT * FROM subscriber WHERE "+
					"DATE_ADD(date(sub_dt), INTERVAL "+ConfigurationLoader.getProperty("USAGE_PURGING_NOTIFICATION_INTERVAL")+" DAY )"+ 
					" <= CURDATE() AND (DATE_ADD(date(last_call_dt), INTERVAL "+ConfigurationLoader.getProperty("USAGE_PURGING_NOTIFICATION_INTERVAL")+" DAY )"+ 
					" = CURDATE() OR (last_call_dt IS NULL AND DATE_ADD(date(sub_dt), INTERVAL ? DAY ) = CURDATE()))";
			List<Map<String,Object>> result=DBHelper.getInstance().query(query, conn, ConfigurationLoader.getProperty("USAGE_PURGING_NOTIFICATION_INTERVAL"));

			if(result==null || result.size()<=0)
			{
				logger.info("no records found to be send usage purging notification. Exiting.");
				logger.info("###### UsagePurgingNotificationScheduler execute() no record found ");

				return;
			}
			logger.info("###### UsagePurgingNotificationScheduler execute()  purging");
			logger.info("total number of records for charging purging notification: "+result.size());
			String msisdn=null;
			MainService mainService = new MainService();
			// Each row gets its own SMS. No row is marked as notified: the date rule picks each
			// subscriber on one day only.
			for(Map<String,Object> map:result)
			{
				msisdn = (String) map.get("cellno");
				logger.info("cellno: "+msisdn+", sending usage purging notification sms.");
				mainService.sendSMS(msisdn,"USAGE_PUR_NOTIFCATION_SMS");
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
