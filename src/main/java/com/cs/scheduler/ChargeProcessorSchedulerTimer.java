/*
 * Quartz job that starts a charging cycle unless the Main flags show charging or a daily reset
 * already in progress. It stamps the start time and sends an SMS alert to each configured number
 * and an email alert by HTTP GET. It then queues a ChargingThread on the shared executor. Alert
 * failures are logged and do not block the submission. Because the charging work runs
 * asynchronously, execute returns once the task is queued. Main.isChargingProcessRunning is
 * cleared in the finally block of each run that passes both checks.
 */
package com.cs.scheduler;

import com.agiserver.helper.common.ConfigurationLoader;
import com.cs.common.Service;
import com.cs.common.ThreadGrouper;
import com.cs.executor.Executor;
import com.cs.main.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ChargeProcessorSchedulerTimer implements Job {

    private static final Logger logger = Logger.getLogger(ChargeProcessorSchedulerTimer.class);
    /**
     * Holds the start time in HH:mm:ss dd/MM/yyyy form for both alert texts; it is rewritten on
     * each run.
     */
    private String chargingSMSDate = "";
    public static Map<Integer, Service> services = new HashMap<>();
    private static final String USER_AGENT = "Mozilla/5.0";
    int last_pointer = 0;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        logger.info("###### ChargeProcessorSchedulerTimer  ");
        if (Main.isChargingProcessRunning) {
            logger.info("Charging is already in process");
            logger.info("###### ChargeProcessorSchedulerTimer Charging is already in process");
            return;
        }
        if (Main.isDailyResetRunning) {
            logger.info("Daily Reset is Running..");
            logger.info("###### ChargeProcessorSchedulerTimer Daily Reset is Running..");
            return;
        }
        try {
            ThreadGrouper tg = new ThreadGrouper("JobExecutor");
            // Submitting a Thread to an executor only calls its run() on a pool thread. The
            // ThreadGrouper group and the name "TT" therefore stay on this object, not on the
            // thread that does the work.
            Thread t = new Thread(tg, new ChargingThread());
            t.setName("TT");

            chargingSMSDate = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(Calendar.getInstance().getTime());
            logger.info("Charging Cycle SMS Start Date = " + chargingSMSDate);

            String subject = "Khushaal Aamdani | Charging Cycle Alert";
            String message = "Khushaal Aamdani charging cycle has been started at " + chargingSMSDate + '.';

            try {
                // Each alert has its own try, so a failed SMS still lets the email go out and the
                // charging task be queued.
                sendSMS(message);
            } catch (Exception ex) {
                logger.info(ex.getMessage());
            }

            // The subject is appended directly after the configured URL, so that URL must end with
            // the subject parameter's name and '='. Both texts are URL-encoded as UTF-8, so spaces
            // become '+' and '|' is percent-encoded.
            String url = ConfigurationLoader.getProperty("SEND_EMAIL_ALERT_URL")
                    + URLEncoder.encode(subject, StandardCharsets.UTF_8.toString()) + "&msg="
                    + URLEncoder.encode(message, StandardCharsets.UTF_8.toString())
                    + "&password=EMAIL_ALERT_PASSWORD_PLACEHOLDER";

            try {
                sendMail(url);
            } catch (Exception ex) {
                logger.info(ex.getMessage());
            }

            logger.info("###### ChargeProcessorSchedulerTimer Threads  = " + t.getName());
            // submit only queues the task, so the finally below runs at once rather than when
            // charging ends.
            Executor.getInstance().getExecutorService().submit(t);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            logger.info("###### ChargeProcessorSchedulerTimer finally");
            Main.isChargingProcessRunning = false;
        }
    }

    /**
     * Sends one POST per number in the comma-separated SMS_ALERT_NUMBERS, using a fresh client
     * that try-with-resources closes. Numbers are not trimmed. A failed send is logged and the
     * loop goes on to the next number.
     */
    static void sendSMS(String message) throws Exception {

        try {
            String url = ConfigurationLoader.getProperty("SEND_SMS_ALERT_URL");
            String msisdn = ConfigurationLoader.getProperty("SMS_ALERT_NUMBERS");

            // If SMS_ALERT_NUMBERS is missing, split throws a NullPointerException. That is not an
            // IOException, so it leaves this method and is caught by the caller's try.
            String[] numbers = msisdn.split(",");
            for (int i = 0; i < numbers.length; i++) {

                HttpPost post = new HttpPost(url);
                logger.info("SMS URL : " + url);

                List<NameValuePair> urlParameters = new ArrayList<>();
                urlParameters.add(new BasicNameValuePair("to", numbers[i]));
                urlParameters.add(new BasicNameValuePair("extension", "7272"));
                urlParameters.add(new BasicNameValuePair("text", message));

                // UrlEncodedFormEntity sends the three fields as an
                // application/x-www-form-urlencoded body.
                post.setEntity(new UrlEncodedFormEntity(urlParameters));

                try (CloseableHttpClient httpClient = HttpClients.createDefault();
                     CloseableHttpResponse response = httpClient.execute(post)) {

                    // The body is read fully and logged. Try-with-resources then closes the
                    // response before the client.
                    logger.info(EntityUtils.toString(response.getEntity()));
                } catch (IOException e) {
                    logger.info(e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * Sends a GET, HttpURLConnection's default method, to the given URL and logs the status and
     * body. IOExceptions are logged rather than thrown, and the connection is disconnected in the
     * finally block.
     */
    static void sendMail(String url) {
        HttpURLConnection http = null;
        try {
            URL obj = new URL(url);
            http = (HttpURLConnection) obj.openConnection();

            // getResponseCode is what sends the request. For a 4xx or 5xx status, getInputStream
            // below throws IOException, so only the code is logged and not the body.
            int responseCode = http.getResponseCode();

            // the password parameter is masked before logging
            logger.info("\nSending 'GET' request to URL : " + url.replaceAll("password=[^&]*", "password=***"));
            logger.info("Response Code : " + responseCode);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(http.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            logger.info(response.toString());
        } catch (IOException e) {
            logger.info(e.getMessage());
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

}
