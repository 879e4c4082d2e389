/*
 * Evaluates one configured formula against source bill rows and returns the value as T.
 * Construction rewrites template field names, then compiles the text once into an expression tree,
 * the variable modes it reads and the user function names it calls. Before rows are evaluated,
 * matchBatchFunction registers each row's batch function calls in the task context. GetValue looks
 * up stored batch values by a key built from a call's name and argument values. Failing that, it
 * inlines known values into rebuilt formula text or runs the formula engine on the tree directly.
 * The compiled tree is shared across rows, so any parameter swapped during evaluation is put back
 * afterwards.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.MyUnaryExpr;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UDFunction;
import kd.bos.formula.excel.UnaryExpr;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.function.Function;
import kd.fi.ai.util.FieldReplaceUtil;

/**
 * 公式取值
 */
public class FormulaMode<T> implements IGetValueMode<T> {

	/**
	 * 取分录的辅助数据类函数
	 */
	private static final String GET_SUB_ENTRY_VERTICAL_ASS_DATA = "GetSubEntryVerticalAssData";
	/**
	 * 分录的多科目标记的科目字段
	 */
	private static final String ENTRIES_ACCOUNT = "'\"entries.account\"'";
	/**
	 * 关联科目取值函数
	 */
	private static final String GET_ACC_EVENT_VOUCHER = "GetAccEventVoucher";
	/**
	 * Formula text after template field replacement; also the key of the task's recompile cache
	 * and the first line of every error message.
	 */
	protected String formula;
	// 任务上下文
	protected ISingleTaskContext taskContext;
	// 变量
	protected List<IVariableMode> vars = new ArrayList<>();
	// 函数库
	protected FunctionManage funcLib;
	// 计算上下文
	protected CRExpressionContext expContext;
	// 函数
	protected Set<String> funcs = new HashSet<>();
	// 编译后的公式
	protected Expr expr;

	/**
	 * Each template field key found in the text is replaced with its mapped value before
	 * compiling, so variables resolve against the source entity.
	 */
	public FormulaMode(ISingleTaskContext taskContext, String formula) {
		// 转换公式列
		if (taskContext.getTemplateEntityName() != null) {
			// 取单据头、分录行字段和分录下字段
			Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();
			for (Map.Entry<String, String> entry : commonAndSourceFieldcol.entrySet()) {
				String oldvalue = entry.getKey();
				String newValue = entry.getValue();
				if (formula.contains(oldvalue)) {
					formula = FieldReplaceUtil.getReplacedFarmula(formula, oldvalue, newValue);
				}

			}
		}

		// taskContext must be assigned before preSetFormula, because compiling reads the template
		// mapping, source entity type and custom fields from it; expContext is created afterwards
		// and is only needed at evaluation time.
		this.taskContext = taskContext;
		this.funcLib = taskContext.getFuncLib();
		// 预编译公式
		preSetFormula(formula);
		// 创建计算上下文
		expContext = new CRExpressionContext(null, null, null);
	}

	/**
	 * 设置公式
	 * 
	 * @param formula
	 */
	public void setFormula(String formula) {
		// Compiles immediately; the vars list and funcs set are appended to rather than reset, so
		// each call adds the variables and function names of the given text.
		CompileFormula(formula);
	}

	/**
	 * 获取公式
	 * 
	 * @return
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * 批量预处理 解析出的批量函数存入任务上下文
	 * 
	 * @param fldProperties
	 * @param sourceRow
	 */
	public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// 如果是公式取数
		if (formula != null && formula.indexOf("(") != -1) {
			// 设置变量值
			expContext.setActiveRow(sourceRow);
			// The active row and field metadata must be set before reading variables, since
			// getVarValues resolves every variable through expContext.
			expContext.setFldProperties(fldProperties);
			// Keys are built from this row's variable values, and getFunctions collects them from
			// the whole tree, including batch calls nested inside other calls.
			Map<String, Object> varValues = getVarValues(expContext);
			// 解析函数 存入任务上下文
			this.taskContext.addBatchFunVars(getFunctions(expr, varValues));

			// 字符串的bos公式！！
			if (StringUtils.isNotBlank(formula)) {
				// The parsed BOS expression is cached per thread under the formula text, so only
				// the first row in a thread constructs it; this row's pre-calls are then added to
				// the task context next to the plain batch keys.
				BOSExpression expression = ThreadCache.get("BOSExpression" + formula,
						() -> new BOSExpression(formula));

				BatchFuncParser batchFuncParser = new BatchFuncParser();
				BatchFuncRunParam[] preCalls = batchFuncParser.preCall(expression, expContext, funcLib);
				this.taskContext.addBosBatchFunVars(preCalls);
			}
		}
	}

	/**
	 * 返回变量字段集合
	 */
	@Override
	public List<IVariableMode> getVars() {

		return vars;
	}

	public Set<String> getFuncs() {
		return funcs;
	}

	/**
	 * 取一行数据的值
	 * 
	 * @param fldProperties 根据单据ID的元数据对象
	 * @param sourceRow     当前操作行
	 * @param extRow        当前操作行的扩展字段 行集合
	 * @return 取到的值，出错时为 null
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		expContext.setActiveRow(sourceRow);
		expContext.setFldProperties(fldProperties);
		
		// Stays null and is returned when evaluation throws and the error has been reported.
		T t =null;
		if(expr instanceof FunCall) {
			FunCall fc = (FunCall) expr;
			if (GET_SUB_ENTRY_VERTICAL_ASS_DATA.equals(fc.getName())) {
				
			}
		}
		// 设置变量值
		Map<String, Object> ctx = getVarValues(expContext);
		// Records original parameter expressions of the shared compiled call that are swapped for
		// literals below; the finally block puts them back so the next row sees the untouched
		// tree.
		Map<Integer, Expr> paramCache = new HashMap<>(2);
		try {
			// begin 如果是批量的函数，且批量函数可用
			boolean hasInnerFunction = false;

			if (expr instanceof FunCall) {
				FunCall fc = (FunCall) expr;
				// The key is built with forGetValue true, so inner non-batch calls are kept as
				// FunCall objects instead of aborting; a non-null stored value is returned at
				// once, a null one falls through to evaluation.
				if (isBatchFunc(fc)) {
					Function function = toFunction(fc, ctx, true);
					if (function != null) {
						T result = (T) this.taskContext.getBatchFunValues().get(function); // 批量方法值
						if (result != null) {
							return result;
						}
						if (function.isHasInnerFunction())
							hasInnerFunction = true;
					}

				} else if (isBosBatchFunc(fc)) {
					BatchFuncRunParam bosFunction = toBatchFuncRunParam(fc, ctx);
					// containsKey rather than a null check, so a BOS batch result stored as null
					// is still returned as null without evaluating.
					if(this.taskContext.getBosBatchFunValues().containsKey(bosFunction)) {
						return (T) this.taskContext.getBosBatchFunValues().get(bosFunction);
					}
				}

				// 存在内部函数时特处理
				if (hasInnerFunction) {

					// Each inner batch call without its own inner calls is replaced by a string
					// literal made from its stored value wrapped in single quotes; for example
					// GetX(GetY(a)) with 5 stored for GetY becomes GetX with a literal built from
					// '5'.
					Expr[] params = fc.getParams();
					for (int i = 0; i < params.length; i++) {
						Expr epr = params[i];
						if (epr instanceof FunCall) {
							FunCall fca = (FunCall) epr;
							Object funcResult = null;
							if (isBatchFunc(fca)) {
								Function function = toFunction(fca, ctx, true);
								// 批量方法结果不为空
								if (function != null && !function.isHasInnerFunction()) {
									funcResult = this.taskContext.getBatchFunValues().get(function);
								}
							}

							if (funcResult != null) {

								paramCache.put(i, params[i]);
								params[i] = Literal.createString("'" + funcResult.toString() + "'");
							}
						}
					}
					// Only after a substitution is the outer key rebuilt; it now carries the
					// literal's value instead of an inner FunCall, so it can match a value stored
					// earlier.
					if (paramCache.size() > 0) {
						// 内部函数返回 尝试重新取值
						Function function = toFunction(fc, ctx, true);
						if (function != null) {
							T re = (T) this.taskContext.getBatchFunValues().get(function); // 批量方法值
							if (re != null)
								return re;
						}

					}
				}
			}

			// end 结束
			Expr ep = expr;

			// With an inner call, the tree is evaluated with the substituted literals still in
			// place. Otherwise, whether the tree holds any batch call is computed once per formula
			// text and kept in the task's recompile cache.
			if (!hasInnerFunction) {

				// 公式不带批量函数 已公式表达式判断
				boolean reCompile = (boolean) this.taskContext.getReCompileCache().computeIfAbsent(this.formula, k -> {
					return this.needReCompile(expr);
				});
				// Rewriting happens only while the thread flag batchFunctionAvailable exists;
				// toFormula inlines known batch values, and an empty text or the quoted-empty
				// marker means the batch value was empty, so null is returned without evaluating.
				if (reCompile && ThreadCache.exists("batchFunctionAvailable")) {
					String formula = toFormula(expr, ctx);
					if (Objects.isNull(formula) || formula.equals("") || formula.equals("''''")) {
						return null;
					}
					// Collapses doubled quotes left by quoting inlined string values and turns the
					// text NULL into an empty string before reparsing through the per-thread parse
					// cache.
					formula = formula.replaceAll("''", "'");
					formula = formula.replaceAll("NULL", "''");
					// 重新编译替换后的公式
					ep = this.parseFormula(formula);
				}
			}

			// Function instances are created on each call and bound to expContext, whose active
			// row was set above; null is passed when the formula calls no user functions.
			BOSUDFunction[] funcInstances = createUDFunctions(expContext);
			T v = (T) FormulaEngine.execExcelFormula(ep, ctx, (UDFunction[]) funcInstances);
			// After a substituted evaluation the result is stored under the outer key built from
			// the literals, which stay in place until finally runs, so later rows with the same
			// inner values hit the lookup path.
			if (paramCache.size() > 0) {
				FunCall fc = (FunCall) expr;
				Function function = toFunction(fc, ctx, true);
				if (function != null) {
					this.taskContext.getBatchFunValues().put(function, v);
				}
			}
			return v;

		} catch (Throwable exp) {
			// The message is the formula text plus the localized error label and exception
			// message; without a reporter addErrorReport throws instead, and that exception leaves
			// this method.
			StringBuilder sb = new StringBuilder();
			sb.append(this.formula);
			sb.append("  \r\n");
			sb.append(ResManager.loadKDString("表达式取值出错：", "FormulaMode_0", "fi-ai-mservice")).append(exp.getMessage());
			addErrorReport(VoucherCheckItem.Other, sb.toString(), 0L);
			return t;
		} finally {
			// Restores swapped parameters even on early return or error; paramCache is only
			// non-empty when expr is a FunCall.
			if (paramCache.size() > 0) {
				Expr[] params = ((FunCall) expr).getParams();
				for (Map.Entry<Integer, Expr> ee : paramCache.entrySet()) {
					params[ee.getKey()] = ee.getValue();
				}
			}
		}
	}

	private boolean isBatchFunc(FunCall fc) {
		// GetAccEventVoucher counts as batch when its fourth argument prints as the
		// entries.account marker, regardless of the thread flag; that index is read only for this
		// name. Any other function needs both the flag and a batch function name.
		return fc.getName().equals(GET_ACC_EVENT_VOUCHER) && ENTRIES_ACCOUNT.equals(fc.getParams()[3].toString())
				|| ThreadCache.exists("batchFunctionAvailable") && Function.isBatchFunction(fc.getName());
	}
	
	private boolean isBosBatchFunc(FunCall fc) {
		return ThreadCache.exists("batchFunctionAvailable") && Function.isBosBatchFunction(fc.getName());
	}

	public Expr parseFormula(String formula) {
		// Per-thread cache keyed by formula text, so the same rewritten text produced for many
		// rows is parsed once.
		Object c = ThreadCache.get("FormulaEngine.parseFormula:" + formula);
		if (c != null)
			return (Expr) c;
		try {
			Expr ec = FormulaEngine.parseFormula(formula);
			ThreadCache.put("FormulaEngine.parseFormula:" + formula, ec);
			return ec;
		} catch (Throwable exp) {
			// 出错，不再进行重复性处理
			ThreadCache.put("FormulaEngine.parseFormula:" + formula, FormulaEngine.parseFormula("''"));
			throw exp;
		}

	}

	private BOSUDFunction[] createUDFunctions(CRExpressionContext expContext) {
		// Returns null when compiling found no user functions; names missing from the function
		// library are skipped, so the array may be shorter than funcs.
		if (this.getFuncs().isEmpty())
			return null;
		List<BOSUDFunction> instances = new ArrayList<>();
		for (String funcName : this.getFuncs()) {
			if (funcLib.getFuncMap().containsKey(funcName)) {
				BOSUDFunction instance = funcLib.getFuncMap().get(funcName).getInstance(expContext);
				instances.add(instance);
			}
		}
		return instances.toArray(new BOSUDFunction[instances.size()]);
	}

	/**
	 * 取所有变量的值
	 * @param expContext
	 * @return
	 */
	protected Map<String, Object> getVarValues(CRExpressionContext expContext) {
		// Every variable gets a key, even when its value cannot be read, so the engine always sees
		// each name bound.
		Map<String, Object> ctx = new HashMap<>();
		for (IVariableMode var : this.getVars()) {

			OutValue<Object> value = new OutValue<>();

			// Values come from expContext reading the active row; the three date variables are
			// used only when that lookup fails, and the period dates need book info, otherwise
			// they map to null like any other missing value.
			if (!expContext.tryGetValue(var.getVar(), value)) {
				// "[Date]" 调用时间函数时单独处理
				if ("Dapfield_newdate".equals(var.getVar())) {
					ctx.put("Dapfield_newdate", new Date());
				} else if ("Dapfield_firstdate".equals(var.getVar()) && taskContext.getBookInfo() != null) {
					ctx.put("Dapfield_firstdate", taskContext.getBookInfo().getCurrentPeriodBeginDate());
				} else if ("Dapfield_lastdate".equals(var.getVar()) && taskContext.getBookInfo() != null) {
					ctx.put("Dapfield_lastdate", taskContext.getBookInfo().getCurrentPeriodEndDate());
				} else {
					// 取不到值时置空
					ctx.put(var.getVar(), null);
				}

			} else {
				Object item = value.get();
				ctx.put(var.getVar(), item);
			}
		}
		return ctx;
	}

	protected Object GetSingleFieldValue(Map<String, DynamicProperty> fldProperties, DynamicObject activeRow,
			DynamicObject extRow, IVariableMode var) {

		Object fldValue = var.GetValue(fldProperties, activeRow, extRow);
		return fldValue;
	}

	/**
	 * 编译公式
	 * 
	 * @param formula
	 */
	protected void CompileFormula(String formula) {
		// 转换公式列
		this.formula = formula;
		if (taskContext.getTemplateEntityName() != null) {
			// 取单据头
			Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();
			for (Map.Entry<String, String> entry : commonAndSourceFieldcol.entrySet()) {
				String oldvalue = entry.getKey();
				String newValue = entry.getValue();
				if (formula.contains(oldvalue)) {
					formula = FieldReplaceUtil.getReplacedFarmula(formula, oldvalue, newValue);
				}

			}
		}

		// Stays empty if extraction throws, so no variables are built; if extraction succeeds but
		// parsing fails, the variables are still built while expr keeps its earlier value, null on
		// the first compile.
		String[] varStrings = new String[0];
		try {
			// 预编译
			varStrings = FormulaEngine.extractVariables(this.formula);
			// 预编译
			expr = FormulaEngine.parseFormula(this.formula);
			
			// Collects names of user functions in the tree so createUDFunctions can instantiate
			// them at evaluation time.
			UDFunctionVisitor visitor = new UDFunctionVisitor();
			expr.accept(visitor);
			funcs.addAll(visitor.getFuncNames());

		} catch (Throwable exp) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.formula);
			sb.append("  \r\n");
			sb.append(ResManager.loadKDString("表达式解析出错：", "FormulaMode_1", "fi-ai-mservice")).append(exp.getMessage());
			addErrorReport(VoucherCheckItem.Other, sb.toString(), 0L);
		}

		// 获取表达式中的变量
		MainEntityType mainEntityType = taskContext.getSrcEntityType();

		// Each variable is split on dots, for example entry.amount into entry and amount; the
		// first segment decides which variable mode is built.
		for (String varString : varStrings) {
			// '.'分隔
			String[] keyItems = StringUtils.split(varString, ".");
			IVariableMode var = buildVarMode(mainEntityType, varString, keyItems);
			vars.add(var);
		}
	}

	/**
	 * 构建变量值
	 * @param mainEntityType
	 * @param varString
	 * @param keyItems
	 * @return
	 */
	protected IVariableMode buildVarMode(MainEntityType mainEntityType, String varString, String[] keyItems) {
		IVariableMode var = null;
		// 替换模板的公共字段
		if (taskContext.getTemplateEntityName() != null) {
			// 取单据头
			Map<String, String> commonAndSourceFieldcol = taskContext.getCommonAndSourceFieldcol();
			// A mapped template field replaces both the first key segment and the whole variable
			// text with the mapped value.
			if (commonAndSourceFieldcol.containsKey(varString)) {
				keyItems[0] = commonAndSourceFieldcol.get(varString);
				varString = commonAndSourceFieldcol.get(varString);
			}
		}

		

		// 看是不是标准字段
		IDataEntityProperty property = mainEntityType.findProperty(keyItems[0].trim());
		// findProperty uses the trimmed first segment; a direct lookup in the property map with
		// the untrimmed segment is the fallback.
		if (property == null && keyItems.length > 0
				&& mainEntityType.getProperties().containsKey(keyItems[0]))
			property = mainEntityType.getProperties().get(keyItems[0]);

		// Resolution order: source entity property, then custom extension field, then any text
		// containing an opening parenthesis as a nested formula, and everything else as an unknown
		// variable.
		if (property != null) {
			var = new SourceBillFieldMode(varString, keyItems, property);
		} else {
			// 看是否扩展字段
			if (taskContext.getCustFields().containsKey(keyItems[0])) {
				var = new CustFieldMode(varString, keyItems, taskContext.getCustFields().get(keyItems[0]));
			} else {
				// 判断是否公式模式
				int funStartIndex = varString.indexOf("(");
				if (funStartIndex >= 0) {
					var = new FormulaVariableMode<T>(taskContext, varString);
				} else
					var = new UnknownVariableMode(varString, keyItems);
				
			}

		}
		return var;
	}

	/**
	 * 报错
	 * 
	 * @param checkItem
	 * @param msg
	 * @param sourcebillid
	 */
	protected void addErrorReport(VoucherCheckItem checkItem, String msg, Object sourcebillid) {
		// Without a build context or a reporter, the message is thrown as a RuntimeException
		// instead of being reported.
		if (this.taskContext.getBuildVchContext() == null
				|| this.taskContext.getBuildVchContext().getReporter() == null) {
			throw new RuntimeException(msg);
		}
		String str = "";
		// The voucher build type is passed as the text of its value, or an empty string when book
		// info or the type is absent; every report has warning level.
		if (taskContext.getBookInfo() != null && taskContext.getBookInfo().getBuildVoucherType() != null)
			str = taskContext.getBookInfo().getBuildVoucherType().getValue() + "";
		taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
				taskContext.getSourceBill(), sourcebillid, null,
				taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem,
				VoucherErrLevel.Warning, msg, taskContext.getBuildType(), str);
	}

	private void preSetFormula(String formula) {
		this.setFormula(formula);
	}

	/**
	 * Renders the tree back to formula text with known batch values inlined; for example a +
	 * GetX(b) with a stored numeric value 3 for GetX gives a + 3, and a stored string abc gives a
	 * + 'abc'.
	 */
	private String toFormula(Expr expr, Map<String, Object> varValues) {
		if (expr instanceof FunCall) {
			FunCall fc = (FunCall) expr;
			// 如果是批量函数 则替换 否则保留！
			if (Function.isBatchFunction(fc.getName())) {
				Function fun = toFunction(fc, varValues, true);
				if (fun != null && !fun.isHasInnerFunction()) {
					// 如果不含内部函数,其批量函数的值可以直接获取
					Object val = this.taskContext.getBatchFunValues().get(fun);
					if (val instanceof String) {
						// Blank string results and missing values become the quoted-empty marker
						// that GetValue treats as a null result.
						val = StringUtils.isBlank(val) ? "''''" : "'" + val + "'";
					}
					// 如果结果为空,返回"''"
					return val == null ? "''''" : val.toString();
				}
			} else if (Function.isBosBatchFunction(fc.getName())) {
				BatchFuncRunParam fun = toBatchFuncRunParam(fc, varValues);
				if(this.taskContext.getBosBatchFunValues().containsKey(fun)) {
					Object val = this.taskContext.getBosBatchFunValues().get(fun);
					if (val instanceof String) {
						val = StringUtils.isBlank(val) ? "''''" : "'" + val + "'";
					}
					// 如果结果为空,返回"''"
					return val == null ? "''''" : val.toString();
				}
			}
			// 替换函数里面的批量数据
			Expr[] params = fc.getParams();
			// The parameter array is modified in place so toString renders the substituted call,
			// then restored from this copy, leaving the shared compiled tree as it was.
			Expr[] paramsBak = new Expr[fc.getParams().length];
			System.arraycopy(params, 0, paramsBak, 0, params.length);

			for (int i = 0; i < params.length; i++) {
				Expr p = params[i];
				// 如果是函数
				if (p instanceof FunCall) {
					FunCall fp = (FunCall) p;
					if (Function.isBatchFunction(fp.getName())) {
						Function fun = toFunction(fp, varValues, true);
						if (fun != null) {
							Object val = this.taskContext.getBatchFunValues().get(fun);
							if (val instanceof String) {
								val = "'" + val + "'";
							}
							// An inner call without its own inner calls is always replaced, by an
							// empty literal when no value is stored; one with inner calls keeps
							// its expression unless a value exists.
							if (!fun.isHasInnerFunction()) {
								// 如果不含内部函数,其批量函数的值可以直接获取
								params[i] = Literal.createString(val == null ? "" : val.toString());
							} else {
								if (val != null)
									params[i] = Literal.createString(val == null ? "" : val.toString());
							}
						}
					} else if (Function.isBosBatchFunction(fp.getName())) {
						BatchFuncRunParam fun = toBatchFuncRunParam(fp, varValues);
						if(this.taskContext.getBosBatchFunValues().containsKey(fun)) {
							Object val = this.taskContext.getBosBatchFunValues().get(fun);
							if (val instanceof String) {
								val = "'" + val + "'";
							}
							params[i] = Literal.createString(val == null ? "" : val.toString());
						}
					}
				}
			}
			String ret = fc.toString();
			System.arraycopy(paramsBak, 0, params, 0, params.length);
			return ret;
		} else {
			StringBuilder sb = new StringBuilder();
			// Binary, parenthesised and unary nodes are rebuilt from their rendered children;
			// literals, variables and other nodes fall back to their own text.
			if (expr instanceof BinaryExpr) {
				BinaryExpr bexpr = (BinaryExpr) expr;
				String lfv = toFormula(bexpr.getLeft(), varValues);
				String rfv = toFormula(bexpr.getRight(), varValues);
				sb.append(lfv).append(" ").append(bexpr.getOperator()).append(" ").append(rfv);
				return sb.toString();

			} else if (expr instanceof Paren) {
				sb.append("(").append(toFormula(((Paren) expr).getExpr(), varValues)).append(")");
				return sb.toString();
			} else if (expr instanceof UnaryExpr) {
				MyUnaryExpr up = new MyUnaryExpr((UnaryExpr) expr);
				Expr expr_up = up.getExpr();
				Operator oper_up = up.getOper();
				sb.append(oper_up.toString()).append(toFormula(expr_up, varValues));
				return sb.toString();
			}
		}
		return expr.toString();
	}

	/**
	 * 判断是否需要重编译
	 * 
	 * @param expr
	 * @return
	 */
	private boolean needReCompile(Expr expr) {
		// True when any function call in the tree is a batch or BOS batch function, searching call
		// parameters, both sides of binary nodes, parentheses and unary operands.
		if (expr instanceof FunCall) {
			FunCall fc = (FunCall) expr;
			// 如果是批量函数 则需要重编译
			if (Function.isBatchFunction(fc.getName()) || Function.isBosBatchFunction(fc.getName()))
				return true;
			// 检查函数参数里的批量函数
			Expr[] params = fc.getParams();
			for (Expr p : params) {
				if (p instanceof FunCall) {
					if (this.needReCompile(p))
						return true;
				}
			}
		} else if (expr instanceof BinaryExpr) {
			BinaryExpr bexpr = (BinaryExpr) expr;
			if (this.needReCompile(bexpr.getLeft()))
				return true;
			if (this.needReCompile(bexpr.getRight()))
				return true;
		} else if (expr instanceof Paren) {
			if (this.needReCompile(((Paren) expr).getExpr()))
				return true;
		} else if (expr instanceof UnaryExpr) {
			MyUnaryExpr up = new MyUnaryExpr((UnaryExpr) expr);
			Expr expr_up = up.getExpr();
			if (this.needReCompile(expr_up))
				return true;
		}
		return false;
	}

	/**
	 * 解释出所有函数
	 * 
	 * @param expr
	 * @return
	 */
	protected Set<Function> getFunctions(Expr expr, Map<String, Object> varValues) {
		Set<Function> funSet = new HashSet<>();
		if (expr instanceof FunCall) {
			FunCall fc = (FunCall) expr;
			// Keys are built with forGetValue false, so a call with a non-batch inner call yields
			// null and is left out, while its parameters are still searched for batch calls.
			if (Function.isBatchFunction(fc.getName())) {
				Function function = toFunction(fc, varValues);
				if (function != null) {
					funSet.add(function);
				}
			}
			Expr[] params = fc.getParams();
			for (Expr p : params) {
				if (p instanceof FunCall) {
					funSet.addAll(getFunctions(p, varValues));
				}
			}
		} else if (expr instanceof BinaryExpr) {
			BinaryExpr bexpr = (BinaryExpr) expr;
			funSet.addAll(getFunctions(bexpr.getLeft(), varValues));
			funSet.addAll(getFunctions(bexpr.getRight(), varValues));
		} else if (expr instanceof Paren) {
			funSet.addAll(getFunctions(((Paren) expr).getExpr(), varValues));
		} else if (expr instanceof UnaryExpr) {
			MyUnaryExpr up = new MyUnaryExpr((UnaryExpr) expr);
			Expr expr_up = up.getExpr();
			funSet.addAll(getFunctions(expr_up, varValues));
		}

		return funSet;
	}

	protected Function toFunction(FunCall funCall, Map<String, Object> varValues) {

		// The two-argument form is the parse stage, where a non-batch inner call makes the whole
		// call unfit for batching.
		return this.toFunction(funCall, varValues, false);
	}

	protected Function toFunction(FunCall funCall, Map<String, Object> varValues, boolean forGetValue) {
		Expr[] params = funCall.getParams();
		List<Object> vars = new ArrayList<>(params.length);
		// The key holds the function name and the list of argument values filled in below, in
		// parameter order.
		Function fun = new Function(funCall.getName(), vars);
		for (int i = 0; i < params.length; i++) {
			Expr epr = params[i];
			// A variable argument contributes its current row value, which is null when the
			// variable could not be read; a literal contributes its constant.
			if (epr instanceof CompoundId) {
				String propName = ((CompoundId) epr).toString();
				if (propName != null) {
					vars.add(varValues.get(propName));
				}
			} else if (epr instanceof Literal) {
				vars.add(((Literal) epr).getValueObject());
			} else if (epr instanceof FunCall) {
				FunCall fcall = (FunCall) epr;
				
				// A nested batch call becomes its own key, built in parse-stage mode; if that
				// yields null, only the evaluation stage keeps the raw FunCall instead. Any nested
				// call marks the key as having an inner function.
				if (isBatchFuncTrans(fcall)) {
					Function function = toFunction(fcall, varValues);
					if (function != null) {
						vars.add(function);
					} else {
						if (!forGetValue)
							return null; // 解析阶段 为空 放弃批量
						vars.add(fcall);
					}
					fun.setInnerFunctionBatch(true);
				} else {
					if (!forGetValue)
						return null; // 解析阶段 为空 放弃批量
					vars.add((FunCall) epr);
				}
				fun.setHasInnerFunction(true);
			}
		}
		return fun;
	}

	private boolean isBatchFuncTrans(FunCall fcall) {
		// Same test as isBatchFunc but without the batchFunctionAvailable flag, so nested calls
		// are judged by name and arguments alone.
		return fcall.getName().equals(GET_ACC_EVENT_VOUCHER) && ENTRIES_ACCOUNT.equals(fcall.getParams()[3].toString())
				|| Function.isBatchFunction(fcall.getName());
	}
	
	protected BatchFuncRunParam toBatchFuncRunParam(FunCall funCall, Map<String, Object> varValues) {
		// Arguments are converted as in toFunction, except nested calls are always kept as FunCall
		// objects; the result is looked up among the BOS batch values in the task context.
		Expr[] params = funCall.getParams();
		List<Object> vars = new ArrayList<>(params.length);
		for (int i = 0; i < params.length; i++) {
			Expr epr = params[i];
			if (epr instanceof CompoundId) {
				String propName = ((CompoundId) epr).toString();
				if (propName != null) {
					vars.add(varValues.get(propName));
				}
			} else if (epr instanceof Literal) {
				vars.add(((Literal) epr).getValueObject());
			} else if (epr instanceof FunCall) {
				vars.add((FunCall) epr);
			}
		}
		return new BatchFuncRunParam(funCall.getName(), vars.toArray());
	}
}
