/*
 * Runs field checks on one data component. A map of check parts is filtered by a one-character
 * position prefix on its keys and ordered. Each check is then dispatched by its mapped type to one
 * of six static validators. Every failing validator throws a BaseException, which stops the
 * remaining checks. The exception carries the part's own error code when one is set, otherwise a
 * built-in code with message arguments. The transfer check also writes a translated value into a
 * related item of the component.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.util.EnumOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.flow.ChkItemPart;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.util.StringTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ChkItemModule implements IModule {
	public static final String LOG = "Expr [%s] Result[%s]" + SysDef.LINE_SP;

	@Override
	public void init(String tpid, int idx, Part module) {

	}

	@Override
	public void stop(String tpid, int idx, Part module) {

	}

	/**
	 * Only keys whose first character equals position are kept, so a key that is an empty string
	 * throws StringIndexOutOfBoundsException. When no key matches, the method returns without
	 * checking anything.
	 */
	@SuppressWarnings("rawtypes")
	public static void process(String tpid, int idx, ConcurrentHashMap<Object, ChkItemPart> PartMap, FlowLogItem logItem, ConcurrentHashMap<String, String> eventMap, CompSDO compSdo, String position) {
		String elemN = compSdo.getElementName();
		TransLog.getInstance().debug("CheckPart:" + elemN);
		List key = new ArrayList();

		for (Object o : PartMap.keySet()) {
			// 判断位置进行处理
			String compareStr = o.toString().substring(0, 1);
			if (compareStr.equals(position)) {
				key.add(o);
			}
		}
		if (key.size() == 0) {
			return;
		}
		// Keys sort in natural order, which for strings is lexicographic: "i10" comes before "i2".
		// For position "i" checks run ascending (i1, i2). For any other position they run
		// descending, so "o1" and "o2" run as o2 then o1.
		Collections.sort(key);
		if (!position.equals("i")) {
			Collections.reverse(key);
		}

		for (int i = 0; i < key.size(); i++) {
			ChkItemPart cip = PartMap.get(key.get(i));
			String elementName = cip.getItemName();
			Object value = compSdo.getSdoValue(elementName);
			// Maps the part's check-type name to a number from 1 to 6. An unknown number is only
			// logged at info level and skipped; it is not treated as a failure.
			int chkType = SystemParameter.CHKITEMMODULE_TYPE.get(cip.getChkType());
			if (chkType == 1) {
				chkItemNull(value, cip, elementName);
			} else if (chkType == 2) {
				chkItemDateFormat(value, cip, elementName);
			} else if (chkType == 3) {
				chkItemEnum(value, cip, compSdo, elementName);
			} else if (chkType == 4) {
				chkItemEnumCion(value, cip, compSdo, elementName);
			} else if (chkType == 5) {
				chkItemExpr(value, cip, tpid, idx, logItem, compSdo, elementName);
			} else if (chkType == 6) {
				chkItemTransfer(value, cip, tpid, idx, logItem, compSdo, elementName);
			} else {
				TransLog.getInstance().info("Element [" + elementName + "] chkType [" + cip.getChkType() + "] is not supported");
			}
		}
	}

	/**
	 * Fails when the value is null or the empty string. Without a part error code it throws 15023
	 * with the element name and value.
	 */
	public static void chkItemNull(Object value, ChkItemPart chkip, String elementName) {
		if (value == null || value.equals("")) {
			boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
			if (b) {
				throw new BaseException("15023", new Object[] { elementName, value });
			} else {

				throw new BaseException(chkip.getErrorCode());
			}
		}
	}

	public static void chkItemDateFormat(Object value, ChkItemPart chkip, String elementName) {
		String chkParameter = chkip.getChkParameter();
		
		// A missing value or a missing pattern fails straight away. In that case the built-in
		// 15024 carries no arguments.
		if (value == null || value.equals("") || (chkParameter == null || chkParameter.equals(""))) {
			throw new BaseException((StringTool.isNullOrEmpty(chkip.getErrorCode()))?"15024":chkip.getErrorCode());
		}
		// Requires the exact pattern length: with pattern "yyyyMMdd", "2024011" (7 chars) fails
		// here before any parsing.
		if (value.toString().length() != chkParameter.length()) {
			boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
			if (b) {
				throw new BaseException("15024", new Object[] { elementName, value });
			} else {

				throw new BaseException(chkip.getErrorCode());
			}
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(chkParameter);
			// Strict parsing rejects impossible dates such as a month of 13, which lenient parsing
			// would roll over into the next year.
			format.setLenient(false);
			format.parse(value + "");
		} catch (ParseException e) {
			boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
			if (b) {
				throw new BaseException("15024", new Object[] { elementName, value });
			} else {

				throw new BaseException(chkip.getErrorCode());
			}
		}

	}

	/**
	 * Checks that the value is a known enum entry. The enum name and direction come from the
	 * field's data element. With direction "key" the value is looked up as a key; any other
	 * direction looks it up as a value. An empty lookup result counts as a failure.
	 */
	public static void chkItemEnum(Object value, ChkItemPart chkip, CompSDO compsdo, String elementName) {
		String retValue = "";
		String enumName = "";

		try {
			if (value == null || value.equals("")) {
				throw new BaseException(StringTool.isNullOrEmpty(chkip.getErrorCode()) ? "15025" : chkip.getErrorCode());
			}
			FieldSDO fieldSDO = (FieldSDO) compsdo.getFieldSDO(elementName);

			enumName = fieldSDO.getDataElemItem().getEnumName();
			String enumKvp = fieldSDO.getDataElemItem().getEnumKvp();
			if (enumKvp.equals("key")) {
				retValue = EnumOper.getEnumValue(enumName, value + "");
			} else {
				retValue = EnumOper.getEnumKey(enumName, value + "");
			}
			if (retValue.equals("")) {

				boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
				if (b) {
					throw new BaseException("15025", new Object[] { elementName, value });
				} else {
					throw new BaseException(chkip.getErrorCode());
				}
			}
		} catch (Exception e) {
			// Any exception in the try block is rethrown here with the element name and the enum
			// name as arguments. This includes the BaseException thrown above and a null field or
			// null direction.
			throw new BaseException((StringTool.isNullOrEmpty(chkip.getErrorCode())) ? "15025" : chkip.getErrorCode(), new Object[] { elementName, enumName });
		}
	}

	/**
	 * Translates the value through the field's enum in the same way as chkItemEnum. The result
	 * must equal the current value of the field's related item, or the check fails with 15026.
	 */
	public static void chkItemEnumCion(Object value, ChkItemPart chkip, CompSDO compsdo, String elementName) {
		String enumName = "";
		String relateItemName = "";
		Object o = "";
		try {
			if (value == null || value.equals("")) {
				throw new BaseException("15026");
			}
			String retValue = "";
			FieldSDO fieldSDO = (FieldSDO) compsdo.getFieldSDO(elementName);
			relateItemName = fieldSDO.getDataElemItem().getRelateItemName();
			enumName = fieldSDO.getDataElemItem().getEnumName();
			String enumKvp = fieldSDO.getDataElemItem().getEnumKvp();
			if (enumKvp.equals("key")) {
				retValue = EnumOper.getEnumValue(enumName, value + "");
			} else {
				retValue = EnumOper.getEnumKey(enumName, value + "");
			}
			o = compsdo.getSdoValue(relateItemName);
			if (retValue.equals("") || !o.equals(retValue)) {
				boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
				if (b) {
					throw new BaseException("15026", new Object[] { chkip.getErrorCode(), elementName, enumName, relateItemName, o });
				} else {
					throw new BaseException(chkip.getErrorCode());
				}
			}

		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("15026", new Object[] { "", elementName, enumName, relateItemName, o });
		}
	}

	/**
	 * Evaluates the check parameter as a boolean expression over the current flow data.
	 */
	public static void chkItemExpr(Object value, ChkItemPart chkip, String tpid, int idx, FlowLogItem logItem, CompSDO compsdo, String elementName) {
		String chkParameter = chkip.getChkParameter();
		// ##(或"##")换成校验项的变量名,由表达式按数据取值,值本身不拼入表达式
		chkParameter = chkParameter.replace("\"##\"", "##").replace("##", compsdo.getElementName() + "[0]." + elementName);

		Object obj = Expr.calc(chkParameter, tpid, idx);
		// Only a result equal to Boolean false fails the check. true, or any non-boolean result,
		// passes. A null result throws NullPointerException.
		if (obj.equals(false)) {
			boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());
			if (b) {
				throw new BaseException("15031", new Object[] { elementName, chkParameter });
			} else {

				throw new BaseException(chkip.getErrorCode());
			}
		}
	}

	/**
	 * Translates the value through the field's enum and stores the result in the related item
	 * before checking it. As a result, a failed translation still leaves the related item set to
	 * "".
	 */
	public static void chkItemTransfer(Object value, ChkItemPart chkip, String tpid, int idx, FlowLogItem logItem, CompSDO compsdo, String elementName) {
		String enumName = "";
		try {
			String retValue = "";
			FieldSDO fieldSDO = (FieldSDO) compsdo.getFieldSDO(elementName);
			String relateItemName = fieldSDO.getDataElemItem().getRelateItemName();
			enumName = fieldSDO.getDataElemItem().getEnumName();
			String enumKvp = fieldSDO.getDataElemItem().getEnumKvp();
			// An empty value with direction "key" asks for the enum's default entry, falling back
			// to "". With any other direction, retValue stays "" and the check fails with 15030.
			if (value == null || value.equals("")) {
				if (enumKvp.equals("key")) {
					retValue = EnumOper.getEnumValueDefault(enumName, value + "", "");
				}
			} else if (enumKvp.equals("key")) {
				retValue = EnumOper.getEnumValue(enumName, value + "");
			} else {
				retValue = EnumOper.getEnumKey(enumName, value + "");
			}
			compsdo.setItemValue(relateItemName, retValue);
			if (retValue.equals("")) {
				// 转换失败抛出异常
				boolean b = StringTool.isNullOrEmpty(chkip.getErrorCode());

				if (b) {

					throw new BaseException("15030", new Object[] { elementName, enumName });
				} else {

					throw new BaseException(chkip.getErrorCode());
				}

			}
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("15030", new Object[] { elementName, enumName });
		}

	}

	/**
	 * Does nothing. The checking work is done by the static process method, which takes a map of
	 * parts instead of a single part.
	 */
	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem logItem, ConcurrentHashMap<String, String> eventMap) {
	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {

	}
}
