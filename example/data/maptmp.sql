-- Temporary mapping rows of an editing page: one left from five days ago, one from today.
INSERT INTO t_fah_flex_mapval_tmp (fid, fmaptypeid, fpageid, fserialnumber, fcreatetime) VALUES (4001, 3101, 'page-old', 1, DATEADD(DAY, -5, CURRENT_TIMESTAMP));
INSERT INTO t_fah_flex_mapval_tmp (fid, fmaptypeid, fpageid, fserialnumber, fcreatetime) VALUES (4002, 3101, 'page-new', 1, CURRENT_TIMESTAMP);
