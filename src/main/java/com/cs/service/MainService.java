/*
 * Wraps two web-service calls, unsubscription and SMS sending, each building a query string from
 * its arguments, logging the response and swallowing any exception, so callers get neither a
 * result nor an error.
 */
package com.cs.service;

import com.cs.common.Helper;

import org.apache.log4j.Logger;

public class MainService {

	private static Logger logger = Logger.getLogger(MainService.class);
	
	public void sendUnsubscriptionRequest(String msisdn, String unsubMode) {
		try {
			logger.info("###### Block MainService sendUnsubscriptionRequest()");
			logger.info("cellno: "+ msisdn +" ,calling unsub api");
			String apiResponse = Helper.makeWebServiceRequest("unSubscribe?cellno="+ msisdn +"&unSubMode="+unsubMode);

			// A missing or empty response is logged as a failure but does not stop the response
			// log below.
			if (apiResponse == null || apiResponse.trim().length() <= 0) {
				logger.info("cellno: "+ msisdn +" ,unsub failed");
			}
			logger.info("cellno: "+ msisdn +" ,unsub api response: "+ apiResponse);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
	public void sendSMS(String msisdn, String keyword) {
		try {
			logger.info("###### Block MainService sendSMS()");
			logger.info("cellno: "+ msisdn +" ,calling api to send sms  ,keyword: "+ keyword);
			String amount = null;
			String insuranceAmount = null;
			// amount and insuranceAmount are always null here, so string concatenation sends the
			// text null for both parameters.
			String apiResponse = Helper.makeWebServiceRequest("sendSms?cellno="+ msisdn +"&smsKeyWord="+ keyword +"&amount="+ amount +"&insuranceAmount="+ insuranceAmount);

			if (apiResponse == null || apiResponse.trim().length() <= 0) {
				logger.info("cellno: "+ msisdn +" ,sms sending failed");
			}
			logger.info("cellno: "+ msisdn +" ,send sms response: "+ apiResponse);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}
	
}
