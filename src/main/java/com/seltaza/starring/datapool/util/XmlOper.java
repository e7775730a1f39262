/*
 * Converts between XML text and dom4j Documents. stringToDocument parses with external general
 * entities, external parameter entities and external DTD loading turned off. It logs any failure
 * and returns null. doc2String pretty-prints in a given encoding and wraps any failure in
 * BaseException.
 */
package com.seltaza.starring.datapool.util;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlOper {
	public static Document stringToDocument(String s) {
		Document doc = null;
		try {
			//禁止加载外部实体
			SAXReader reader = new SAXReader();
			// Features are set before read; if setting one throws, the catch below runs and doc
			// stays null.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = reader.read(new StringReader(s));
		} catch (Exception ex) {
			// Parse and setup errors go to the exception log only, so callers must check for a
			// null Document.
			ex.printStackTrace(BaseLog.getExpOut());
		}
		return doc;
	}

	public static String doc2String(Document document ,String encoding){  
        String s = "";  
        try   
        {  
            //使用输出流来进行转化  
            ByteArrayOutputStream xmlByte= new ByteArrayOutputStream();    
            //使用指定编码  
            OutputFormat format = new OutputFormat("  ", true, encoding);    
            XMLWriter xmlWriter = new XMLWriter(xmlByte, format);    
            xmlWriter.write(document);    
              
            //将输出流转化为字符串    
            s = xmlByte.toString(encoding);    
            return s;  
        } catch (Exception ex)   
        {  
            // Any failure, including an unsupported encoding name, surfaces as a BaseException
            // instead of returning "".
            throw new BaseException(ex);  
        }  
    }
	
	public static void main(String[] args) {
		

	}

	
}
