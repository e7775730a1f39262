package com.seltaza.starring.data.assign;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据赋值操作
 *
 */
public class DataAssignImpl implements IDataAssign {

	public DataAssignImpl() {
		super();
	}
	
	
	
	/**
	 * po类选择性赋值
	 * <br>将PO中有值的属性赋给SDO中对应的属性，如果SDO中没有了这个属性则忽略
	 * <br>sdo一定要有元数据
	 * @param Object po po类对象
	 * @param CompSDO sdo SDO类对象
	 */
	@Override
	public void poToSdo(Object po, CompSDO sdo) {
		// Returns without error when either argument is null; the SDO must carry metadata, since
		// its item list drives the copy.
		if(null == po || null == sdo)
		{
			return;
		}
		DataElement elemStruct = sdo.getDataElement();
		ConcurrentHashMap<String,DataElemItem> itemList= elemStruct.getItemList();
		String name = null;
		Object value = null;
        Class objClass = po.getClass();//取得po实现类class 
        FieldSDO fSdo = null;
        // The loop walks the SDO metadata items, not the PO's fields, so every item name must be a
        // field declared in the PO's own class, read through its public getter. Otherwise
        // getProperty throws BaseException with "po中无属性".
        for (String key : itemList.keySet()) {
 	       name = key;
 	       value = getProperty(po,objClass,name);//得到属性值
 	       // A null getter result leaves the SDO's existing field for that item unchanged.
 	       if (null != value)
 	       {
 	    	   fSdo = new FieldSDO(itemList.get(key));
 	    	   fSdo.set(value);
			   sdo.set(key, fSdo);
 	       }
        }
		return;
	}

	
	
	/**
	 * sdo映射到po
	 * <br>由sdo name往po中set,如果sdo中没有这个属性,忽略
	 * <br>sdo一定要有元数据
	 * @param Object po类元素
	 * @param CompSDO sdo对象
	 */
	@Override
	public void sdoToPo(Object po, CompSDO sdo) {
		if(null == po || null == sdo)
		{		
			return;
		}
		    DataElement elemStruct = sdo.getDataElement();		
	        Map map = new HashMap();
	        ConcurrentHashMap<String,DataElemItem> itemList= elemStruct.getItemList();
	        String name = null;
	        Object value = null;
	        Class objClass = po.getClass();//取得po实现类class 
	         // Only items whose SDO value is non-null are written, so PO properties for null items
	         // keep their current values.
	         for (String key : itemList.keySet()) {
	        	   name = key;
	    	       value = sdo.getValue(key);
	    	       if (null != value)
	    	       {
	   	              map.put(name, value);
	   	              setProperty(po,objClass,name,value);
	    	       }
	         }
	         return;
	}

	
	/**
	 * map映射到sdo 
	 * <br>由map的key往sdo中set,如果sdo中没有这个属性,忽略
	 * <br>sdo一定要有元数据
	 * @param CompSDO sdo对象
	 * @param Map map对象
	 */
	@Override
	public void mapToSdo(CompSDO sdo, Map map) {
		 // A null or empty map returns before any write, so the SDO keeps all its existing fields.
		 if (null == map || map.size() == 0 || null == sdo)
		 {
			 return;
		 }
		 DataElement elemStruct = sdo.getDataElement();
		 ConcurrentHashMap<String,DataElemItem> itemList= elemStruct.getItemList();

		 String name = null;
		 Object value = null;
		 FieldSDO fSdo = null;
		 DataElemItem item = null;
		 for (String key : itemList.keySet()) {
   	       name = key;
	       value = map.get(name);
	       item = itemList.get(key);
	       // Every metadata item gets a fresh FieldSDO. Items absent from the map therefore
	       // replace any earlier value in the SDO with an unset field.
	       fSdo = new FieldSDO(item);
		   if(null != value)
		   {
				fSdo.set(value);
		   }
		   sdo.set(key, fSdo);
		 }
		 return;
	}

	
	/**
	 * sdo没有赋好值的属性也得在map中
	 * <br>sdo一定要有元数据
	 * @param CompSDO sdo对象
	 * @return Map 返回map对象
	 */
	@Override
	public Map sdoToMap(CompSDO sdo) {
		 Map map = new HashMap();
		 if (null == sdo)
		 {
			 return map;
		 }
		 DataElement elemStruct = sdo.getDataElement();
		 ConcurrentHashMap<String,DataElemItem> itemList= elemStruct.getItemList();
		 String name = null;
		Object value = null;
		for (String key : itemList.keySet()) {
  	       name = key;
	       value = sdo.getSdoValue(key);
	       // Items whose value is null are left out of the returned map.
	       if(null != value)
	       {
	    	   map.put(name, value);
	       }
		}
		return map;
	}

	
	
	/**
	 * map列表映射到SDO数组
	 * <br>sdo的key与map中key不能乱
	 * @param ArrayList list map间对象列表
	 * @param String sdoName sdo定义名称
	 * @return CompSDO[] CompSDO对象数组
	 */
	@Override
	public CompSDO[] listToSdo(ArrayList<Map> list, String sdoName) {
		// The output keeps list order, with one new SDO per map. A null or empty map yields an SDO
		// with no fields assigned.
		CompSDO[] sdoList = new CompSDO[list.size()];
		CompSDO sdo = null;
		int i = 0;
		for (Map map : list)
		{
			sdo = new CompSDO(sdoName);
			mapToSdo(sdo, map);
			sdoList[i++] = sdo;
		}
		
		return sdoList;
	}
	
	
	/**
	 * 赋值属性
	 * @param bean
	 * @param clazz
	 * @param propertyName
	 * @param value
	 * @return
	 * @throws com.seltaza.starring.exception.BaseException
	 */
	private static Object setProperty(Object bean,Class clazz,String propertyName,Object value)throws BaseException{
		   //获取类中相应的对象属性
		   try{
			   // getDeclaredField and getDeclaredMethod see only members declared in the PO's own
			   // class, not inherited ones. The setter's parameter type must equal the field type
			   // exactly, e.g. an int field needs setX(int).
			   Field field = clazz.getDeclaredField(propertyName);
			   //设置可访问
			   field.setAccessible( true );
			   //获取对象属性名称
			   String name = getSetterName(field.getName());
			   //得到set方法
			   Method method = clazz.getDeclaredMethod(name,new Class[]{field.getType()});
			   //以对象为参数执行这个方法,方法是set方法传递的是值
			   Object object = method.invoke(bean, new Object[]{value});
			   
			   //返回set方法的返回值
			   return object;
		   }catch( SecurityException e ) {
		    	// Every reflective failure is rethrown as BaseException with code 10000.
		    	throw new BaseException("10000",e,new Object[] {""});
		   }catch( NoSuchFieldException e ) {
		    	throw new BaseException("10000",e,new Object[] {""});
		   }catch( NoSuchMethodException e ) {
		    	throw new BaseException("10000",e,new Object[] {""});
		   }catch( IllegalArgumentException e ) { 
		    	throw new BaseException("10000",e,new Object[] {""});
		   }catch( IllegalAccessException e ) {
		    	throw new BaseException("10000",e,new Object[] {""});
		   }catch( InvocationTargetException e ) {
		    	throw new BaseException("10000",e,new Object[] {""});
		    }
	}

	private static Object getProperty(Object bean,Class clazz,String propertyName)throws BaseException 
	{
		//获取类中相应的对象属性
		try{
			// As in setProperty, getDeclaredField sees the fields declared in the PO's own class,
			// private ones included; the getter below is public.
			Field field = clazz.getDeclaredField(propertyName);
			//设置可访问
			field.setAccessible( true ); 
			//获取对象属性名称
			String name = new String();
			
			// Only primitive boolean uses the "is" prefix: a boolean field "active" is read
			// through isActive(), a Boolean field through getActive().
			if(field.getType().equals(Boolean.TYPE))
			{	
				//获取属性的是否get方法
				name = getIsterName(propertyName);
			}else
			{
				//获取属性的get方法
			 name = getGetterName(propertyName);
			}
			//得到get方法
			Method method = clazz.getMethod(name);
			//以对象为参数执行这个方法,方法是get方法无参
			Object object = method.invoke(bean);
			//返回属性值
			return object;
		 }catch( SecurityException e ) {
			 throw new BaseException("10000",e,new Object[] {""});
		}catch( NoSuchMethodException e ) {
			 throw new BaseException("10000",e,new Object[] {""});
		}catch( IllegalArgumentException e ) { 
			 throw new BaseException("10000",e,new Object[] {""});
		}catch( IllegalAccessException e ) {
			 throw new BaseException("10000",e,new Object[] {""});
		 }catch( InvocationTargetException e ) {
			 throw new BaseException("10000",e,new Object[] {""});
		 }catch (NoSuchFieldException e) {
			 throw new BaseException("10000",e,new Object[] {"po中无属性"});
		 }
		
	}
	
	/**
	 * 生成set方法
	 * @param propertyName
	 * @return
	 */
	private static String getSetterName(String propertyName){
		   // "name" becomes "setName"; an empty name throws StringIndexOutOfBoundsException from
		   // substring.
		   String method = "set"+propertyName.substring(0, 1).
		     toUpperCase()+propertyName.substring(1);
		   return method;
	}

	/**
	 * 生成get方法
	 * @param propertyName
	 * @return
	 */
	private static String getGetterName(String propertyName){
		   String method = "get"+propertyName.substring(0, 1).
		     toUpperCase()+propertyName.substring(1);
		   return method;
	}
	
	/**
	 * 生成is方法
	 * @param propertyName
	 * @return
	 */
	private static String getIsterName(String propertyName){
		   String method = "is"+propertyName.substring(0, 1).
		     toUpperCase()+propertyName.substring(1);
		   return method;
	}
	
	
}
