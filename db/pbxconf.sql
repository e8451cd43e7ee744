-- Backend database (pbxconf): configuration, permissions, billing and report management.

CREATE TABLE tenants (tenant VARCHAR(80) NOT NULL PRIMARY KEY);

CREATE TABLE webmin_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80) NOT NULL, pass VARCHAR(255));

CREATE TABLE agents (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(80), first_name VARCHAR(80),
  last_name VARCHAR(80), description VARCHAR(255), password VARCHAR(80), pass VARCHAR(80), options VARCHAR(255),
  crm_type VARCHAR(80), crm_username VARCHAR(80), crm_password VARCHAR(80), crm_token VARCHAR(255));
CREATE TABLE teams (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(80));
CREATE TABLE team_agents (teamid BIGINT, agentid BIGINT);

CREATE TABLE queues (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(128), maxlen VARCHAR(20),
  strategy VARCHAR(40), announce_holdtime VARCHAR(20), announce_frequency VARCHAR(20));

CREATE TABLE activity_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, tenant VARCHAR(80), object_id BIGINT,
  object_type VARCHAR(80), object_composite_visual_id VARCHAR(255), activity_type CHAR(1),
  activity_timestamp DATETIME, activity_by VARCHAR(80));

CREATE TABLE perms_entities (id BIGINT AUTO_INCREMENT PRIMARY KEY, chrcode VARCHAR(40), name VARCHAR(80), numcode INT,
  dbtable VARCHAR(80), pk_field VARCHAR(80), label_field VARCHAR(80));
CREATE TABLE perms_feature_groups (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), numcode INT);
CREATE TABLE perms_features (id BIGINT AUTO_INCREMENT PRIMARY KEY, chrcode VARCHAR(40), name VARCHAR(80), numcode INT,
  entityid BIGINT NULL, feature_groupid BIGINT NULL);
CREATE TABLE perms_groups (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(80), description VARCHAR(255));
CREATE TABLE perms_group_users (groupid BIGINT, userid BIGINT);
CREATE TABLE perms_group_roles (groupid BIGINT, roleid BIGINT);
CREATE TABLE perms_roles (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(80), description VARCHAR(255),
  numcode INT);
CREATE TABLE perms_role_permissions (id BIGINT AUTO_INCREMENT PRIMARY KEY, roleid BIGINT, entityid BIGINT NULL,
  instanceid BIGINT NULL, featureid BIGINT NULL);

CREATE TABLE timezone_map (category VARCHAR(128), model VARCHAR(128), tz_name VARCHAR(128), tz VARCHAR(128));

CREATE TABLE bill_directions (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), code VARCHAR(20));
CREATE TABLE bill_destgroups (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), desttype VARCHAR(40), flag VARCHAR(80));
CREATE TABLE bill_destinations (id BIGINT AUTO_INCREMENT PRIMARY KEY, destgroupid BIGINT NULL, prefix VARCHAR(40),
  dircode VARCHAR(20), subcode VARCHAR(255), name VARCHAR(255), city VARCHAR(80), state VARCHAR(80));
CREATE TABLE bill_tariffs (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT NULL, name VARCHAR(80), purpose VARCHAR(40),
  currency VARCHAR(10));
CREATE TABLE bill_rates (id BIGINT AUTO_INCREMENT PRIMARY KEY, tariffid BIGINT, destid BIGINT, ghost_min_perc DECIMAL(20,10));
CREATE TABLE bill_ratedetails (id BIGINT AUTO_INCREMENT PRIMARY KEY, rateid BIGINT, starttime VARCHAR(20), endtime VARCHAR(20),
  rate DECIMAL(20,10), connectionfee DECIMAL(20,10), increment INT, mintime INT, daytype INT);

CREATE TABLE reports (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, username VARCHAR(80), name VARCHAR(80),
  description VARCHAR(255));
CREATE TABLE rep_component (id INT PRIMARY KEY, description VARCHAR(80), ord_num INT);
INSERT INTO rep_component (id, description, ord_num) VALUES (1, 'calls', 1), (2, 'ans_bya', 2), (3, 'ans_sl', 3), (4, 'byq', 4),
  (5, 'ans_trans', 5);
CREATE TABLE report_components (report_id BIGINT, rep_component_id INT);
CREATE TABLE cdr_reports (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, username VARCHAR(80), name VARCHAR(80),
  description VARCHAR(255));
CREATE TABLE cdr_rep_component (id INT PRIMARY KEY, description VARCHAR(80), ord_num INT);
INSERT INTO cdr_rep_component (id, description, ord_num) VALUES (1, 'cdr_byh', 1), (2, 'cdr_byd', 2), (3, 'cdr_bym', 3);
CREATE TABLE cdr_report_components (report_id BIGINT, rep_component_id INT);
CREATE TABLE queue_groups (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, name VARCHAR(80), description VARCHAR(255));
CREATE TABLE queue_group_queues (queue_group_id BIGINT, queue_name VARCHAR(128));
CREATE TABLE email_distribution_lists (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenantid BIGINT, email VARCHAR(255),
  description VARCHAR(255));
