-- The same tables in forgemonitor_central and forgemonitor_dist.

CREATE TABLE IF NOT EXISTS url_meta (
	url_id VARCHAR(64) NOT NULL PRIMARY KEY,
	name VARCHAR(255),
	address VARCHAR(2048),
	start_date DATE,
	end_date DATE,
	type VARCHAR(16),
	active BOOLEAN NOT NULL DEFAULT FALSE,
	node_id VARCHAR(130),
	inspection_address VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS original_job (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	url_id VARCHAR(64) NOT NULL,
	node_id VARCHAR(130),
	tx_hash VARCHAR(64),
	start_time DATETIME(3),
	end_time DATETIME(3),
	result_status VARCHAR(16),
	message TEXT,
	KEY (url_id, start_time)
);

CREATE TABLE IF NOT EXISTS original_page_source (
	job_id VARCHAR(64) NOT NULL,
	file_seq INT NOT NULL,
	context_path VARCHAR(2048),
	source LONGTEXT,
	PRIMARY KEY (job_id, file_seq)
);

CREATE TABLE IF NOT EXISTS original_image_snapshot (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	image_data LONGBLOB
);

CREATE TABLE IF NOT EXISTS ml_train_result (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	checksum VARCHAR(64),
	model_data LONGBLOB
);

CREATE TABLE IF NOT EXISTS current_job (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	url_id VARCHAR(64) NOT NULL,
	node_id VARCHAR(130),
	tx_hash VARCHAR(64),
	start_time DATETIME(3),
	end_time DATETIME(3),
	result_status VARCHAR(16),
	message TEXT,
	original_job_id VARCHAR(64),
	forged_status VARCHAR(16),
	KEY (url_id, start_time),
	KEY (start_time)
);

CREATE TABLE IF NOT EXISTS current_page_source (
	job_id VARCHAR(64) NOT NULL,
	file_seq INT NOT NULL,
	context_path VARCHAR(2048),
	source LONGTEXT,
	PRIMARY KEY (job_id, file_seq)
);

CREATE TABLE IF NOT EXISTS current_image_snapshot (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	image_data LONGBLOB
);

CREATE TABLE IF NOT EXISTS source_check_result (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	total_count INT,
	changed_count INT,
	changed_size INT,
	total_size INT,
	doubt_keyword_count INT,
	doubt_file_count INT
);

CREATE TABLE IF NOT EXISTS file_diff (
	job_id VARCHAR(64) NOT NULL,
	context_path VARCHAR(2048),
	diff_type VARCHAR(16),
	changed_size INT,
	total_size INT,
	KEY (job_id)
);

CREATE TABLE IF NOT EXISTS word_occurrence (
	job_id VARCHAR(64) NOT NULL,
	file_seq INT NOT NULL,
	word VARCHAR(255) NOT NULL,
	occurred_count INT,
	KEY (job_id)
);

CREATE TABLE IF NOT EXISTS ml_check_result (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	forged BOOLEAN,
	score DOUBLE,
	more_info TEXT
);

CREATE TABLE IF NOT EXISTS keyword_change_log (
	seq BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	word VARCHAR(255),
	change_type VARCHAR(32),
	change_time DATETIME(3)
);

CREATE TABLE IF NOT EXISTS conf_item (
	section VARCHAR(64) NOT NULL,
	item VARCHAR(64) NOT NULL,
	item_values TEXT,
	PRIMARY KEY (section, item)
);

CREATE TABLE IF NOT EXISTS job_statistic (
	hour_period CHAR(10) NOT NULL,
	url_id VARCHAR(64) NOT NULL,
	check_count INT NOT NULL DEFAULT 0,
	image_count INT NOT NULL DEFAULT 0,
	keyword_count INT NOT NULL DEFAULT 0,
	source_count INT NOT NULL DEFAULT 0,
	PRIMARY KEY (hour_period, url_id)
);

-- r_start_time is a DatetimeUtil r-index: a smaller one is a later time.
CREATE TABLE IF NOT EXISTS forge_log (
	job_id VARCHAR(64) NOT NULL PRIMARY KEY,
	url_id VARCHAR(64) NOT NULL,
	node_id VARCHAR(130),
	r_start_time BIGINT NOT NULL,
	forged_status VARCHAR(16),
	mlimage_score DOUBLE,
	additional TEXT,
	KEY (url_id, r_start_time)
);

CREATE TABLE IF NOT EXISTS block_change_log (
	seq BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	data_type VARCHAR(8) NOT NULL,
	r_start_time BIGINT NOT NULL,
	tx_hash VARCHAR(64),
	opt_seq BIGINT,
	opt_remark VARCHAR(255),
	KEY (data_type, r_start_time)
);

CREATE TABLE IF NOT EXISTS alarm_info (
	url_id VARCHAR(64) NOT NULL PRIMARY KEY,
	forged_status VARCHAR(16),
	num_times INT,
	last_alarm_time DATETIME(3)
);
