/*
 * Quartz job that removes subscribers who have gone CHARGING_PURGING_INTERVAL days without a
 * charge. For each selected row, unSubUser copies the subscriber into subscriber_unsub,
 * subscriber_unsub_history and subscriber_sm, then deletes it from subscriber. sendSMS then asks
 * the web service to send CP_UNSUB_SMS. All statements share the one connection taken at the start
 * of execute and closed in its finally block.
 */
package com.cs.scheduler;

import com.agiserver.helper.DBHelper;
import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.DBConnectionManager;
import com.cs.common.Helper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ChargingPurgingScheduler implements Job {

    private static final Logger logger = Logger.getLogger(ChargingPurgingScheduler.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("running charging purging job !");
        logger.info("###### ChargingPurgingScheduler execute()  ");

        Connection conn = null;
        try {
            conn = DBConnectionManager.getInstance().getConnection();
            // Selects rows at least N days past sub_dt whose last charge is N or more days old, or
            // that were never charged. With N=30, a subscriber joined 40 days ago and last charged
            // 31 days ago qualifies; one charged 29 days ago does not.
            String query = "SELECT * FROM subscriber WHERE DATE_ADD(date(sub_dt), INTERVAL " + ConfigurationLoader.getProperty("CHARGING_PURGING_INTERVAL") + " DAY ) <= CURDATE()"
                    + " AND (DATE_ADD(date(last_charge_dt), INTERVAL " + ConfigurationLoader.getProperty("CHARGING_PURGING_INTERVAL") + " DAY ) <= CURDATE() "
                    + "OR last_charge_dt IS NULL)";

            List<Map<String, Object>> result = DBHelper.getInstance().query(query, conn);
            if (result == null || result.size() <= 0) {
                logger.info("no records found for charging purging . Exiting.");

                logger.info("###### ChargingPurgingScheduler execute()  no records found");
                return;
            }

            logger.info("total number of records for charging purging" + result.size());

            // The unsubscribe runs before the SMS. If unSubUser throws, the loop stops, and later
            // subscribers stay in subscriber for the next run.
            for (Map<String, Object> map : result) {
                String msisdn = (String) map.get("cellno");
                logger.info("cellno: " + msisdn + ", unsubscribing user due to charing purging");
                unSubUser(msisdn, conn);
                logger.info("cellno: " + msisdn + ", has been un_subscribed from service, sending un_sub sms.");
                sendSMS(msisdn, "CP_UNSUB_SMS");
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            Helper.closeConnection(conn);
        }
    }

    /**
     * Statement order matters here. The history copy reads subscriber_unsub, so it must follow the
     * first insert, and the DELETE must come last because the earlier copies read subscriber. This
     * method does not commit or roll back itself.
     */
    public void unSubUser(String msisdn, Connection conn) throws Exception {
        logger.info("###### ChargingPurgingScheduler unSubUser()  ");
        String unSubMode = "CR_PUR";
        String insertQuery = "INSERT INTO subscriber_unsub (cellno, sub_dt, unsub_dt, sub_mode, unsub_mode, charge_attempt_dt, last_charge_dt, next_charge_dt, grace_expire_dt, status, op, service_id,last_call_dt)";
        // ON DUPLICATE KEY UPDATE overwrites an existing subscriber_unsub row with current data,
        // so a number purged again keeps a single row there. unsub_mode appears twice, hence the
        // binding order unSubMode, msisdn, unSubMode.
        insertQuery += " (SELECT cellno, sub_dt, now(), sub_mode, ?, charge_attempt_dt, last_charge_dt, next_charge_dt, grace_expire_dt, status, op, service_id ,last_call_dt FROM subscriber s WHERE cellno = ?) ON DUPLICATE KEY UPDATE cellno = s.cellno, sub_dt = s.sub_dt, unsub_dt = now(), sub_mode = s.sub_mode, "
                + "unsub_mode = ?, charge_attempt_dt = s.charge_attempt_dt, last_charge_dt = s.last_charge_dt, next_charge_dt = s.next_charge_dt, grace_expire_dt = s.grace_expire_dt, status = s.status, op = s.op, service_id = s.service_id, last_call_dt = s.last_call_dt";

        DBHelper.getInstance().executeDml(insertQuery, conn, unSubMode, msisdn, unSubMode);
        // SELECT * depends on subscriber_unsub's column order matching the history column list
        // above.
        DBHelper.getInstance().executeDml("INSERT INTO subscriber_unsub_history (cellno,sub_dt, unsub_dt, sub_mode, unsub_mode, charge_attempt_dt, last_charge_dt, next_charge_dt, grace_expire_dt, status, op, service_id, last_call_dt) SELECT * FROM subscriber_unsub WHERE cellno = ?",
                conn, msisdn);
        // subscriber_sm must have subscriber's columns plus one extra trailing column, which now()
        // fills.
        DBHelper.getInstance().executeDml("insert into subscriber_sm select *,now() from subscriber where cellno=?", conn, msisdn);
        DBHelper.getInstance().executeDml("DELETE FROM  subscriber WHERE cellno = ?", conn, msisdn);

    }

    /**
     * Calls the sendSms endpoint with the number and keyword. Failures are only logged, so the
     * purge loop continues with the next subscriber.
     */
    private void sendSMS(String msisdn, String keyword) {
        logger.info("###### ChargingPurgingScheduler sendSMS()  ");
        try {

            String amount = null;
            String insuranceAmount = null;
            logger.info("cellno: " + msisdn + " ,calling api to send sms  ,keyword: " + keyword);
            String apiResponse = Helper.makeWebServiceRequest("sendSms?cellno=" + msisdn + "&smsKeyWord=" + keyword + "&amount=" + amount + "&insuranceAmount=" + insuranceAmount);
            if (apiResponse == null || apiResponse.trim().length() <= 0) {
                logger.info("cellno: " + msisdn + " ,sms sending failed");
            }
            logger.info("cellno: " + msisdn + " ,send sms response: " + apiResponse);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }
}
