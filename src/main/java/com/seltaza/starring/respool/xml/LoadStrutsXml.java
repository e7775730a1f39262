/*
 * Builds a table of action definitions, keyed by action name, from two struts-style XML resources
 * and copies it into the action map held by PoolManager. loadAllXMLs empties a static staging map,
 * then runs init once per resource. init parses the resource into the inherited doc, loadData adds
 * its actions to the staging map, and xmlDataToActionHashMap replaces the pool map's contents with
 * the whole staging map. The staging map is not cleared between the two files, so the pool ends
 * with both files' actions, and a name found in both keeps the later file's entry.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.struct.admin.Action;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class LoadStrutsXml extends LoadFileXML implements Serializable ,LoadXMLInterface {  
	
	private static final long serialVersionUID = 1L;
	private static LoadStrutsXml loadStrutsXml = null;
	/**
	 * Refers to the pool's own map once loadAllXMLs has run; xmlDataToActionHashMap clears and
	 * refills that map in place.
	 */
	private ConcurrentHashMap<String,Action> actionHashMap ;
	
	public static LoadStrutsXml getInstance() {
		if(loadStrutsXml == null)
			loadStrutsXml =  new LoadStrutsXml();
		return loadStrutsXml;
	}
	
	private LoadStrutsXml() {
		
	}
	
	/**
	 * Static staging map shared by every load; only loadAllXMLs clears it, so successive init
	 * calls add to it.
	 */
	private static ConcurrentHashMap<String,Action> actionListMap = null;
    
    public void loadData() {
    	if(actionListMap == null)
    		actionListMap = new ConcurrentHashMap<String,Action>();
    	Element  list = doc.getRootElement();
    	Iterator<?> packageIter =  list.elementIterator("package");
    	int i = 0 ;
    	while(packageIter.hasNext()) {
    		Element onePackage =  (Element)packageIter.next();
    		Iterator<?> actionIter = onePackage.elementIterator("action");
    		String type = null;
    		int j = 0 ;
    		while(actionIter.hasNext()) {
    			Element oneAction = (Element)actionIter.next();
    			Iterator<?> resultInter = oneAction.elementIterator("result");
    			// Only the first result element of an action supplies the type.
    			Element oneResult = (Element)resultInter.next();
    			type = this.getAttributeValue(oneResult, "type");
    			String name = this.getAttributeValue(oneAction, "name");
    			// 跳过通配符和带点的action名
    			if(!name.contains("*") && !name.contains(".")) {
    				Action action = new Action();
    				String classs = this.getAttributeValue(oneAction, "class");
    				String method = this.getAttributeValue(oneAction, "method");
    				// An empty method attribute falls back to execute, so an action declared
    				// without a method runs execute.
    				if(method.equals(""))
    					method = "execute";
    				action.setClasss(classs);
    				action.setMethod(method);
    				action.setType(type);
    				// A repeated action name overwrites the earlier entry without error.
    				actionListMap.put(name, action);
    			}
    			j = j+1;
    		}
    		i = i+1;
    	}
    }
    
	public void loadAllXMLs() {
		if(actionListMap != null)
			actionListMap.clear();
		LoadStrutsXml loadStrutsXml = LoadStrutsXml.getInstance();
		loadStrutsXml.actionHashMap = PoolManager.getInstance().getActionHashMap();
		loadStrutsXml.pathfile = "/struts-cmd.xml";
		loadStrutsXml.init(pathfile);
		
		loadStrutsXml.pathfile = "/struts-status.xml";
		loadStrutsXml.init(pathfile);
    }
	
	public void init(String pathfile ) {
		try(InputStream is = this.getClass().getResourceAsStream(pathfile)){	
			SAXReader reader =new SAXReader();
			// Stops the parser from loading the external DTD named in the document.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc=reader.read(is);
			this.xmlEncoding=doc.getXMLEncoding();
		}catch(Exception e){
			// Any read or parse failure is rethrown as BaseException 13318, with the resource path
			// as its argument.
			throw new  BaseException("13318",e,new Object[]{pathfile});
		}
			
		//装载数据到对象结构
		this.loadData();
		//装载对象结构到资源池
		this.xmlDataToActionHashMap();
    }
	public void xmlDataToActionHashMap() throws BaseException  {
		// When nothing was staged, the pool map keeps its old contents instead of being emptied.
		if(actionListMap.size() > 0) {
			actionHashMap.clear();
			actionHashMap.putAll(actionListMap);
		}
		
	}

	/**
	 * The LoadXMLInterface lifecycle methods are empty here; loading runs through loadAllXMLs and
	 * init(String).
	 */
	@Override
	public void IsStratResPool() throws BaseException {
		
	}

	@Override
	public void init() throws BaseException {
		
	}

	@Override
	public void LoadDataToResPool() throws BaseException {
		
	}

	@Override
	public void RefDataToResPool() throws BaseException {
		
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		
	}

}
