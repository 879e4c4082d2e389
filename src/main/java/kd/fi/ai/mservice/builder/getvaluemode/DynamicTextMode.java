/*
 * Turns a dynamic text template into a string for one source row, filling each {variable} with a
 * field value and "{{" with a literal "{". CompileFormula scans the template once and builds a
 * variable mode for each placeholder, including the variables nested inside formula variables.
 * matchBatchFunction runs per row before output and registers the template's batch function calls
 * with the task context, which holds their precomputed results. GetValue then gathers the variable
 * values, and parse replaces function placeholders with those results before it fills in the
 * remaining variables.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.function.Function;

/**
 * 动态文本的规则实现
 *
 */
public class DynamicTextMode extends FormulaMode<String> {

    public DynamicTextMode(ISingleTaskContext taskContext, String dynamicText) {
        super(taskContext, dynamicText);
    }

    @Override
    public String GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Keys are var.getVar(); when two vars share a name, the later put overwrites the earlier
        // value.
        Map<String, Object> ctx = new HashMap<>(vars.size());
        for (IVariableMode var : vars) {
            Object value = GetSingleFieldValue(fldProperties, sourceRow, extRow, var);
            // Only non-null values of source bill fields whose property is a ComboProp, and not an
            // ItemClassTypeProp, are converted; all other values are stored unchanged.
            if (value != null && var instanceof SourceBillFieldMode) {
                SourceBillFieldMode varMode = (SourceBillFieldMode) var;
                IDataEntityProperty prop = varMode.getSourceField();
                //动态文本规则不支持单据类型字段
                if (prop instanceof ComboProp && !(prop instanceof ItemClassTypeProp)) {
                    //枚举值按名称取出对应项
                    ComboProp comboProp = (ComboProp) prop;
                    value = comboProp.getItemByName(value.toString());
                }
            }

            ctx.put(var.getVar(), value);
        }
        // parse renders the whole template using ctx, so any variable missing from ctx keeps its
        // "{name}" text in the output.
        String value = parse(ctx);
        return value;
    }

    /**
     * 获取各个变量的值
     */
    protected Map<String, Object> getVarValues(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Unlike GetValue, the raw field values go in here with no combo-item conversion.
        Map<String, Object> ctx = new HashMap<>(vars.size());
        for (IVariableMode var : vars) {
            ctx.put(var.getVar(), GetSingleFieldValue(fldProperties, sourceRow, extRow, var));
        }
        return ctx;
    }

    /**
     * 编译规则表达式，构建规则变量
     */
    @Override
    protected void CompileFormula(String formula) {
        // This must be assigned first, because extractVariables reads this.formula and not a
        // parameter.
        this.formula = formula;

        String[] varStrings = extractVariables();
        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        for (String varString : varStrings) {
            // A path such as " entry . amount " splits into segments that are each trimmed, giving
            // ["entry", "amount"].
            String[] keyItems = StringUtils.split(varString, ".");
            // 去除每段的多余的空格
            for (int i = 0; i < keyItems.length; i++) {
                if (keyItems[i] != null) {
                    keyItems[i] = keyItems[i].trim();
                }
            }
            IVariableMode var = buildVarMode(mainEntityType, varString.trim(), keyItems);
            vars.add(var);
            // The variables of a nested formula are appended to vars, so GetValue also collects
            // their values into ctx.
            if (var instanceof FormulaVariableMode) {
                FormulaVariableMode<?> fv = (FormulaVariableMode) var;
                vars.addAll(fv.getMode().getVars());
            }
        }
    }

    /**
     * Swaps each batch function placeholder, for example "{f(x)}", for its precomputed value; a
     * null result becomes "". Placeholders that are not function calls stay as they are for parse.
     */
    private String toFormula(String formula, Map<String, Object> varValues) {
        String[] varStrings = extractVariableFromCache(formula);
        //用预先计算好的跑批函数值替换公式中的函数调用
        for (String varStr : varStrings) {
            if (StringUtils.isBlank(varStr))
                continue;
            Expr expr = parseFormula(varStr);
            if (expr instanceof FunCall) {
                FunCall fc = (FunCall) expr;
                if (Function.isBatchFunction(fc.getName())){
                    Function fun = toFunction(fc, varValues, true);
                    // A call that contains inner functions, or that cannot be converted, is not
                    // replaced here.
                    if(fun != null && !fun.isHasInnerFunction()){
                        Object val = this.taskContext.getBatchFunValues().get(fun);
                        // String.replace changes every occurrence of the same "{...}" text at
                        // once.
                        formula = formula.replace("{" + varStr + "}", val == null ? "" : val.toString());
                    }
                } else if (Function.isBosBatchFunction(fc.getName())){
                    BatchFuncRunParam fun = toBatchFuncRunParam(fc, varValues);
                    // The placeholder is replaced only when the task context holds a key for this
                    // call; otherwise the text stays, and parse keeps it as "{...}" unless ctx has
                    // that name.
                    if (this.taskContext.getBosBatchFunValues().containsKey(fun)) {
                        Object val = this.taskContext.getBosBatchFunValues().get(fun);
                        formula = formula.replace("{" + varStr + "}", val == null ? "" : val.toString());
                    }
                }
            }
        }
        return formula;
    }

    private String[] extractVariableFromCache(String formula) {
        //按公式缓存变量抽取结果
        return ThreadCache.get("FormulaVarStrings:" + formula,
                ()-> extractVariables());
    }
    @Override
    public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Without "(" the template can hold no function call, so nothing gets registered.
        if(formula.indexOf("(") == -1) {
            return;
        }
        // The active row and field properties have to be set before the calls below, which read
        // variable values through expContext.
        expContext.setActiveRow(sourceRow);
        expContext.setFldProperties(fldProperties);

        taskContext.addBatchFunVars(getFunctions());
        //取出Bos系列跑批函数，进行预计算
        getBosFunctions(new BatchFuncParser());
    }

    /**
     * 从公式中取出【跑批函数】
     * @return 去重后的跑批函数
     */
    private Set<Function> getFunctions() {
        // The HashSet removes duplicate calls that appear in more than one placeholder.
        String[] varStrings = extractVariableFromCache(formula);
        Map<String, Object> varValues = getVarValues(expContext);
        Set<Function> funSet = new HashSet<>(varValues.size());
        for (String varStr : varStrings) {
            if (StringUtils.isBlank(varStr))
                continue;
            Expr expr = parseFormula(varStr);
            if (expr instanceof FunCall) {
                funSet.addAll(getFunctions(expr, varValues));
            }
        }
        return funSet;
    }

    private Set<BatchFuncRunParam> getBosFunctions(BatchFuncParser batchFuncParser) {
        String[] varStrings = extractVariableFromCache(formula);
        Map<String, Object> varValues = getVarValues(expContext);
        Set<BatchFuncRunParam> funSet = new HashSet<>(varValues.size());
        for (String varStr : varStrings) {
            if (StringUtils.isBlank(varStr))
                continue;
            Expr expr = parseFormula(varStr);
            // The BOSExpression is cached per thread under its placeholder text, so repeated rows
            // reuse it.
            BOSExpression expression = ThreadCache.get("BOSExpression" + varStr,
                    ()-> new BOSExpression(varStr));
            if (expr instanceof FunCall){
                // Only function-call placeholders are precalled; the results go to the task
                // context for toFormula to look up.
                taskContext.addBosBatchFunVars(batchFuncParser.preCall(expression, expContext, funcLib));
            }
        }
        return funSet;
    }

    /**
     * 将动态文本中的变量抽取出。变量匹配规则为两个“{{”表示一个字符“{”，单个“{”表示变量开始，“}”表示变量结束。
     * 如：{{xxx}表示文本{xxx}，{xxx}表示变量xxx
     */
    private String[] extractVariables() {
        // The scan follows the same rules as parse. For "a{{b}c{x}", the "{{" at index 1 is
        // skipped as an escape, and "{x}" at index 6 yields "x", so the result is ["x"].
        List<String> variables = new ArrayList<String>();
        int len = formula.length();
        Token token = Token.Text;
        for (int pos = 0; pos < len; pos++) {
            char c = formula.charAt(pos);
            switch (c) {
                case '{':
                    // A '{' opens an escape when the next character is also '{'; otherwise it
                    // opens a variable.
                    boolean condition = pos + 1 < len && formula.charAt(pos + 1) == '{';
                    token = condition ? Token.Escape : Token.Variable;
                    break;
            }

            if (token == Token.Escape) {
                token = Token.Text;
                pos++;
            } else if (token == Token.Variable) {
                // The name runs to the next '}', so a '{' inside the braces becomes part of the
                // name.
                int endIndex = formula.indexOf('}', pos + 1);
                // An unclosed '{' ends the scan, and no names after it are collected.
                if (endIndex == -1)
                    break;
                String variableName = formula.substring(pos + 1, endIndex);
                variables.add(variableName);

                pos = endIndex;
                token = Token.Text;
            }
        }

        return variables.toArray(new String[variables.size()]);
    }

    private String parse(Map<String, Object> ctx) {
        // Function placeholders are resolved first; any '{' in an inserted value is then scanned
        // as template syntax by the loop below.
        String formula = toFormula(this.formula, ctx);
        // 预留一半的余量，减少内部数组扩容
        int len = formula.length();
        StringBuilder sb = new StringBuilder(len + len / 2);
        Token token = Token.Text;
        // Example: "No.{billno}-{{x}" with billno=A01 in ctx renders as "No.A01-{x}".
        for (int pos = 0; pos < len; pos++) {
            char c = formula.charAt(pos);
            switch (c) {
                case '{':
                    boolean condition = pos + 1 < len && formula.charAt(pos + 1) == '{';
                    token = condition ? Token.Escape : Token.Variable;
                    break;
            }

            if (token == Token.Text) {
                sb.append(formula.charAt(pos));
            } else if (token == Token.Escape) {
                sb.append('{');
                token = Token.Text;
                pos++;
            } else if (token == Token.Variable) {

                int endIndex = formula.indexOf('}', pos + 1);
                if (endIndex == -1) {
                    // When a '{' is never closed, the rest of the text is copied unchanged.
                    sb.append(formula.substring(pos));
                    break;
                }
                String variableName = formula.substring(pos + 1, endIndex);

                if (ctx.containsKey(variableName)) {
                    Object variableValue = ctx.get(variableName);
                    String sValue = FormatValue(variableValue);
                    sb.append(sValue);
                } else if (StringUtils.isNotBlank(variableName)) {
                    sb.append('{').append(variableName).append('}');
                }

                pos = endIndex;
                token = Token.Text;
            }
        }

        return sb.toString();
    }

    /**
     * 把对象转换成字符
     */
    private String FormatValue(Object variableValue) {
        // A null value, including a missing batch result, renders as the empty string.
        if (variableValue == null)
            return "";
        String sValue;
        if (variableValue instanceof BigDecimal) {
            // A BigDecimal is rebuilt from its string form and printed with BigDecimal.toString;
            // other values use their own toString.
            BigDecimal dValue = new BigDecimal(variableValue.toString());
            sValue = dValue.toString();
        } else {
            sValue = variableValue.toString();
        }
        return sValue;
    }

}
