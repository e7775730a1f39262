/*
 * Builds one monitoring record line. The constructor takes a type, a code, an elapsed count and
 * several names, and stamps the current time and date. toString then fills a fixed key<value>
 * template that ends with SysDef.LINE_SP. A static code table shared by every instance turns the
 * chc and bt keys into short tags at print time. Each toString call first draws a new random amt,
 * so two calls on one object can print different amounts.
 */
package com.seltaza.starring.dta.plugin;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.DateTool;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Map;

public class MonsObj {
	private String mon_type;
	private String tc;
	private String ec = "00000";
	private String em = "成功完成";
	private String cos;
	private String bg;
	private String ed;
	private String td;
	private String bi;
	private String sc;
	private String chc;
	private String bt;
	private String cot;
	private String ctf;
	private String auc;
	private String amt;
	private String samt;
	private String fee;
	private String atc;
	private String act1;
	private String act2;
	private String ovt;
	private String trn;
	private String prn;
	private String snd;
	private String cmn;
	private String hts;
	private String res1;
	private String res2;
	/**
	 * Every instance shares this table, and every constructor call refills it with the same
	 * entries. Hashtable.get throws NullPointerException on a null key, so a null chc or bt fails
	 * in toString. A key not listed here prints as null.
	 */
	private static final Map map = new Hashtable();
	/**
	 * The fourteen %s slots take their values in the order toString passes them. Keys such as bi,
	 * cot, samt and fee are literal text in the template, so the values of those fields never
	 * appear in the output.
	 */
	private static final String T = "mon_type<%s> tc<%s> ec<%s> em<%s> cos<%s> bg<%s> ed<%s> td<%s> bi<040001> sc<> chc<%s> bt<%s> cot<0001239> ctf<> auc<> amt<%s> samt<0.00> fee<0.00> atc<> act1<> act2<> ovt<> trn<%s> prn<> snd<%s> cmn<%s> hts<> res1<> res2<> "
			+ SysDef.LINE_SP;

	public MonsObj(String mon_type, String tc, Long cosTime, String trn,
			String snd, String cmn, String chc, String bt) {
		map.put("HTTP_IN", "HTTPIN");
		map.put("HTTP_SVR", "HTTPSV");
		map.put("SOCKET_IN", "SCKTIN");
		map.put("HTTP_OUT", "HTTPOT");
		map.put("SOCKET_OUT", "SCKTOT");
		map.put("INPUT_HTTP", "INTHTP");
		map.put("INPUT_XML", "INTXML");
		map.put("OUTPUT_HTTP", "OUTHTP");
		map.put("OUTPUT_XML", "OUTXML");
		map.put("SUBBUS", "SUBBUS");
		map.put("", "");
		this.mon_type = mon_type;
		this.tc = tc;
		this.trn = trn;
		this.snd = snd;
		this.cmn = cmn;
		// cosTime is unboxed here, so a null throws NullPointerException. The count is divided by
		// 10000 and shown with three decimals; for example 25000 gives 2.5, which prints as 2.500.
		double time = ((double) cosTime) / 10000;
		DecimalFormat df = new DecimalFormat("#0.000");
		cos = df.format(time);
		bg = DateTool.getCurTime();
		// The end time copies the start time, so both show the same moment unless setEd changes
		// it.
		ed = bg;
		td = DateTool.getNowDate();
		this.chc = chc;
		this.bt = bt;
	}

	@Override
	public String toString() {
		// This overwrites amt before formatting, so any value stored through setAmt is lost when
		// the object is printed.
		setAmtRandom();
		return String.format(T, mon_type, tc, ec, em, cos, bg, ed, td,
				map.get(chc), map.get(bt), amt, trn, snd, cmn);
	}

	public void setAmtRandom() {
		amt = "";
		// The sum of the two draws lies in [0, 101); for 42.7 plus 0.5 the format prints 43.20.
		Double num = Math.random() * 100 + Math.random();
		DecimalFormat df = new DecimalFormat("#0.00");
		amt = df.format(num);

	}

	/**
	 * A setter changes the printed line only for fields passed to the template: mon_type, tc, ec,
	 * em, cos, bg, ed, td, chc, bt, trn, snd and cmn.
	 */
	public String getTc() {
		return tc;
	}

	public void setTc(String tc) {
		this.tc = tc;
	}

	public String getEc() {
		return ec;
	}

	public void setEc(String ec) {
		this.ec = ec;
	}

	public String getEm() {
		return em;
	}

	public void setEm(String em) {
		this.em = em;
	}

	public String getCos() {
		return cos;
	}

	public void setCos(String cos) {
		this.cos = cos;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}

	public String getTd() {
		return td;
	}

	public void setTd(String td) {
		this.td = td;
	}

	public String getBi() {
		return bi;
	}

	public void setBi(String bi) {
		this.bi = bi;
	}

	public String getSc() {
		return sc;
	}

	public void setSc(String sc) {
		this.sc = sc;
	}

	public String getChc() {
		return chc;
	}

	public void setChc(String chc) {
		this.chc = chc;
	}

	public String getBt() {
		return bt;
	}

	public void setBt(String bt) {
		this.bt = bt;
	}

	public String getCot() {
		return cot;
	}

	public void setCot(String cot) {
		this.cot = cot;
	}

	public String getCtf() {
		return ctf;
	}

	public void setCtf(String ctf) {
		this.ctf = ctf;
	}

	public String getAuc() {
		return auc;
	}

	public void setAuc(String auc) {
		this.auc = auc;
	}

	public String getAmt() {
		return amt;
	}

	public void setAmt(String amt) {
		this.amt = amt;
	}

	public String getSamt() {
		return samt;
	}

	public void setSamt(String samt) {
		this.samt = samt;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getAtc() {
		return atc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}

	public String getAct1() {
		return act1;
	}

	public void setAct1(String act1) {
		this.act1 = act1;
	}

	public String getAct2() {
		return act2;
	}

	public void setAct2(String act2) {
		this.act2 = act2;
	}

	public String getOvt() {
		return ovt;
	}

	public void setOvt(String ovt) {
		this.ovt = ovt;
	}

	public String getTrn() {
		return trn;
	}

	public void setTrn(String trn) {
		this.trn = trn;
	}

	public String getPrn() {
		return prn;
	}

	public void setPrn(String prn) {
		this.prn = prn;
	}

	public String getSnd() {
		return snd;
	}

	public void setSnd(String snd) {
		this.snd = snd;
	}

	public String getCmn() {
		return cmn;
	}

	public void setCmn(String cmn) {
		this.cmn = cmn;
	}

	public String getHts() {
		return hts;
	}

	public void setHts(String hts) {
		this.hts = hts;
	}

	public String getRes1() {
		return res1;
	}

	public void setRes1(String res1) {
		this.res1 = res1;
	}

	public String getRes2() {
		return res2;
	}

	public void setRes2(String res2) {
		this.res2 = res2;
	}

	public String getMon_type() {
		return mon_type;
	}

	public void setMon_type(String mon_type) {
		this.mon_type = mon_type;
	}

}
