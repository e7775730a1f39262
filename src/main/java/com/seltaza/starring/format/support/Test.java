/*
 * Reads raw item bytes for the current transaction from the data pool and works with a format
 * parser. parse returns at once on an empty array, then looks up the DTA resource and the format
 * register bean. parseFormat builds a FormatParam for group 0 with a new StandardSerialization,
 * gets the format from the register and parses the whole array from offset 0.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;

public class Test {

    public Test() {
        super();
    }

    public void parse () {

        DtaInfo dtaInfo = DtaInfo.getInstance();
        byte[] data = (byte[])EPOper.get(dtaInfo.getTpId(), "_GDTA_FORMAT.__ITEMDATA");
        int length = data.length;

        if(length == 0) return;
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
        String fmtName = null;
        byte[] fmtData = null;
        AbstractFormatRegister abstractFormatRegister = (AbstractFormatRegister)SpringUtil.getBean("abstractFormatRegister");
    }

    private void parseFormat (AbstractFormatRegister abstractFormatRegister, byte[] fmtData, String fmtName, DTA dta, String tpid) {
        FormatParam param = new FormatParam();
        param.setFormatName(fmtName);
        param.setEpId(tpid);
        param.setGroupId(0);
        int dataLength = fmtData.length;

        param.setFormatRegister(abstractFormatRegister);
        param.setSerialization(new StandardSerialization());
        abstractFormatRegister.getFormat(param).IOFParseFmt(fmtData, 0, dataLength, param);

    }

    public static void main (String[] args) {
    }
}
