/*
 * Holds one service record as plain mutable fields, with no logic beyond storing and returning
 * values. The seventeen-argument constructor fills every field except the ten ucip connection
 * fields from ucip_ip to ucip_client_version. The no-arg constructor leaves all fields at zero or
 * null, and setters can change any field afterwards. Those ten fields can only be filled through
 * their own setters, so callers must run them before reading the values back. Amounts, ports and
 * timeouts are strings that are never parsed here, and toString prints only a subset of the
 * fields.
 */
package com.cs.common;

/**
 * Nothing here is synchronized or validated, so a setter may overwrite any field at any time, and
 * every value is stored exactly as given, including null, negative or empty ones.
 */
public class Service {

    /**
     * An int, so an instance from the no-arg constructor reports 0, which cannot be told apart
     * from a stored id of 0.
     */
    private int id;
    private String srvcname;
    private String shortcode;
    /**
     * Kept as text like insuranceAmount, so a caller doing arithmetic must parse it and cope with
     * the null that the no-arg constructor leaves.
     */
    private String amount;
    /**
     * These four limits are ints with no range check, so zero or negative values pass through
     * unchanged; no unit for the interval is fixed here.
     */
    private int charge_interval;
    private int max_chargings_per_day;
    private int max_attempts_per_day;
    private int through_put;
    private String op_name;
    private String ucip_transaction_type;
    private String ucip_transaction_code;
    private String ucip_host_name;
    private String ucip_node_type;
    /**
     * The address is kept as text with no format check.
     */
    private String ucip_ip;
    /**
     * Port, connect timeout and wait timeout are strings, so a caller that needs numbers must
     * parse them; Integer.parseInt("8080") gives 8080, while null or "" throws
     * NumberFormatException.
     */
    private String ucip_port;
    private String ucip_path;
    private String ucip_protocol_version;
    private String ucip_connect_timeout;
    private String ucip_wait_time_out;
    private String ucip_operator_id;
    private String ucip_ext_data_1;
    private String ucip_ext_data_2;
    private String ucip_client_version;
    /**
     * An int rather than a boolean, so any value can be stored; which values mean enabled is left
     * to whoever reads getMsgRespEnable.
     */
    private int is_msg_resp_enable;
    private int msg_resp_interval;
    private int msg_resp_type;
    private String insuranceAmount;


    /**
     *
     * @param id
     * @param srvcname
     * @param shortcode
     * @param amount
     * @param charge_interval
     * @param max_chargings_per_day
     * @param max_attempts_per_day
     * @param through_put
     * @param op_name
     * @param ucip_transaction_type
     * @param ucip_transaction_code
     * @param ucip_host_name
     * @param ucip_node_type
     * @param is_msg_resp_enable
     * @param msg_resp_interval
     * @param msg_resp_type
     * @param insuranceAmount
     */
    public Service(final int id, final String srvcname, final String shortcode, final String amount, final int charge_interval, final int max_chargings_per_day,
            final int max_attempts_per_day, final int through_put, final String op_name, final String ucip_transaction_type, final String ucip_transaction_code,
            final String ucip_host_name, final String ucip_node_type, final int is_msg_resp_enable, final int msg_resp_interval, final int msg_resp_type,final String insuranceAmount) {
        // Arguments map to fields only by position. charge_interval, max_chargings_per_day,
        // max_attempts_per_day and through_put are four adjacent ints, and the three msg_resp
        // values are three more, so swapping two of them compiles and stores the values in the
        // wrong fields.
        super();
        this.id = id;
        this.srvcname = srvcname;
        this.shortcode = shortcode;
        this.amount = amount;
        this.charge_interval = charge_interval;
        this.max_chargings_per_day = max_chargings_per_day;
        this.max_attempts_per_day = max_attempts_per_day;
        this.through_put = through_put;
        this.op_name = op_name;
        this.ucip_transaction_type = ucip_transaction_type;
        this.ucip_transaction_code = ucip_transaction_code;
        this.ucip_host_name = ucip_host_name;
        this.ucip_node_type = ucip_node_type;
        this.is_msg_resp_enable = is_msg_resp_enable;
        this.msg_resp_interval = msg_resp_interval;
        this.msg_resp_type = msg_resp_type;
        this.insuranceAmount = insuranceAmount;
    }

    public Service() {
        // The explicit assignments equal Java's own field defaults, so this gives the same state
        // as an empty body; the ten ucip connection fields not listed are null as well.
        super();
        this.id = 0;
        this.srvcname = null;
        this.shortcode = null;
        this.amount = null;
        this.charge_interval = 0;
        this.max_chargings_per_day = 0;
        this.max_attempts_per_day = 0;
        this.through_put = 0;
        this.op_name = null;
        this.ucip_transaction_type = null;
        this.ucip_transaction_code = null;
        this.ucip_host_name = null;
        this.ucip_node_type = null;
        this.is_msg_resp_enable = 0;
        this.msg_resp_interval = 0;
        this.msg_resp_type = 0;
        this.insuranceAmount= null;
    }

    /**
     *
     * @param msg_resp_enable
     */
    public void setMsgRespEnable(final int msg_resp_enable) {
        // Writes is_msg_resp_enable; its getter is getMsgRespEnable, not one named after the
        // field.
        this.is_msg_resp_enable = msg_resp_enable;
    }

    /**
     *
     * @param msg_resp_Interval
     */
    public void setMsgRespInterval(final int msg_resp_Interval) {
        // No check that the interval is positive; 0 is stored, which is also the no-arg default,
        // so the two cases look the same.
        this.msg_resp_interval = msg_resp_Interval;
    }

    /**
     *
     * @param msg_resp_Type
     */
    public void setMsgRespType(final int msg_resp_Type) {
        this.msg_resp_type = msg_resp_Type;
    }

    /**
     *
     * @return msg resp enable
     */
    public int getMsgRespEnable() {
        return this.is_msg_resp_enable;
    }

    /**
     *
     * @return msg resp Interval
     */
    public int getMsgRespInterval() {
        return this.msg_resp_interval;
    }

    /**
     *
     * @return msg resp Type
     */
    public int getMsgRespType() {
        return this.msg_resp_type;
    }

    /**
     *
     * @param id
     */
    public void setId(final int id) {
        // Replaces the id set by the constructor; no uniqueness check is made.
        this.id = id;
    }

    /**
     *
     * @param srvcname
     */
    public void setServiceName(final String srvcname) {
        // Pairs with getSrvcName; both read and write srvcname even though the method names
        // differ.
        this.srvcname = srvcname;
    }

    /**
     *
     * @param shortcode
     */
    public void setShortCode(final String shortcode) {
        this.shortcode = shortcode;
    }

    /**
     *
     * @param amount
     */
    public void setAmount(final String amount) {
        // No format check: "abc" or null is stored and later returned unchanged by getAmount.
        this.amount = amount;
    }

    /**
     *
     * @param charge_interval
     */
    public void setChargeInterval(final int charge_interval) {
        // Takes an int, so passing a null Integer such as an unset
        // ServiceConfig.getCharge_interval throws NullPointerException on unboxing at the call,
        // before this line runs.
        this.charge_interval = charge_interval;
    }

    /**
     *
     * @param max_chargings_per_day
     */
    public void setMaxCharginPerDay(final int max_chargings_per_day) {
        // Pairs with getMaxChargingPerDay; the two method names are spelled differently but share
        // max_chargings_per_day.
        this.max_chargings_per_day = max_chargings_per_day;
    }

    /**
     *
     * @param max_attempts_per_day
     */
    public void setMaxAttemptsPerDay(final int max_attempts_per_day) {
        this.max_attempts_per_day = max_attempts_per_day;
    }

    /**
     *
     * @param through_put
     */
    public void setThroughPut(final int through_put) {
        this.through_put = through_put;
    }

    /**
     *
     * @param op_name
     */
    public void setOpName(final String op_name) {
        this.op_name = op_name;
    }

    /**
     *
     * @param ucip_transaction_type
     */
    public void setUcipTransactoinType(final String ucip_transaction_type) {
        // Pairs with getUcipTranType; both use ucip_transaction_type.
        this.ucip_transaction_type = ucip_transaction_type;
    }

    /**
     *
     * @param ucip_transaction_code
     */
    public void setUcipTransactionCode(final String ucip_transaction_code) {
        this.ucip_transaction_code = ucip_transaction_code;
    }

    /**
     *
     * @param ucip_host_name
     */
    public void setUcipHostName(final String ucip_host_name) {
        this.ucip_host_name = ucip_host_name;
    }

    /**
     *
     * @param ucip_node_type
     */
    public void setUcipNodeType(final String ucip_node_type) {
        this.ucip_node_type = ucip_node_type;
    }

    /**
     *
     * @param ucip_ip
     */
    public void setUcipIP(final String ucip_ip) {
        this.ucip_ip = ucip_ip;
    }

    /**
     *
     * @param ucip_port
     */
    public void setUcipPort(final String ucip_port) {
        this.ucip_port = ucip_port;
    }

    /**
     *
     * @param ucip_path
     */
    public void setUcipPath(final String ucip_path) {
        this.ucip_path = ucip_path;
    }

    /**
     *
     * @param ucip_protocol_version
     */
    public void setUcipProtocolVer(final String ucip_protocol_version) {
        this.ucip_protocol_version = ucip_protocol_version;
    }

    /**
     *
     * @param ucip_connect_timeout
     */
    public void setUcipConnTimeout(final String ucip_connect_timeout) {
        // The timeout is text with no unit fixed here; getUcipConnTimeout returns it exactly as
        // passed.
        this.ucip_connect_timeout = ucip_connect_timeout;
    }

    /**
     *
     * @param ucip_wait_time_out
     */
    public void setUcipWaitTimeout(final String ucip_wait_time_out) {
        this.ucip_wait_time_out = ucip_wait_time_out;
    }

    /**
     *
     * @param ucip_operator_id
     */
    public void setUcipOperatorId(final String ucip_operator_id) {
        this.ucip_operator_id = ucip_operator_id;
    }

    /**
     *
     * @param ucip_ext_data_1
     */
    public void setUcipExtData1(final String ucip_ext_data_1) {
        // The two ext data slots are independent strings; setting one leaves the other unchanged.
        this.ucip_ext_data_1 = ucip_ext_data_1;
    }

    /**
     *
     * @param ucip_ext_data_2
     */
    public void setUcipExtData2(final String ucip_ext_data_2) {
        this.ucip_ext_data_2 = ucip_ext_data_2;
    }

    /**
     *
     * @param ucip_client_version
     */
    public void setUcipClientVer(final String ucip_client_version) {
        this.ucip_client_version = ucip_client_version;
    }

    /**
     *
     * @return service Id
     */
    public int getId() {
        return this.id;
    }

    /**
     *
     * @return service name
     */
    public String getSrvcName() {
        return this.srvcname;
    }

    /**
     *
     * @return short code
     */
    public String getShortCode() {
        return this.shortcode;
    }

    /**
     *
     * @return amount
     */
    public String getAmount() {
        return this.amount;
    }

    /**
     *
     * @return charge interval
     */
    public int getChargeInterval() {
        return this.charge_interval;
    }

    /**
     *
     * @return maximum charging per day
     */
    public int getMaxChargingPerDay() {
        return this.max_chargings_per_day;
    }

    /**
     *
     * @return maximum attempts per day
     */
    public int getMaxAttemptsPerDay() {
        return this.max_attempts_per_day;
    }

    /**
     *
     * @return through put
     */
    public int getThroughPut() {
        return this.through_put;
    }

    /**
     *
     * @return operation name
     */
    public String getOpName() {
        return this.op_name;
    }

    /**
     *
     * @return ucip transaction type
     */
    public String getUcipTranType() {
        return this.ucip_transaction_type;
    }

    /**
     *
     * @return ucip transaction code
     */
    public String getUcipTransactionCode() {
        return this.ucip_transaction_code;
    }

    /**
     *
     * @return ucip host name
     */
    public String getUcipHostName() {
        return this.ucip_host_name;
    }

    /**
     *
     * @return ucip node type
     */
    public String getUcipNodeType() {
        return this.ucip_node_type;
    }

    /**
     *
     * @return ucip IP
     */
    public String getUcipIp() {
        // Null unless setUcipIP ran, because neither constructor assigns ucip_ip.
        return this.ucip_ip;
    }

    /**
     *
     * @return ucip port
     */
    public String getUcipPort() {
        // Still a String here, so check for null before parsing it as a port number.
        return this.ucip_port;
    }

    /**
     *
     * @return ucip path
     */
    public String getUcipPath() {
        return this.ucip_path;
    }

    /**
     *
     * @return ucip protocol version
     */
    public String getUcipProtocolVer() {
        return this.ucip_protocol_version;
    }

    /**
     *
     * @return ucip connect timeout
     */
    public String getUcipConnTimeout() {
        return this.ucip_connect_timeout;
    }

    /**
     *
     * @return ucip wait timeout
     */
    public String getUcipWaitTimeout() {
        return this.ucip_wait_time_out;
    }

    /**
     *
     * @return ucip operator id
     */
    public String getUcipOperatorId() {
        return this.ucip_operator_id;
    }

    /**
     *
     * @return ucip external data 1
     */
    public String getUcipExtData1() {
        return this.ucip_ext_data_1;
    }

    /**
     *
     * @return ucip external data 2
     */
    public String getUcipExtData2() {
        return this.ucip_ext_data_2;
    }

    /**
     *
     * @return ucip client version
     */
    public String getUcipClientVer() {
        return this.ucip_client_version;
    }

    /**
     *
     * @return insurance amount 
     */
    public String getInsuranceAmount() {
        // Null for a no-arg instance until setInsuranceAmount runs; the full constructor sets it
        // from its last argument.
        return insuranceAmount;
    }

    /**
     *
     * @param insuranceAmount (set insurance amount) 
     */
    public void setInsuranceAmount(String insuranceAmount) {
        this.insuranceAmount = insuranceAmount;
    }

    

    /**
     *
     * @return string value
     */
    @Override
    public String toString() {
        // Prints eight fields and leaves out id, amount, insuranceAmount, the msg_resp values and
        // every ucip field except the host name; a default instance gives "User [Service
        // Name=null, Short Code=null, Charge Interval=0, Through Put=0, Operation Name=null, Ucip
        // Host Name=null, Maximum Chargings per Day=0, Maximum Attempts=0]".
        return "User"
                + " [" + "Service Name=" + this.srvcname + ", " + "Short Code=" + this.shortcode + ", "
                + "Charge Interval=" + this.charge_interval + ", " + "Through Put=" + this.through_put + ", "
                + "Operation Name=" + this.op_name + ", " + "Ucip Host Name=" + this.ucip_host_name + ", "
                + "Maximum Chargings per Day=" + this.max_chargings_per_day + ", "
                + "Maximum Attempts=" + this.max_attempts_per_day + "]";
    }

}
