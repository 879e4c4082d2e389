/*
 * Entry point for importing flex-field values from an Excel workbook. It picks the single-value or
 * the multi-value mapping context from the entity id, then has that context process the workbook
 * under the given batch id.
 */
package kd.fi.v2.fah.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.models.context.MulValueSetMappingExcelProcContext;
import kd.fi.v2.fah.models.context.SingleValueSetMappingExcelProcContext;

import org.apache.poi.ss.usermodel.Workbook;

//弹性域，值导入入口方法
public class FahUploadDataValUtil {

    public static void uploadDataVal(String entityId, Workbook wb, Long batchId){

        // Switching on a null entityId throws NullPointerException before any case is tested.
        switch (entityId) {
            case "fah_valueset_type":
                SingleValueSetMappingExcelProcContext context = new SingleValueSetMappingExcelProcContext(entityId, wb, batchId);
                context.processExcelFile();
                break;
            case "fah_valmap_typenew":
                MulValueSetMappingExcelProcContext mulValueSetMappingExcelProcContext = new MulValueSetMappingExcelProcContext(entityId, wb, batchId);
                mulValueSetMappingExcelProcContext.processExcelFile();
                break;
            default:
                // Any unsupported entity id raises a business exception whose localized message is
                // loaded from the resource key.
                throw new KDBizException(ResManager.loadKDString("不支持该基础资料引入。", "FahUploadDataValUtil_0", "fi-ai-business", new Object[0]));
        }
    }

}
