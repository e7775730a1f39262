/*
 * Reads Form elements from an XML document into Form objects keyed by FormName, each with a list
 * of FormItem entries built from its ItemTab, and merges them into the shared ResPool. init loads
 * the file at getPathfile into doc before loadData walks it. A repeated FormName, or a repeated
 * ElemName inside one ItemTab, throws an unchecked BaseException with code 13323 and stops the
 * load. Each of the three ResPool methods copies the local map into resPool's form map.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.form.Form;
import com.seltaza.starring.struct.form.FormItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class FormXML extends LoadFileXML implements LoadXMLInterface, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Filled by loadData, keyed by FormName; a Form is only added once all its items have been
     * read.
     */
    private ConcurrentHashMap<String, Form> formHashMap = new ConcurrentHashMap<String, Form>();

    /**
     * Sets none of the superclass fields; init reads pathfile through getPathfile, so it has to be
     * set before init runs.
     */
    public FormXML() {

    }

    public FormXML(String pathFile, String subAppNameNew, ResPool resPool) {
        super.pathfile = pathFile;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
    }


    public FormXML(String pathFile, String subAppNameNew, ResPool resPool,
                   String sourceFile) {
        super.pathfile = pathFile;
        super.subAppName = subAppNameNew;
        super.resPool = resPool;
        super.sourceFile = sourceFile;
    }

    @Override
    public void loadData() {
        Element list = doc.getRootElement();
        Form form = null;
        List<FormItem> formItemList = null;
        Iterator<?> iter = list.elementIterator("Form");
        while (iter.hasNext()) {
            // A fresh list per Form keeps one form's items out of the next form.
            formItemList = new ArrayList<FormItem>();
            formItemList.clear();
            form = new Form();
            form.setSourceFile(sourceFile);
            Element node = (Element) iter.next();
            String formName = getAttributeValue(node, "FormName");
            String formDesc = getAttributeValue(node, "FormDesc");
            // Checked before any item is read, so a duplicate FormName fails even when its ItemTab
            // is valid.
            if (formHashMap.containsKey(formName)) {
                throw new BaseException(
                        "13323",
                        new Object[] {pathfile, node.getName(),"FormName", formName});
            }
            Element itemTab = getSubNodeElement(node, "ItemTab");
            Iterator<?> itemIter = itemTab.elementIterator("Item");
            // Tracks ElemName values within this Form's ItemTab only; it is recreated for each
            // Form, so two different forms may reuse the same ElemName.
            List<String> item_elemNameList = new ArrayList<String>();
            while (itemIter.hasNext()){
                Element item  = (Element) itemIter.next();
                String item_elemName = getAttributeValue(item, "ElemName");

                // Both branches add a name that is not yet present, so the effect is a plain
                // contains check. Example: items A, B, A make the third item throw, and this Form
                // is never put into formHashMap.
                if (item_elemNameList.size() > 0) {
                    if (item_elemNameList.contains(item_elemName)) {
                        throw new BaseException(
                                "13323",
                                new Object[] {pathfile, itemTab.getName(),
                                        item.getName(),
                                        "ElemName"});
                    } else{
                        item_elemNameList.add(item_elemName);
                    }
                }else {
                    item_elemNameList.add(item_elemName);
                }

                FormItem formItem =getFormItem(item);
                formItem.setElemName(item_elemName);
                formItemList.add(formItem);
            }
            form.setFormName(formName);
            form.setFormDesc(formDesc);
            form.setItemList(formItemList);
            // Reached only after every item has passed the ElemName check; the Form is stored
            // under its FormName.
            formHashMap.put(formName, form);
        }
    }

    private FormItem getFormItem(Element item){
        return new FormItem();

    }

    @Override
    public void IsStratResPool() throws BaseException {

    }

    @Override
    public void init() throws BaseException {
        LoadXmlFile(getPathfile());
        loadData();
    }

    @Override
    public void LoadDataToResPool() throws BaseException  {
        // An empty map skips the merge; otherwise putAll replaces any resPool form with the same
        // name, so the last merge wins.
        if (formHashMap.size() > 0) {
            resPool.getFormHashMap().putAll(formHashMap);
        }
    }

    @Override
    public void RefDataToResPool() throws BaseException {
        if (formHashMap.size() > 0) {
            // Same merge as LoadDataToResPool.
            resPool.getFormHashMap().putAll(formHashMap);
        }
    }

    @Override
    public void bakDataToResPool() throws BaseException {
        if (formHashMap.size() > 0) {
            // Same merge as LoadDataToResPool; all three ResPool entry points behave identically
            // here.
            resPool.getFormHashMap().putAll(formHashMap);
        }
    }

}
