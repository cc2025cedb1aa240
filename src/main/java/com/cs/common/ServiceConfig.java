/*
 * Holds a flat set of configuration values as Integer and String fields with plain get/set pairs
 * and no constructor of its own, so every field starts null until its setter fills it. Nothing
 * here validates, parses or defaults a value: connection strings, credentials, the cron_ strings,
 * and the interval, rate and size numbers are all returned exactly as set. Because the numbers are
 * Integer rather than int, a caller that unboxes an unset value gets a NullPointerException.
 * Accessor names mirror the field spellings, so any by-name property mapping sees the field names.
 */
package com.cs.common;

/**
 * Neither equals nor hashCode is overridden, so two instances holding identical values are still
 * unequal under equals and fall into separate hash buckets.
 */
public class ServiceConfig {

    /**
     * A boxed Integer like every numeric field below; compare values with equals, because == on
     * two Integers outside -128 to 127 compares references and may be false for equal numbers.
     */
    private Integer id;
    private String charging_service;
    /**
     * redis_ip and redis_key are separate strings; nothing here combines them.
     */
    private String redis_ip;
    private String db_url;
    private String db_user;
    /**
     * A plain String with a public getter; since the class has no toString, printing the object
     * shows only the class name and hash code, not this value.
     */
    private String db_password;
    /**
     * The initial and maximum connection counts are independent; nothing checks that initial does
     * not exceed maximum, and either may be null.
     */
    private Integer initial_active_connections;
    private Integer max_active_connections;
    private String webservice_url;
    private String tp_webservice_url;
    private Integer jp_max_threads;
    private String redis_key;
    private Integer thread_delay_value;
    /**
     * One string however many entries it holds; no splitting or trimming is done here.
     */
    private String chargin_failure_numbers;
    private String partner_id;
    private String product_id;
    /**
     * An Integer, unlike the int charge_interval in Service, so it can hold null where Service
     * cannot.
     */
    private Integer charge_interval;
    /**
     * The eleven cron_ strings are stored verbatim with no syntax check, so each setter accepts a
     * malformed value.
     */
    private String cron_cq;
    private String cron_dr;
    private String cron_cp;
    private String cron_at;
    private String cron_os;
    private String cron_us;
    private String cron_chr_pur_nt;
    private String cron_chr_pur;
    private String cron_usg_pur_nt;
    private String cron_usg_pur;
    private String cron_vb;
    /**
     * Token expiry and request time are Integers with no unit fixed here, and the token table name
     * is a separate string.
     */
    private Integer access_token_expires_time;
    private String access_token_table;
    private Integer access_token_request_time;
    /**
     * The four purging intervals are independent values; none is derived from another.
     */
    private Integer charging_purging_notification_interval;
    private Integer charging_purging_interval;
    private String chargin_failure_sms;
    private Integer usage_purging_interval;
    private Integer usage_purging_notification_interval;
    /**
     * tps, queue_cap_multiplier, burst_chunk_size and sje_burst_delay have no range check, so 0 or
     * negative values are stored.
     */
    private Integer tps;
    private Integer queue_cap_multiplier;
    private Integer burst_chunk_size;
    private Integer sje_burst_delay;
    /**
     * Each of the three grace intervals stays null until set; no default applies.
     */
    private Integer grace_interval_first_charged;
    private Integer grace_grant_inerval;
    private Integer grace_interval_renew_charged;
    private String operator_name;

    /**
     *
     * @return service Id
     */
    public Integer getId() {
        // Returns null until setId runs, and unboxing that null into an int throws
        // NullPointerException.
        return this.id;
    }

    /**
     *
     * @param id
     */
    public void setId(final Integer id) {
        // Accepts null, which clears any earlier value.
        this.id = id;
    }

    /**
     *
     * @return charging service
     */
    public String getCharging_service() {
        // Accessor names are get or set plus the field name with its first letter capitalised, so
        // JavaBeans introspection reports this property as charging_service, matching the field.
        return this.charging_service;
    }

    /**
     *
     * @param charging_service
     */
    public void setCharging_service(final String charging_service) {
        this.charging_service = charging_service;
    }

    /**
     *
     * @return redis_ip
     */
    public String getRedis_ip() {
        return this.redis_ip;
    }

    /**
     *
     * @param redis_ip
     */
    public void setRedis_ip(final String redis_ip) {
        this.redis_ip = redis_ip;
    }

    /**
     * 
     * @return db URL
     */
    public String getDb_url() {
        // Returned verbatim; no URL format is checked.
        return this.db_url;
    }

    /**
     *
     * @param db_url
     */
    public void setDb_url(final String db_url) {
        this.db_url = db_url;
    }

    /**
     * 
     * @return db user
     */
    public String getDb_user() {
        return this.db_user;
    }

    /**
     *
     * @param db_user
     */
    public void setDb_user(final String db_user) {
        this.db_user = db_user;
    }

    /**
     * 
     * @return db password
     */
    public String getDb_password() {
        // Returns the stored password unchanged to any caller.
        return this.db_password;
    }

    /**
     *
     * @param db_password
     */
    public void setDb_password(final String db_password) {
        this.db_password = db_password;
    }

    /**
     *
     * @return intial active connection
     */
    public Integer getInitial_active_connections() {
        // Returns the boxed count; int n = getInitial_active_connections() throws
        // NullPointerException if setInitial_active_connections never ran.
        return this.initial_active_connections;
    }

    /**
     *
     * @param initial_active_connections
     */
    public void setInitial_active_connections(final Integer initial_active_connections) {
        this.initial_active_connections = initial_active_connections;
    }

    /**
     * 
     * @return maximum active connection
     */
    public Integer getMax_active_connections() {
        return this.max_active_connections;
    }

    /**
     *
     * @param max_active_connections
     */
    public void setMax_active_connections(final Integer max_active_connections) {
        this.max_active_connections = max_active_connections;
    }

    /**
     *
     * @return webservice URL
     */
    public String getWebservice_url() {
        return this.webservice_url;
    }

    /**
     *
     * @param webservice_url
     */
    public void setWebservice_url(final String webservice_url) {
        // The two webservice URLs are kept apart; setting one does not touch the other.
        this.webservice_url = webservice_url;
    }

    /**
     *
     * @return TP webservice URL
     */
    public String getTp_webservice_url() {
        return this.tp_webservice_url;
    }

    /**
     *
     * @param tp_webservice_url
     */
    public void setTp_webservice_url(final String tp_webservice_url) {
        this.tp_webservice_url = tp_webservice_url;
    }

    /**
     * 
     * @return jp maximum threads
     */
    public Integer getJp_max_threads() {
        // Null until set, so a caller needing an int must check for null first.
        return this.jp_max_threads;
    }

    /**
     *
     * @param jp_max_threads
     */
    public void setJp_max_threads(final Integer jp_max_threads) {
        this.jp_max_threads = jp_max_threads;
    }

    /**
     *
     * @return redis key
     */
    public String getRedis_key() {
        return this.redis_key;
    }

    /**
     *
     * @param redis_key
     */
    public void setRedis_key(final String redis_key) {
        this.redis_key = redis_key;
    }

    /**
     *
     * @return thread delay value
     */
    public Integer getThread_delay_value() {
        // No unit is fixed for the delay; the value is returned exactly as set.
        return this.thread_delay_value;
    }

    /**
     *
     * @param thread_delay_value
     */
    public void setThread_delay_value(final Integer thread_delay_value) {
        this.thread_delay_value = thread_delay_value;
    }

    /**
     * 
     * @return charging failure numbers
     */
    public String getChargin_failure_numbers() {
        return this.chargin_failure_numbers;
    }

    /**
     *
     * @param chargin_failure_numbers
     */
    public void setChargin_failure_numbers(final String chargin_failure_numbers) {
        this.chargin_failure_numbers = chargin_failure_numbers;
    }

    /**
     *
     * @return partner id
     */
    public String getPartner_id() {
        return this.partner_id;
    }

    /**
     *
     * @param partner_id
     */
    public void setPartner_id(final String partner_id) {
        this.partner_id = partner_id;
    }

    /**
     *
     * @return product id
     */
    public String getProduct_id() {
        return this.product_id;
    }

    /**
     *
     * @param product_id
     */
    public void setProduct_id(final String product_id) {
        this.product_id = product_id;
    }

    /**
     *
     * @return charge interval
     */
    public Integer getCharge_interval() {
        // Passing this to Service.setChargeInterval unboxes it, so a null here throws
        // NullPointerException at that call, while a value such as 30 is copied as 30.
        return this.charge_interval;
    }

    /**
     *
     * @param charge_interval
     */
    public void setCharge_interval(final Integer charge_interval) {
        this.charge_interval = charge_interval;
    }

    /**
     *
     * @return CQ
     */
    public String getCron_cq() {
        // Returns the stored string without checking it; null if setCron_cq never ran.
        return this.cron_cq;
    }

    /**
     *
     * @param cron_cq
     */
    public void setCron_cq(final String cron_cq) {
        this.cron_cq = cron_cq;
    }

    /**
     *
     * @return DR
     */
    public String getCron_dr() {
        return this.cron_dr;
    }

    /**
    *
    * @param cron_dr
    */
    public void setCron_dr(final String cron_dr) {
        this.cron_dr = cron_dr;
    }

    /**
     *
     * @return cp
     */
    public String getCron_cp() {
        return this.cron_cp;
    }

    /**
     *
     * @param cron_cp
     */
    public void setCron_cp(final String cron_cp) {
        this.cron_cp = cron_cp;
    }

    /**
     *
     * @return at
     */
    public String getCron_at() {
        return this.cron_at;
    }

    /**
     *
     * @param cron_at
     */
    public void setCron_at(final String cron_at) {
        this.cron_at = cron_at;
    }

    /**
     *
     * @return os
     */
    public String getCron_os() {
        return this.cron_os;
    }

    /**
     *
     * @param cron_os
     */
    public void setCron_os(final String cron_os) {
        this.cron_os = cron_os;
    }

    /**
     *
     * @return us
     */
    public String getCron_us() {
        return this.cron_us;
    }

    /**
     *
     * @param cron_us
     */
    public void setCron_us(final String cron_us) {
        this.cron_us = cron_us;
    }

    /**
     *
     * @return chr_pur_nt
     */
    public String getCron_chr_pur_nt() {
        return this.cron_chr_pur_nt;
    }

    /**
     *
     * @param cron_chr_pur_nt
     */
    public void setCron_chr_pur_nt(final String cron_chr_pur_nt) {
        this.cron_chr_pur_nt = cron_chr_pur_nt;
    }

    /**
     *
     * @return chr_pur
     */
    public String getCron_chr_pur() {
        return this.cron_chr_pur;
    }

    /**
     *
     * @param cron_chr_pur
     */
    public void setCron_chr_pur(final String cron_chr_pur) {
        this.cron_chr_pur = cron_chr_pur;
    }

    /**
     *
     * @return usg_nt
     */
    public String getCron_usg_pur_nt() {
        return this.cron_usg_pur_nt;
    }

    /**
     *
     * @param cron_usg_pur_nt
     */
    public void setCron_usg_pur_nt(final String cron_usg_pur_nt) {
        this.cron_usg_pur_nt = cron_usg_pur_nt;
    }

    /**
     *
     * @return usage
     */
    public String getCron_usg_pur() {
        return this.cron_usg_pur;
    }

    /**
     *
     * @param cron_usg_pur
     */
    public void setCron_usg_pur(final String cron_usg_pur) {
        this.cron_usg_pur = cron_usg_pur;
    }

    /**
     *
     * @return VB
     */
    public String getCron_vb() {
        return this.cron_vb;
    }

    /**
     *
     * @param cron_vb
     */
    public void setCron_vb(final String cron_vb) {
        this.cron_vb = cron_vb;
    }

    /**
     *
     * @return access token expires time
     */
    public Integer getAccess_token_expires_time() {
        return this.access_token_expires_time;
    }

    /**
     *
     * @param access_token_expires_time
     */
    public void setAccess_token_expires_time(final Integer access_token_expires_time) {
        this.access_token_expires_time = access_token_expires_time;
    }

    /**
     *
     * @return access token table
     */
    public String getAccess_token_table() {
        // A table name held as text; no quoting or checking is applied here.
        return this.access_token_table;
    }

    /**
     *
     * @param access_token_table
     */
    public void setAccess_token_table(final String access_token_table) {
        this.access_token_table = access_token_table;
    }

    /**
     * 
     * @return access token request time
     */
    public Integer getAccess_token_request_time() {
        return this.access_token_request_time;
    }

    /**
     * 
     * @param access_token_request_time
     */
    public void setAccess_token_request_time(final Integer access_token_request_time) {
        this.access_token_request_time = access_token_request_time;
    }

    /**
     *
     * @return charging purging notification interval
     */
    public Integer getCharging_purging_notification_interval() {
        return this.charging_purging_notification_interval;
    }

    /**
     *
     * @param charging_purging_notification_interval
     */
    public void setCharging_purging_notification_interval(final Integer charging_purging_notification_interval) {
        this.charging_purging_notification_interval = charging_purging_notification_interval;
    }

    /**
     *
     * @return charging purging interval
     */
    public Integer getCharging_purging_interval() {
        return this.charging_purging_interval;
    }

    /**
     *
     * @param charging_purging_interval
     */
    public void setCharging_purging_interval(final Integer charging_purging_interval) {
        this.charging_purging_interval = charging_purging_interval;
    }

    /**
     *
     * @return charging failure sms
     */
    public String getChargin_failure_sms() {
        // Text returned as stored; no templating or substitution happens here.
        return this.chargin_failure_sms;
    }

    /**
     *
     * @param chargin_failure_sms
     */
    public void setChargin_failure_sms(final String chargin_failure_sms) {
        this.chargin_failure_sms = chargin_failure_sms;
    }

    /**
     *
     * @return usage purging interval
     */
    public Integer getUsage_purging_interval() {
        return this.usage_purging_interval;
    }

    /**
     *
     * @param usage_purging_interval
     */
    public void setUsage_purging_interval(final Integer usage_purging_interval) {
        this.usage_purging_interval = usage_purging_interval;
    }

    /**
     *
     * @return usage purging notification interval
     */
    public Integer getUsage_purging_notification_interval() {
        return this.usage_purging_notification_interval;
    }

    /**
     *
     * @param usage_purging_notification_interval
     */
    public void setUsage_purging_notification_interval(final Integer usage_purging_notification_interval) {
        this.usage_purging_notification_interval = usage_purging_notification_interval;
    }

    /**
     *
     * @return tps
     */
    public Integer getTps() {
        // Returned as set, so 0, negative or null are all possible, since the setter checks
        // nothing.
        return this.tps;
    }

    /**
     *
     * @param tps
     */
    public void setTps(final Integer tps) {
        this.tps = tps;
    }

    /**
     *
     * @return queue cap multiplier
     */
    public Integer getQueue_cap_multiplier() {
        return this.queue_cap_multiplier;
    }

    /**
     *
     * @param queue_cap_multiplier
     */
    public void setQueue_cap_multiplier(final Integer queue_cap_multiplier) {
        this.queue_cap_multiplier = queue_cap_multiplier;
    }

    /**
     *
     * @return burst Chunk Size
     */
    public Integer getBurst_chunk_size() {
        return this.burst_chunk_size;
    }

    /**
     *
     * @param burst_chunk_size
     */
    public void setBurst_chunk_size(final Integer burst_chunk_size) {
        this.burst_chunk_size = burst_chunk_size;
    }

    /**
     *
     * @return sje_burst_delay
     */
    public Integer getSje_burst_delay() {
        return this.sje_burst_delay;
    }

    /**
     *
     * @param sje_burst_delay
     */
    public void setSje_burst_delay(final Integer sje_burst_delay) {
        this.sje_burst_delay = sje_burst_delay;
    }

    /**
     *
     * @return grace interval first charged
     */
    public Integer getGrace_interval_first_charged() {
        return this.grace_interval_first_charged;
    }

    /**
     *
     * @param grace_interval_first_charged
     */
    public void setGrace_interval_first_charged(final Integer grace_interval_first_charged) {
        this.grace_interval_first_charged = grace_interval_first_charged;
    }

    /**
     *
     * @return grace grant interval
     */
    public Integer getGrace_grant_inerval() {
        // The property name keeps the field's spelling grace_grant_inerval, so renaming this
        // accessor changes the name that any by-name mapping sees.
        return this.grace_grant_inerval;
    }

    /**
     *
     * @param grace_grant_inerval
     */
    public void setGrace_grant_inerval(final Integer grace_grant_inerval) {
        this.grace_grant_inerval = grace_grant_inerval;
    }

    public Integer getGrace_interval_renew_charged() {
        // Same contract as the other grace getters: null until setGrace_interval_renew_charged
        // runs.
        return this.grace_interval_renew_charged;
    }

    public void setGrace_interval_renew_charged(final Integer grace_interval_renew_charged) {
        this.grace_interval_renew_charged = grace_interval_renew_charged;
    }

    public String getOperator_name() {
        // Returns operator_name as stored, null by default.
        return this.operator_name;
    }

    public void setOperator_name(final String operator_name) {
        // Overwrites any earlier operator_name, including with null.
        this.operator_name = operator_name;
    }

}
