/*
 * Describes one configured error as a named resource: a numeric code, a text description and a
 * range expression, with the code serving as its name.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class ErrTab implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	/**
	  * 错误代码。
	  */
	private int errCode;
	/**
	  * 错误描述。
	  */
	private String desc;
	/**
	  * 错误范围表达式。
	  */
	private String errExpr;
	
/**
 * 获取错误号，错误号作为工程内部唯一ID
 */	
@Override
public String getName()
{
	// The code as decimal text, so error 404 is named "404"; two entries with the same code share
	// one name.
	return errCode+"";
}
/**
 * 打印ErrTab内容
 *
 */
@Override
public void print(){
	System.out.println("----ErrTab:"+this.getName()+"----");
	System.out.println("ErrCode:"+errCode);
	System.out.println("Desc:"+desc);
	System.out.println("ErrExpr:"+errExpr);	
}

/**
 * 对象克隆
 * 
 */
@Override
public Object objectClone(){
	ErrTab errTabClone = null;
	try {
		// Shallow field copy; the fields are an int and immutable strings, so the copy shares
		// nothing that can change.
		errTabClone = (ErrTab)super.clone();
	}catch (CloneNotSupportedException e) {
    e.printStackTrace();
	}
	return errTabClone;
}

public int getErrCode() {
	return errCode;
}
public void setErrCode(int errCode) {
	this.errCode = errCode;
}
public String getDesc() {
	return desc;
}
public void setDesc(String desc) {
	this.desc = desc;
}
public String getErrExpr() {
	return errExpr;
}
public void setErrExpr(String errExpr) {
	this.errExpr = errExpr;
}

@Override
public String toXML()
{
	// No XML form is produced; callers get null.
	return null;
}
}
