-- Write-table rows of the sample bill for the write-table clean-up upgrade.
INSERT INTO t_ai_vchtemplate (fid, fnumber, fname, fsourcebill, fenable) VALUES (801, 'TPL-01', 'Sale bill template', 'ex_salebill', '1');
INSERT INTO t_ex_salebill_dapw (fsourcebillid, foper, fcreatetime) VALUES (201, 'audit', DATEADD(MONTH, -4, CURRENT_TIMESTAMP));
INSERT INTO t_ex_salebill_dapw (fsourcebillid, foper, fcreatetime) VALUES (202, ' ', CURRENT_TIMESTAMP);
INSERT INTO t_ex_salebill_dapw (fsourcebillid, foper, fcreatetime) VALUES (203, 'audit', CURRENT_TIMESTAMP);
INSERT INTO t_ex_salebill_dapw (fsourcebillid, foper, fcreatetime) VALUES (204, 'audit', CURRENT_TIMESTAMP);
INSERT INTO t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, freoper) VALUES (951, 'ex_salebill', 203, 601, 'audit');
INSERT INTO t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, freoper) VALUES (952, 'ex_salebill', 204, 602, ' ');
