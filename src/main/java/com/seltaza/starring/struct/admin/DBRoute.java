/*
 * Holds one database route: its name, description, domain, a service expression, a route
 * expression and an ordered list of DBEntrance objects. print writes its own fields and then calls
 * print on each entrance in list order. objectClone returns a copy whose entrance list is a new
 * list of cloned entrances, so adding, removing or editing entrances on the copy leaves the
 * original intact.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * xml: DBRouteSet->ServicePacket->Name、Desc、SvcExpr、RouteExpr
 * 			DBRouteSet->ServicePacket->Entrance
 */
public class DBRoute implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String desc;
	private String dbDomain;
	private String svcExpr;
	private String routeExpr;
	/**
	 * Starts as an empty list, so print and objectClone can loop over it for a route with no
	 * entrances.
	 */
	private ArrayList<DBEntrance> entranceTab = new ArrayList<>();
	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getSvcExpr() {
		return svcExpr;
	}
	public void setSvcExpr(String svcExpr) {
		this.svcExpr = svcExpr;
	}
	public String getRouteExpr() {
		return routeExpr;
	}
	public void setRouteExpr(String routeExpr) {
		this.routeExpr = routeExpr;
	}
	public ArrayList<DBEntrance> getEntranceTab() {
		return entranceTab;
	}
	public void setEntranceTab(ArrayList<DBEntrance> entranceTab) {
		this.entranceTab = entranceTab;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void print() {
		System.out.println("----DBRoute:" + getName() + "----");
		System.out.println("Name:" + this.name);
		System.out.println("Desc:" + this.desc);
		System.out.println("DBDomain:" + this.dbDomain);
		System.out.println("svcExpr:" + this.svcExpr);
		System.out.println("routeExpr:" + this.routeExpr);
		System.out.println("entranceTab:");
		
		for (DBEntrance dbE : entranceTab) {
			dbE.print();
		}
	}
	@Override
	public Object objectClone() {
		DBRoute object = null;
		try {
			// super.clone() alone would leave both objects sharing one list, so the loop below
			// builds a separate list holding a clone of each entrance in the same order.
			object = (DBRoute) super.clone();
			ArrayList<DBEntrance> eTab = new ArrayList<>();
			for (DBEntrance e : entranceTab) {
				eTab.add((DBEntrance) e.objectClone());
			}
			object.setEntranceTab(eTab);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return object;
	}
	public String getDbDomain() {
		return dbDomain;
	}
	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}
	@Override
	public String toXML() {
		return null;
	}
}
