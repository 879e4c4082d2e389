/*
 * Produces the text value of a voucher field from a dynamic-text template, falling back to a
 * constant default when the template is blank. The constructor swaps two placeholders for
 * shared-service approval remarks into $...$ tags and flags each one it finds. After the template
 * is evaluated, each flagged tag is replaced with the remark read from the most recently completed
 * task history record of the source bill. Compile runs from the constructor, so valueMode is set
 * before getVars or evaluation is called.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.DynamicTextMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证模板-封装动态文本取值
 */
public class DynamicTextGetHandle extends AbstractGetValueHandle<String>{
	
	private static final String	SSC_INNER_MSG	= "{sscInnerMsg}";
	/**
	 * The tag forms are regex patterns with escaped dollar signs, because they are passed as the
	 * pattern argument of replaceAll.
	 */
	private static final String	SSC_INNER_MSG_TAG	= "\\$sscInnerMsg\\$";
	private static final String	SSC_APPROVE_MSG	= "{sscApproveMsg}";
	private static final String	SSC_APPROVE_MSG_TAG	= "\\$sscApproveMsg\\$";
	protected String dynamicText;
	protected String defValue;
	protected IGetValueMode<String> valueMode;
	
	/**
	 * Flags set only in the constructor; each one that is true costs a task history query for
	 * every evaluated row.
	 */
	private boolean hasSscApproveMsg = false;
	private boolean hasSscInnerMsg = false;
	
	public DynamicTextGetHandle(ISingleTaskContext taskContext, String dynamicText, String defValue) {
		super(taskContext);
		
		if(null != dynamicText) {
			//单据审批文本替换
			if(dynamicText.indexOf(SSC_APPROVE_MSG) != -1) {
				// Every occurrence becomes the $sscApproveMsg$ tag before the text reaches
				// DynamicTextMode, and the flag records that a lookup is needed for each row.
				dynamicText = dynamicText.replaceAll("\\{sscApproveMsg\\}", SSC_APPROVE_MSG_TAG);
				hasSscApproveMsg = true;
			}
			//单据审批内部备注替换
			if(dynamicText.indexOf(SSC_INNER_MSG) != -1) {
				dynamicText = dynamicText.replaceAll("\\{sscInnerMsg\\}", SSC_INNER_MSG_TAG);
				hasSscInnerMsg = true;
			}
		}
		
		this.dynamicText = dynamicText;
		this.defValue = defValue;
		preCompile();
	}
	
	/**
	 * 批量获取函数值
	 * @param fldProperties
	 * @param sourceRow 源数据行
	 */
	public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Only a FormulaMode has batch functions to match; any other mode makes this call a no-op.
		if (valueMode instanceof FormulaMode) {
			FormulaMode<String> formualModel = (FormulaMode<String>) valueMode;
			formualModel.matchBatchFunction(fldProperties, sourceRow);
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return valueMode.getVars();
	}

	@Override
	public void Compile() {
		if (StringUtils.isBlank(dynamicText)) {
			valueMode = new ConstMode<String>(defValue);
			this.description = ResManager.loadKDString("(无)","DynamicTextGetHandle_0","fi-ai-mservice",new Object[0]);
		} else {
			valueMode = new DynamicTextMode(taskContext, dynamicText);
			this.description = String.format(ResManager.loadKDString("取动态文本的值：%s","DynamicTextGetHandle_1","fi-ai-mservice",new Object[0]), dynamicText);
		}
	}

	@Override
	public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		
		// A null value skips both substitutions and is returned as it is.
		String value = valueMode.GetValue(fldProperties, sourceRow, extRow);
		
		//单据审批文本
		if(hasSscApproveMsg && value != null) {
			// Each flag triggers its own history query, so a text with both placeholders loads
			// task history twice per row.
			Long billID = sourceRow.getLong("id");
			String msg = getSscMsg(billID, SSC_APPROVE_MSG);
			
			//Matcher.quoteReplacement: 对作为替换的字符串加工处理，屏蔽 $数字 符号对正则处理的影响
			value = value.replaceAll(SSC_APPROVE_MSG_TAG, Matcher.quoteReplacement(msg == null ? "" : msg));
		}
		
		//单据审批内部备注
		if(hasSscInnerMsg && value != null) {
			Long billID = sourceRow.getLong("id");
			String msg = getSscMsg(billID, SSC_INNER_MSG);
			// A null remark becomes an empty string, so the tag is removed rather than left in the
			// text.
			value = value.replaceAll(SSC_INNER_MSG_TAG, Matcher.quoteReplacement(msg == null ? "" : msg));
		}
		
		return value;
	}
	
	/**
	 * 从任务历史表中获取相关信息
	 */
	private String getSscMsg(Long billID, String msgType) {
		// History rows for the bill are sorted by completion time, newest first, so index 0 is the
		// most recently completed task.
		DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory", 
				"id,innermsg,apprevalmessage", 
				new QFilter[]{ new QFilter("billid", "=", billID.toString()) }, 
				"completetime desc");
		// Any msgType other than the approve constant reads the inner remark.
		if(tasks != null && tasks.length > 0) {
			if(SSC_APPROVE_MSG.equals(msgType)) {		//单据审批备注
				return tasks[0].getString("apprevalmessage");
			}else {										//单据审批内部备注
				return tasks[0].getString("innermsg");
			}
		}
		// With no history the tag is replaced by an empty string.
		return "";
	}
	
	/**
	 * 动态文本解析
	 */
	private void preCompile() {
		Compile();
	}
}
