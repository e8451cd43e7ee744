-- CDR and queue-log database (pbxlogs): call detail records, recordings and the queue log.

CREATE TABLE cdr (calldate DATETIME NOT NULL, clid VARCHAR(80), src VARCHAR(80), dst VARCHAR(80), dcontext VARCHAR(80),
  channel VARCHAR(80), dstchannel VARCHAR(80), lastapp VARCHAR(80), lastdata VARCHAR(80), duration INT, billsec INT,
  disposition VARCHAR(45), amaflags INT, accountcode VARCHAR(20), uniqueid VARCHAR(150), userfield VARCHAR(255),
  did VARCHAR(50), trunk VARCHAR(80), recording VARCHAR(255));

CREATE TABLE recordings (id BIGINT AUTO_INCREMENT PRIMARY KEY, uniqueid VARCHAR(150), type VARCHAR(20), clid VARCHAR(80),
  did VARCHAR(50), calldate DATETIME, created DATETIME, recording VARCHAR(255), caller INT, callee INT, src VARCHAR(80),
  dst VARCHAR(80), agent VARCHAR(80), tenant VARCHAR(80));

CREATE TABLE queue_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, time DATETIME, time_unix INT, callid VARCHAR(80),
  queuename VARCHAR(80), agent VARCHAR(80), event VARCHAR(32), data1 VARCHAR(100), data2 VARCHAR(100), data3 VARCHAR(100),
  data4 VARCHAR(100), data5 VARCHAR(100), server VARCHAR(80), `group` VARCHAR(80));
