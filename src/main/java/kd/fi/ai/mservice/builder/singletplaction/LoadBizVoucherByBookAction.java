/*
 * Finds the business vouchers already recorded in the "ai" database for the current book, the
 * selected period and the current source bill type, limited to those whose fbuildglvoucher flag is
 * '0' and whose source bill id is among this batch's bill ids. Their ids are added to the result's
 * historical list, the batch's source bill ids are copied into the result, and the number found is
 * logged.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

//加载本账簿下的业务凭证id
public class LoadBizVoucherByBookAction extends AbstractSingleTemplateAction {
    protected void DoAction() {
        super.DoAction();
        this.WriteInfoLog(ResManager.loadKDString("开始加载本账簿下的业务凭证", "LoadBizVoucherByBookAction_0", "fi-ai-mservice", new Object[0]));
        List<Long> bizVoucherIds = this.LoadBizVoucherIds();
        this.templateResult.getHistBizVoucherIds().addAll(bizVoucherIds);
        String logMessage = ResManager.loadKDString("共加载业务凭证数量：{0}", "LoadBizVoucherByBookAction_1", "fi-ai-mservice", new Object[0]);
        // MessageFormat puts the count into the {0} placeholder.
        logMessage = MessageFormat.format(logMessage, bizVoucherIds.size());
        this.WriteInfoLog(logMessage);
    }

    private List<Long> LoadBizVoucherIds() {
        // Book and period ids are concatenated into the SQL text, while the entity number is bound
        // through the ? parameter. The source bill id IN clause is appended after the trailing
        // "and".
        String ss = "select fid from t_ai_bizvoucher where fbookid = " + this.templateContext.getBook().getBookId() + " and fperiodid = " + this.templateContext.getBook().getSelectPeriodId() + " and fsourcebill = ? and fbuildglvoucher = '0' and";
        SqlBuilder sbd = new SqlBuilder();
        List<Object> collect = this.templateContext.getSourceBill().getBillIds().stream().map((v) -> {
            return v;
        }).collect(Collectors.toList());
        // Every batch bill id is recorded in the result, whether or not any voucher matches.
        this.templateResult.getSrcBillIds().addAll(collect);
        sbd.append(ss, new Object[]{this.templateContext.getSourceBill().getEntityNumber()}).appendIn("fsourcebillid", collect);
        List<Long> bizVoucherIds = new ArrayList<>(16);
        DataSet queryDataSet = DB.queryDataSet("aa", DBRoute.of("ai"), sbd);
        // Holds the first error so that a failure while closing the data set is attached to it as
        // suppressed instead of replacing it.
        Throwable primaryError = null;

        try {
            Iterator<Row> iterator = queryDataSet.iterator();

            while(iterator.hasNext()) {
                Row row = iterator.next();
                bizVoucherIds.add(row.getLong("fid"));
            }
        } catch (Throwable error) {
            primaryError = error;
            throw error;
        } finally {
            if (queryDataSet != null) {
                if (primaryError != null) {
                    try {
                        queryDataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    // On success the data set is closed directly, and any close error propagates.
                    queryDataSet.close();
                }
            }

        }

        return bizVoucherIds;
    }
}
