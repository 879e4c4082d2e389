/*
 * Reads a field value from the related bill named by reBillName rather than from the source bill
 * itself, reusing the propName, defValue and valueMode that SourceFieldGetHandle holds.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.ReAutoMode;

/**
 * 表单字段取值
 *
 * 按指定的关联单据取源单字段值
 */
public class ReSourceFieldGetHandle<T> extends SourceFieldGetHandle<T>{

	private String reBillName;
	public ReSourceFieldGetHandle(ISingleTaskContext taskContext, String propName, T defValue, String reBillName) {
		super(taskContext, propName, defValue);
		this.reBillName = reBillName;
		ReCompile();
	}
	/**
	 * Left empty; ReCompile is called from the constructor once reBillName is set, because the
	 * related-bill mode needs it.
	 */
	@Override
	public void Compile(){

	}
	
	private void ReCompile(){
		if (StringUtils.isBlank(propName)) {
			valueMode = new ConstMode<T>(defValue);
			description = ResManager.loadKDString("(无)","ReSourceFieldGetHandle_0","fi-ai-mservice",new Object[0]);
		} else if ("newdate".equals(propName)) {
			// The date is fixed when the handle is built, so every row evaluated through it gets
			// that same date.
			valueMode = new ConstMode<T>((T) (new Date()));
			description = VchExpireDate.newDateAlias();
		} else if ("lastdate".equals(propName)) {
			// For lastdate the value is still the default; only the description differs.
			valueMode = new ConstMode<T>(defValue);
			description = VchExpireDate.lastDateAlias();
		} else {
			//不同的单据
			valueMode = new ReAutoMode<T>(taskContext, propName,reBillName);
			description = String.format(ResManager.loadKDString("取源单字段值：%s","ReSourceFieldGetHandle_1","fi-ai-mservice",new Object[0]), propName);
		}
	}
}
