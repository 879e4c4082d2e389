-- Operation rules that generate vouchers on the sample bill's audit, for the build-way upgrade.
INSERT INTO t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) VALUES (1, 'ex_salebill', 'OnTimeGenerateVoucher');
INSERT INTO t_meta_opbizrulesetentry (fentryid, fid, foperationkey) VALUES (11, 1, 'audit');
INSERT INTO t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) VALUES (2, 'ex_salebill', 'OnTimeGenerateVoucher');
INSERT INTO t_meta_opbizrulesetentry (fentryid, fid, foperationkey) VALUES (21, 2, 'submit');
INSERT INTO t_ai_vchtemplate (fid, fnumber, fname, fsourcebill, foper, fenable, fbuildvchgen, fcreatorid, fmodifytime) VALUES (802, 'TPL-02', 'Sale bill audit template', 'ex_salebill', 'audit', '1', '1', 1001, TIMESTAMP '2026-11-30 10:00:00');
INSERT INTO t_meta_mainentityinfo (fid, fbizappid) VALUES ('ex_salebill', 'APP-SALE');
INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('L1', 'ex_salebill', 'zh_CN', '示例销售单');
INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('M1', 'ex_salebill', 'audit', 13, '{"name":{"zh_CN":"审核"}}');
