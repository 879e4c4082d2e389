-- Stand-in for the host platform: tables of the host that only raw SQL touches.
CREATE TABLE IF NOT EXISTS t_bas_appparam (fappid VARCHAR(50), fviewtype VARCHAR(20), forgid BIGINT, fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_disfunperm (fid VARCHAR(50), fuserid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fpermitemid VARCHAR(50), fentitytypeid VARCHAR(100), fbizappid VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_opbizruleset (fid BIGINT NOT NULL PRIMARY KEY, fobjecttypeid VARCHAR(100), fopbizrule VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_opbizrulesetentry (fentryid BIGINT, fid BIGINT, foperationkey VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (fid VARCHAR(100) NOT NULL PRIMARY KEY, fbizappid VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo_l (fpkid VARCHAR(50), fid VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_entity (fid VARCHAR(50), fnumber VARCHAR(100), fkey VARCHAR(100), ftype INT, fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_evt_event (fid BIGINT NOT NULL PRIMARY KEY, fcreater BIGINT, fmodifier BIGINT, fsource VARCHAR(50), fentity VARCHAR(100), fispreinsdata CHAR(1), fismodified CHAR(1), fstatus CHAR(1), fnumber VARCHAR(200), fscene VARCHAR(50), fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, fopernumber VARCHAR(100), foperation VARCHAR(200), ftype VARCHAR(50), fdescription VARCHAR);
CREATE TABLE IF NOT EXISTS t_evt_event_l (fpkid VARCHAR(50), fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR, fdescription VARCHAR);
CREATE TABLE IF NOT EXISTS t_evt_subscription (fid BIGINT NOT NULL PRIMARY KEY, fmodifier BIGINT, fcreater BIGINT, fservice BIGINT, fevent BIGINT, fismodified CHAR(1), fispreinsdata CHAR(1), fexecutor VARCHAR, fexecutorvalue VARCHAR, fstatus CHAR(1), ferrornotify VARCHAR, fnotifytext VARCHAR, fservicenumber VARCHAR(100), feventnumber VARCHAR(200), ftimingstrategy VARCHAR, fsequence INT, fmodifydate TIMESTAMP, fcreatedate TIMESTAMP, ferrorstrategy VARCHAR(50), fcondition VARCHAR, fexpression VARCHAR, fisconcurrent CHAR(1), fname VARCHAR, fnumber VARCHAR(50), fserviceconfig VARCHAR);
CREATE TABLE IF NOT EXISTS t_evt_subscription_l (fpkid VARCHAR(50), fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(50) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(50), fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fpkid VARCHAR(50), fid VARCHAR(50), fnumber VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(50) NOT NULL PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(50), fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fpkid VARCHAR(50), fid VARCHAR(50), fnumber VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_form (fid VARCHAR(50), fnumber VARCHAR(100), fkey VARCHAR(100), ftype INT, fdata VARCHAR);
CREATE TABLE IF NOT EXISTS t_meta_entityinfo (fid VARCHAR(100), fnumber VARCHAR(100), ftablename VARCHAR(100));
