/*
 * Quartz job that finds subscribers whose last charge was exactly
 * CHARGING_PURGING_NOTIFICATION_INTERVAL days ago, or whose subscription was if they were never
 * charged. It sends each of them the CHARGING_PUR_NOTIFCATION_SMS message through MainService. It
 * only sends messages and changes no subscriber rows. Each run takes its own connection and closes
 * it in finally.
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

public class ChargingPurgingNotificationScheduler implements Job {

    private static final Logger logger = Logger.getLogger(ChargingPurgingNotificationScheduler.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("running charging purging notifiction job !");
        logger.info("###### ChargingPurgingNotificationScheduler execute()  ");

        Connection conn = null;
        try {
            conn = DBConnectionManager.getInstance().getConnection();
            // The '=' matches each last charge on one day only. With an interval of 7, a
            // subscriber who joined 10 days ago and was last charged exactly 7 days ago is picked.
            // One charged 6 or 8 days ago is not. Subscribers never charged are picked on the one
            // day that is 7 days after sub_dt.
            String query = "SELECT * FROM subscriber WHERE DATE_ADD(date(sub_dt), INTERVAL " + ConfigurationLoader.getProperty("CHARGING_PURGING_NOTIFICATION_INTERVAL") + " DAY ) <= CURDATE()"
                    + " AND (DATE_ADD(date(last_charge_dt), INTERVAL " + ConfigurationLoader.getProperty("CHARGING_PURGING_NOTIFICATION_INTERVAL") + " DAY ) = CURDATE() "
                    + "OR (last_charge_dt IS NULL AND DATE_ADD(date(sub_dt), INTERVAL ? DAY ) = CURDATE()))";

            List<Map<String, Object>> result = DBHelper.getInstance().query(query, conn, ConfigurationLoader.getProperty("CHARGING_PURGING_NOTIFICATION_INTERVAL"));
            // A null or empty result ends the run early, and finally still closes the connection.
            if (result == null || result.size() <= 0) {
                logger.info("###### ChargingPurgingNotificationScheduler execute()  no records found");

                logger.info("no records found to be send charging purging notification. Exiting.");
                return;
            }
            logger.info("###### ChargingPurgingNotificationScheduler execute() purging ");

            logger.info("total number of records for charging purging notification: " + result.size());
            MainService mainService = new MainService();

            for (Map<String, Object> map : result) {
                // The cast assumes cellno comes back as a String. Any other type throws, and the
                // catch below then ends the loop for the remaining rows.
                String msisdn = (String) map.get("cellno");
                logger.info("cellno: " + msisdn + ", sending charging purging notification sms.");
                // Messages go out one at a time. If sendSMS throws, the catch ends the loop and
                // the remaining rows get no message this run.
                mainService.sendSMS(msisdn, "CHARGING_PUR_NOTIFCATION_SMS");
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            Helper.closeConnection(conn);
        }
    }
}
