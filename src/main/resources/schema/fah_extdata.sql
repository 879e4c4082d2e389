-- External data tables that only raw SQL touches (the ai_event* and fah_ext_* entities create their own).
-- Validation messages of external data: one row per message; fstatus '1' current, '2' replaced by a later validation.
CREATE TABLE IF NOT EXISTS t_fah_ext_errmsg (fid BIGINT NOT NULL PRIMARY KEY, fdataid BIGINT DEFAULT 0, fmodelnum VARCHAR DEFAULT ' ', fdatanum VARCHAR DEFAULT ' ', forgid BIGINT DEFAULT 0, ffieldid BIGINT DEFAULT 0, forivalue VARCHAR DEFAULT ' ', fmsg VARCHAR DEFAULT ' ', fstatus CHAR(1) DEFAULT '1', fcreatetime TIMESTAMP);
-- Multilingual names of the event classes / data models.
CREATE TABLE IF NOT EXISTS t_ai_eventclass_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR);
