-- Schema of the charging engine's MariaDB database. Loaded by scripts/setup.sh; every statement
-- can run again on a loaded database.

CREATE TABLE IF NOT EXISTS response_codes_def (
  id INT AUTO_INCREMENT PRIMARY KEY,
  response_code INT NOT NULL,
  response_msg VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS service (
  id INT PRIMARY KEY,
  srvcname VARCHAR(100), shortcode VARCHAR(20),
  amount VARCHAR(20), insurance_amount VARCHAR(20),
  charge_interval INT NOT NULL DEFAULT 1,
  max_chargings_per_day INT NOT NULL DEFAULT 1,
  max_attempts_per_day INT NOT NULL DEFAULT 1,
  through_put INT NOT NULL DEFAULT 1,
  op_name VARCHAR(50),
  ucip_transaction_type VARCHAR(50), ucip_transaction_code VARCHAR(50), ucip_host_name VARCHAR(100),
  ucip_node_type VARCHAR(50), ucip_ip VARCHAR(50), ucip_port VARCHAR(10), ucip_path VARCHAR(100),
  ucip_protocol_version VARCHAR(20), ucip_connect_timeout VARCHAR(20), ucip_wait_time_out VARCHAR(20),
  ucip_operator_id VARCHAR(100), ucip_ext_data_1 VARCHAR(100), ucip_ext_data_2 VARCHAR(100),
  ucip_client_version VARCHAR(20),
  msg_resp_enable INT NOT NULL DEFAULT 0,
  msg_resp_interval INT NOT NULL DEFAULT 1,
  msg_resp_type INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS service_config (
  parameter_name VARCHAR(100) PRIMARY KEY,
  db_query TEXT
);

-- subscriber_sm holds the same columns in the same order plus one trailing timestamp.
CREATE TABLE IF NOT EXISTS subscriber (
  cellno VARCHAR(20) PRIMARY KEY,
  sub_dt DATETIME, sub_mode VARCHAR(20),
  charge_attempt_dt DATETIME, last_charge_dt DATETIME, next_charge_dt DATETIME, grace_expire_dt DATETIME,
  status INT, op VARCHAR(50), service_id INT, last_call_dt DATETIME
);

CREATE TABLE IF NOT EXISTS subscriber_sm (
  cellno VARCHAR(20),
  sub_dt DATETIME, sub_mode VARCHAR(20),
  charge_attempt_dt DATETIME, last_charge_dt DATETIME, next_charge_dt DATETIME, grace_expire_dt DATETIME,
  status INT, op VARCHAR(50), service_id INT, last_call_dt DATETIME,
  sm_dt DATETIME
);

CREATE TABLE IF NOT EXISTS subscriber_mem (
  cellno VARCHAR(20), next_charge_dt DATETIME, last_charge_dt DATETIME, service_id INT, charge_attempt_dt DATETIME
);

-- subscriber_unsub_history is filled with SELECT * from subscriber_unsub: same columns, same order.
CREATE TABLE IF NOT EXISTS subscriber_unsub (
  cellno VARCHAR(20) PRIMARY KEY,
  sub_dt DATETIME, unsub_dt DATETIME, sub_mode VARCHAR(20), unsub_mode VARCHAR(20),
  charge_attempt_dt DATETIME, last_charge_dt DATETIME, next_charge_dt DATETIME, grace_expire_dt DATETIME,
  status INT, op VARCHAR(50), service_id INT, last_call_dt DATETIME
);

CREATE TABLE IF NOT EXISTS subscriber_unsub_history (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20),
  sub_dt DATETIME, unsub_dt DATETIME, sub_mode VARCHAR(20), unsub_mode VARCHAR(20),
  charge_attempt_dt DATETIME, last_charge_dt DATETIME, next_charge_dt DATETIME, grace_expire_dt DATETIME,
  status INT, op VARCHAR(50), service_id INT, last_call_dt DATETIME
);

CREATE TABLE IF NOT EXISTS charge_process (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20) UNIQUE,
  amount DECIMAL(10,2), stat INT NOT NULL DEFAULT 0, charge_type INT,
  created DATETIME, updated DATETIME, retry_count INT NOT NULL DEFAULT 0, sub_type INT,
  ref_id VARCHAR(50), error_code VARCHAR(20), message VARCHAR(255), service_id INT,
  processed INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS charge_mem (
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, error_code VARCHAR(20), service_id INT,
  updated DATETIME, status INT, message VARCHAR(255)
);

-- Monthly archives of charge_process: each day's rows pile up, so cellno is not unique.
CREATE TABLE IF NOT EXISTS charge_01 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_02 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_03 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_04 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_05 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_06 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_07 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_08 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_09 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_10 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_11 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);
CREATE TABLE IF NOT EXISTS charge_12 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), amount DECIMAL(10,2), stat INT, charge_type INT, created DATETIME, updated DATETIME,
  sub_type INT, error_code VARCHAR(20), message VARCHAR(255), service_id INT, processed INT
);

CREATE TABLE IF NOT EXISTS daily_charge_attempts (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cell_no VARCHAR(20), cur_dt DATE, request_dt DATETIME, service_id INT, api_url VARCHAR(500), status INT,
  charge_amount DECIMAL(10,2), response_dt DATETIME, response_code INT, response_msg VARCHAR(255),
  attempt_no INT, execute_dt DATETIME
);

CREATE TABLE IF NOT EXISTS daily_charge_attempts_mem (
  cell_no VARCHAR(20), cur_dt DATE, request_dt DATETIME, service_id INT, api_url VARCHAR(500), status INT,
  charge_amount DECIMAL(10,2), response_dt DATETIME, response_code INT, response_msg VARCHAR(255),
  attempt_no INT, execute_dt DATETIME
);

CREATE TABLE IF NOT EXISTS charged_cellnos (
  cellno VARCHAR(20) PRIMARY KEY,
  charge_count INT NOT NULL DEFAULT 0, status INT NOT NULL DEFAULT 0, dt DATE
);

CREATE TABLE IF NOT EXISTS success_charge_detail (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cellno VARCHAR(20), service_id INT, amount DECIMAL(10,2), charge_type INT,
  created DATETIME, charged_dt DATETIME, response_code VARCHAR(20), message VARCHAR(255), processed INT,
  UNIQUE KEY cellno_service (cellno, service_id)
);

-- Named by the setting ACCESS_TOKEN_TABLE.
CREATE TABLE IF NOT EXISTS access_token (
  id INT PRIMARY KEY,
  access_token VARCHAR(255), expires_in VARCHAR(20), last_updated DATETIME
);

CREATE TABLE IF NOT EXISTS user_details (
  cellno VARCHAR(20) PRIMARY KEY
);

-- Keyed in Main by the hash of the trimmed, lower-cased message.
INSERT IGNORE INTO response_codes_def (response_code, response_msg) VALUES
  (100, 'Success'), (101, 'Insufficient balance'), (401, 'Invalid token'), (402, 'Invalid amount');

-- Queries read by the daily reset and the charging cycle when is_db_config=1; the chunk queries
-- end with "limit", to which the code appends the chunk size.
INSERT IGNORE INTO service_config (parameter_name, db_query) VALUES
  ('daily_reset', 'insert into charge_process (`id`,`cellno`,`amount`,`stat`,`charge_type`,`created`,`updated`,`retry_count`,`sub_type`,`ref_id`,`error_code`,`service_id`) select null, sub.cellno,ser.amount,?,?,now(),now(),?,?,null,null,service_id from subscriber sub inner join service ser on sub.service_id=ser.id where IF(next_charge_dt is null,true,date(next_charge_dt)<=curdate()) and sub.op=? and sub.status=100 and sub_mode!=''API'' and sub_mode!=''VB'' order by last_charge_dt desc on duplicate key update charge_process.id=charge_process.id'),
  ('un_attempt_chunk', 'Select * from charge_process WHERE processed=0 and stat=0 order by id limit'),
  ('failure_chunk', 'Select * from charge_process where processed=0 and stat=-100 order by id limit');
