/*
 * Turns loosely written filter text or single values into SimpleQFilter conditions, and builds SQL
 * fragments from grouped SimpleQFilterInfo1 conditions. parseSimpleFilterCondition splits text on
 * a delimiter and picks an operator from each segment's prefix, handing in, not in, like and comma
 * lists to parseInFilterValueSegment. toSqlBuilder3 ORs groups, toSqlBuilder4 ANDs conditions
 * within a group, and toSqlBuilder5 renders one condition against a mapvalin or mapvalout column
 * with bound parameters.
 */
package kd.fi.v2.fah.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;

public class FilterUtils {



	public static List<SimpleQFilter> parseSimpleFilterCondition(Object source,char delimiter,ObjectConverterFactory.CommonDataTypeEnums dataValueType){

		SimpleQFilter filterBuf = null;
		List<SimpleQFilter> resultList = new LinkedList<>();

		// -1 gives an empty list, 0 parses the value as text, and 1 to 4 wrap the source unparsed
		// in one filter; any other code matches no case and also yields an empty list.
		switch (ICommonDataValueUtil.getObjectEnumerateType(source)){
			case -1:
				return Collections.emptyList();
			case 0:

				String srcText = source instanceof String ? (String) source : String.valueOf(source);
				srcText = srcText.trim();
				if("".equals(srcText)){
					return Collections.emptyList();
				}
				List<String> splitList = StringUtils.fastSplit(srcText,delimiter);
				for(String segment : splitList){
					// Segments are lowercased with a fixed locale so keywords match in any case;
					// values are lowercased too.
					if(segment==null || "".equals(segment = segment.trim().toLowerCase(Locale.ENGLISH))){
						continue;
					}
					// Two-character operators are tested before one-character ones so ">=5" is not
					// read as ">" with value "=5".
					if(segment.startsWith(">=") || segment.startsWith("<=")){
						filterBuf = new SimpleQFilter(segment.substring(0,2),segment.substring(2).trim(),dataValueType);
					}
					else if(segment.startsWith(">") || segment.startsWith("<")){
						filterBuf = new SimpleQFilter(segment.substring(0,1),segment.substring(1).trim(),dataValueType);
					}
					else if(segment.startsWith("not in")){
						filterBuf = parseInFilterValueSegment(segment,6,dataValueType);
					}
					else if(segment.startsWith("in") && segment.length() > 2 && (Character.isWhitespace(segment.charAt(2)) || segment.charAt(2) == '(')){
						filterBuf = parseInFilterValueSegment(segment,2,dataValueType);
					}
					else if(segment.startsWith("not like")){
						filterBuf = parseInFilterValueSegment(segment,8,dataValueType);
					}
					else if(segment.startsWith("like")){
						filterBuf = parseInFilterValueSegment(segment,4,dataValueType);
					}
					else if(segment.contains(",")){
						filterBuf = parseInFilterValueSegment(segment,0,dataValueType);
					}
					else{
						filterBuf = new SimpleQFilter("=",segment.trim(),dataValueType);
					}
					if(filterBuf!=null){
						resultList.add(filterBuf);
						// Cleared after each add so the shared add after the switch does not
						// append the last segment twice.
						filterBuf = null;
					}
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				// The converter is not applied here; the raw source object is passed with its
				// type.
				filterBuf = new SimpleQFilter(source,dataValueType);
				break;
		}
		if(filterBuf!=null){
			resultList.add(filterBuf);
		}
		return resultList;
	}

	private static SimpleQFilter parseInFilterValueSegment(String segment,int keyWordLength,ObjectConverterFactory.CommonDataTypeEnums dataValueType){
		if(segment == null){
			return null;
		}
		// Example: "in (3,4)" with length 2 leaves "(3,4)"; one leading "(" and one trailing ")"
		// are then removed, giving "3,4".
		String valueStringBuf = keyWordLength > 0 ? segment.substring(keyWordLength).trim() : segment.trim();
		if(valueStringBuf.startsWith("(")){
			valueStringBuf = valueStringBuf.substring(1);
		}
		if(valueStringBuf.endsWith(")")){
			valueStringBuf = valueStringBuf.substring(0,valueStringBuf.length()-1);
		}
		if("".equals(valueStringBuf.trim())){
			return null;
		}
		List<String> valueSegmentList = StringUtils.fastSplit(valueStringBuf,',');
		List<Object> valueBufList = new LinkedList<>();
		Object dataBuf = null;
		for(String v : valueSegmentList){
			if("".equals(v = v.trim())){
				continue;
			}
			// Only list values pass through the type's converter; comparison and equality values
			// above stay strings.
			valueBufList.add(dataBuf = dataValueType.getConverter().convert(v));
		}
		if(valueBufList.isEmpty()){
			return null;
		}
		else{
			// dataBuf holds the last converted value, so a single value is passed as a scalar and
			// several as a list: "in (3)" gives 3, "in (3,4)" gives [3, 4].
			return new SimpleQFilter(segment.substring(0,keyWordLength),valueBufList.size() == 1 ? dataBuf : valueBufList,dataValueType);
		}
	}

	/**
	 *
	 * @param source 以英文分号为分隔符的字符串限定
	 * @param dataValueType  基于限定解析后的数值类型
	 * @return  符合字符串参数的限定,不会返回null
	 */
	public static List<SimpleQFilter> parseSimpleFilterCondition(String source,ObjectConverterFactory.CommonDataTypeEnums dataValueType){
		return parseSimpleFilterCondition(source,';',dataValueType);
	}




	/**
	 *  对2维 or分组参数转 sqlBuilder
	 *  其中 List内组内为 and 组外为 or
	 * @return 组装的sql
	 */
	public static SqlBuilder toSqlBuilder3(List<List<SimpleQFilterInfo1>> filterGroupCollection){

		// Example: groups [[A, B], [C]] give "and ( ( A and B ) or ( C ) )"; a null or empty
		// collection gives an empty builder.
		SqlBuilder sqlBuilder = new SqlBuilder();
		if(filterGroupCollection!=null&& filterGroupCollection.size()>0){
			// The leading "and" lets the fragment be appended after an existing condition.
			sqlBuilder.append("and ( ");
			boolean first = true;
			for (List<SimpleQFilterInfo1> simpleQFilterInfos : filterGroupCollection) {
				if(first){
					first = false;
				}else{
					sqlBuilder.append(" or ");
				}
				sqlBuilder.appendSqlBuilder(toSqlBuilder4(simpleQFilterInfos));
			}
			sqlBuilder.append(" )");
		}
		return sqlBuilder;
	}

	/**
	 * 对1维组装sql,其中组内为and
	 */
	private static SqlBuilder toSqlBuilder4(List<SimpleQFilterInfo1> simpleQFilterInfos){
		SqlBuilder sqlBuilder = new SqlBuilder();
		if(simpleQFilterInfos!=null&& simpleQFilterInfos.size()>0){
			sqlBuilder.append("( ");
			boolean first = true;
			for (SimpleQFilterInfo1 simpleQFilterInfo : simpleQFilterInfos) {
				if(first){
					first = false;
				}else{
					sqlBuilder.append(" and ");
				}
				sqlBuilder.appendSqlBuilder(toSqlBuilder5(simpleQFilterInfo));
			}
			sqlBuilder.append(" )");
		}
		return sqlBuilder;
	}

	/**
	 * 对单个条件封装sql
	 * @param simpleQFilterInfo 简单过滤信息
	 * @return 简单过滤信息sql
	 */
	private static SqlBuilder toSqlBuilder5(SimpleQFilterInfo1 simpleQFilterInfo){
		if(simpleQFilterInfo == null){
			return null;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		String FlexFieldNum ;
		// Input-type mappings filter on the mapvalin alias; every other type uses mapvalout.
		if(simpleQFilterInfo.getMapValueType().intValue() == MappingValueType.INPUT.getCode()){
			FlexFieldNum = "mapvalin."+simpleQFilterInfo.getFlexFieldNum();
		} else {
			FlexFieldNum = "mapvalout."+simpleQFilterInfo.getFlexFieldNum();
		}
		if(simpleQFilterInfo.getCp().equals(SimpleQFilter.in)){
			List<Object> list;
			if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_String) || simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Downlist)){
				if("serialnumber".equals(simpleQFilterInfo.getControlNumber())) {
					// For serial-number controls, empty pieces are dropped and the rest parsed as
					// integers, so "1,,2" gives [1, 2].
					list = Arrays.stream(simpleQFilterInfo.getValue().split(",")).filter(kd.bos.util.StringUtils::isNotEmpty).map(Integer::parseInt).collect(Collectors.toList());
				} else {
					list = Arrays.asList(simpleQFilterInfo.getValue().split(","));
				}
			}else if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Id)){
				list = Arrays.stream(simpleQFilterInfo.getIds().split(",")).map(Long::parseLong).collect(Collectors.toList());
			}else if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Number)){
				list = Arrays.asList(simpleQFilterInfo.getNumbers().split(","));
			}else{
				// Column types with no in-list rule produce an empty list.
				list = new LinkedList<>();
			}
			sqlBuilder.appendIn(FlexFieldNum,list);
		}else{
			Object value;
			if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_String)  || simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Downlist)){
				value = simpleQFilterInfo.getValue();
			}else if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Date)){
				value = simpleQFilterInfo.getDate();
			}else if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Id)){
				value = Long.parseLong(simpleQFilterInfo.getIds());
			}else if(simpleQFilterInfo.getMapColumnType().equals(SimpleQFilterInfo.mapColumnType_Number)){
				value = simpleQFilterInfo.getNumbers();
			}else {
				value = null;
			}
			// The value is bound as a parameter, not pasted into the text: an Id column with ids
			// "42" and operator "=" gives the column, "=", "?" with 42 as a Long.
			sqlBuilder.append(FlexFieldNum)
					.append(simpleQFilterInfo.getCp())
					.append("?",new Object[]{value});
		}
		return sqlBuilder;
	}


}
