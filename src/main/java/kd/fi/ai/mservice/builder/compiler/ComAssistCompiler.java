/*
 * Compiles one common assistant entry into a single value handle chosen by the entry's type code,
 * then reports that handle's variables as fields to select. DoParseFields reads the handle that
 * DoCompolier sets, so compiling must come first.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchComAssistEntryInfo;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 模板编译中关于 核算维度 的编译
 */
public class ComAssistCompiler extends AbstractCompiler {

	private IGetValueHandle<?> getItemHandle;

	private VchComAssistEntryInfo vchComAssistEntryInfo; // 通用辅助核算项

	public ComAssistCompiler(ISingleTaskContext taskContext, VchComAssistEntryInfo vchComAssistEntryInfo) {
		super(taskContext);
		this.vchComAssistEntryInfo = vchComAssistEntryInfo;
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		vchComAssistEntryInfo.getComAssist();// 辅助核算项目
		String type = vchComAssistEntryInfo.getType();// 取值类型(1:目录2:引用字段3:公式)
		// Codes follow the comment above: "1" is directory, "2" is source field and "3" is
		// formula. Any other code falls back to a directory handle with an empty VchTplAgrss.
		if (type.equals("1")) {
			// 目录
			String comAsst = vchComAssistEntryInfo.getComAsst();
			VchTplAgrss vchTplAgrss = new VchTplAgrss();
			// A blank directory JSON keeps the empty VchTplAgrss instead of parsing, so the handle
			// still gets a non-null object.
			if (StringUtils.isNotBlank(comAsst)) {
				vchTplAgrss = SerializationUtils.fromJsonString(comAsst, VchTplAgrss.class);
			}
			this.getItemHandle = new ComAssistDirectoryGetHandle(taskContext, vchTplAgrss);
		} else if (type.equals("2")) {
			// 引用字段
			this.getItemHandle = new SourceFieldGetHandle<>(taskContext, vchComAssistEntryInfo.getComAssistItem(), 0L);
		} else if (type.equals("3")) {
			// 公式
			this.getItemHandle = new FormulaGetHandle<>(taskContext, vchComAssistEntryInfo.getExp(), null);
		} else {// 其他取值类型
			VchTplAgrss vchTplAgrss = new VchTplAgrss();
			this.getItemHandle = new ComAssistDirectoryGetHandle(taskContext, vchTplAgrss);
		}
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		// getItemHandle is set on every branch of DoCompolier, so it is non-null here once
		// compiling has run.
		BuildHelper.AddVarsToFldList(this.selectedFields, getItemHandle.getVars());
	}

	/**
	 * 获取值的 handler
	 * 
	 * @return getItemHandle
	 */
	public IGetValueHandle<?> getGetItemHandle() {
		return getItemHandle;
	}

	public void setGetItemHandle(IGetValueHandle<?> getItemHandle) {
		this.getItemHandle = getItemHandle;
	}

	public VchComAssistEntryInfo getVchComAssistEntryInfo() {
		return vchComAssistEntryInfo;
	}

	public void setVchComAssistEntryInfo(VchComAssistEntryInfo vchComAssistEntryInfo) {
		this.vchComAssistEntryInfo = vchComAssistEntryInfo;
	}

}
