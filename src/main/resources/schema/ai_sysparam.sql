-- Module parameters of voucher generation: one row per key.
CREATE TABLE IF NOT EXISTS t_ai_sysparam (fid BIGINT NOT NULL PRIMARY KEY, fkey VARCHAR(200), fvalue VARCHAR, fdesc VARCHAR);
