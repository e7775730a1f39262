/*
 * Builds a resource pool in the PoolManager and DtaInfo singletons whose SQL INS_CARD takes input
 * element IN_CARD with a masked card item. It switches masking on through the parameter pool's
 * ESAdmin, then runs DBLogDesensitization.get on an input whose last value is empty.
 */
package org.apache.ibatis.logging.jdbc;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.desensitization.Desensitization;
import com.seltaza.starring.struct.dta.DtaInfo;

import org.junit.Before;
import org.junit.Test;

/**
 * DB 操作日志脱敏：SQL 的 #{} 占位符按序对应 SQL_INPUT 中逗号分隔的值，数据字典要求脱敏的因子项对应的值被替换。
 */
public class DBLogDesensitizationTest {

	/**
	 * One key names the resource pool, the parameter pool, the current parameter version and
	 * DtaInfo's deployment version, so every lookup lands on the objects built here.
	 */
	private static final String VERSION = "DBLOG_DST_TEST";

	@Before
	public void setUp() {
		DataDict card = new DataDict();
		Desensitization hidden = new Desensitization();
		hidden.setName("HIDE");
		hidden.setType("hidden");
		card.setDesensitization(hidden);
		DataElement in = new DataElement();
		in.setName("IN_CARD");
		DataElemItem nameItem = new DataElemItem();
		nameItem.setItemName("name");
		in.addDataElemItem("name", nameItem);
		DataElemItem cardItem = new DataElemItem();
		cardItem.setItemName("card");
		cardItem.setDataDict(card);
		in.addDataElemItem("card", cardItem);
		Sql sql = new Sql();
		sql.setId("INS_CARD");
		sql.setInParm("IN_CARD");
		sql.setSqlExpr("insert into t_card(name, card) values(#{name}, #{card})");
		ResPool res = new ResPool();
		res.getDataElemHashMap().put("IN_CARD", in);
		res.getSqlHashMap().put("INS_CARD", sql);
		PoolManager.getInstance().getResPoolMap().put(VERSION, res);
		ESAdmin admin = new ESAdmin();
		admin.setIsDesensitization(true);
		ParmPool parm = new ParmPool();
		parm.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parm);
		PoolManager.getInstance().setCurrParmVersion(VERSION);
		DtaInfo.getInstance().setDepVersion(VERSION);
	}

	@Test
	public void emptyLastInputValueIsKeptAndMasked() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// With placeholders #{name} and #{card}, "abc," gives name = abc and card = an empty
		// string; String.split without a limit would drop that trailing empty value, and the
		// assertion requires the text to come back unchanged, comma included.
		dtaInfo.setSqlInput("abc,");
		dtaInfo.setSqlOutput("");
		DBLogDesensitization.get("INS_CARD");
		assertEquals("abc,", dtaInfo.getSqlInput());
	}
}
