-- Beside event-data.json: the messages of the records that failed validation, and voucher generation on
-- time for the records of model exdemo when their "savedata" runs (new model) and for the external data
-- of class ECSALE when it is saved (old model).
INSERT INTO t_fah_ext_errmsg (fid, fdataid, fmodelnum, fdatanum, forgid, ffieldid, fmsg, fstatus) VALUES (5401, 5031, 'exdemo', 'EV-5031', 5001, 9023, '【Amount】(amount)校验不通过，字段“amount”为空', '1');
INSERT INTO t_fah_ext_errmsg (fid, fdataid, fmodelnum, fdatanum, forgid, ffieldid, fmsg, fstatus) VALUES (5402, 5032, 'exdemo', 'EV-5032', 5001, 9023, '【Amount】(amount)校验不通过，字段“amount”为空', '1');
INSERT INTO t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) VALUES (5301, 'fah_e_exdemo', 'OnTimeGenerateVoucher');
INSERT INTO t_meta_opbizrulesetentry (fentryid, fid, foperationkey) VALUES (5311, 5301, 'savedata');
INSERT INTO t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) VALUES (5302, 'ECSALE', 'OnTimeGenerateVoucher');
