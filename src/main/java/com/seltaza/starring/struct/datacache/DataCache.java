/*
 * Holds one data cache definition: names, table and element names, data source alias, SQL name,
 * key items, an init expression and an update Task. Its fields are filled through setters and then
 * read back, copied with objectClone, or turned by toXML into a pretty-printed DataCacheTab
 * document. toXML writes the update task as nested TimeTab, Time and TrrigerTab elements and uses
 * getTaskCyc to turn the cycle code into a word. getKeyItemMapkey joins the key item names into
 * one pipe-separated string. objectClone gives the copy its own key item list and the result of
 * the task's own objectClone.
 */
package com.seltaza.starring.struct.datacache;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.task.Task;
import com.seltaza.starring.struct.task.TaskDay;
import com.seltaza.starring.struct.task.Time;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 数据缓存表
 */
public class DataCache implements Serializable, Cloneable, IResData {
    private static final long serialVersionUID = -5688674108519862039L;
    private String name = null;
    private String desc = null;
    private String tableName = null;
    private String elemName = null;
    private String dsAlias = null;
    private String sqlName = null;
    private List<KeyItem> keyItemTab = null;
    private Task updateTask = null;
    private String initExpr = null;
    /**
     * These are the strings toXML writes for every boolean task flag, so a serial task gets
     * Serial="Yes".
     */
    public static final String YES = "Yes";
    public static final String NO = "No";



    private String sourceFile ;//文件目录
    
    
    public String getInitExpr() {
        return initExpr;
    }

    public void setInitExpr(String initExpr) {
        this.initExpr = initExpr;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getElemName() {
        return elemName;
    }

    public void setElemName(String elemName) {
        this.elemName = elemName;
    }

    public String getDsAlias() {
        return dsAlias;
    }

    public void setDsAlias(String dsAlias) {
        this.dsAlias = dsAlias;
    }

    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(String sqlName) {
        this.sqlName = sqlName;
    }

    public List<KeyItem> getKeyItemTab() {
        return keyItemTab;
    }

    public void setKeyItemTab(List<KeyItem> keyItemTab) {
        this.keyItemTab = keyItemTab;
    }

    /**
     * Joins the keyItemTab item names in list order with "|" between them. With names A, B and C
     * the loop builds "A", then "A|", "A|B", "A|B|" and finally "A|B|C". An empty list leaves the
     * result null.
     */
    public String getKeyItemMapkey(){
        String keyItemMapKey = null;
        for(int i = 0; i < keyItemTab.size(); i++){
            String itemName = keyItemTab.get(i).getItemName();
            // The null test holds only on the first pass, so the first name starts the key instead
            // of being appended to the text "null".
            keyItemMapKey = keyItemMapKey == null ? itemName : keyItemMapKey + itemName;
            // The separator is added only when another item follows, so the key never ends with
            // "|".
            if(i + 1 < keyItemTab.size()){
                keyItemMapKey += "|";
            }
        }
        return keyItemMapKey;
    }

    public Task getUpdateTask() {
        return updateTask;
    }

    public void setUpdateTask(Task updateTask) {
        this.updateTask = updateTask;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void print() {
        System.out.println("----DataCache:" + getName() + "----");
        System.out.println("name:" + name);
        System.out.println("Desc:" + desc);
        System.out.println("TableName:" + tableName);
        System.out.println("ElemName:" + elemName);
        System.out.println("DsAlias:" + dsAlias);
        System.out.println("initExpr:" + initExpr);
        for (KeyItem keyItem : keyItemTab) {
            keyItem.print();
        }
        updateTask.print();
    }

    @Override
    public Object objectClone() {
        Object cloned = null;
        try {
            // super.clone copies every field by reference, so the steps below replace the list and
            // the task that would otherwise be shared with the original.
            cloned = super.clone();
            if (keyItemTab != null) {
                // A fresh ArrayList filled with each item's own objectClone lets the clone's key
                // list be edited or reordered without changing the original's list.
                List<KeyItem> clonedKeyItemTab = new ArrayList<>();
                for (int i = 0; i < keyItemTab.size(); i++) {
                    clonedKeyItemTab.add((KeyItem) keyItemTab.get(i).objectClone());
                }
                ((DataCache) cloned).setKeyItemTab(clonedKeyItemTab);
            }
            ((DataCache) cloned).updateTask = (Task) updateTask.objectClone();
        } catch (Exception e) {
            // If any step throws, including on a null updateTask, the error is only
            // printed and the clone is returned as far as it got. If super.clone itself throws,
            // null is returned.
            e.printStackTrace();
        }
        return cloned;
    }

    @Override
    public String toXML() {
        // The DataCacheTab root holds a single DataCache element, so each cache is written as its
        // own complete document.
        Document document = DocumentHelper.createDocument();//建立document对象
        Element dom = document.addElement("DataCacheTab");//根节点
        Element root = dom.addElement("DataCache");
        root.addAttribute("Name", this.name);
        root.addAttribute("Desc", this.desc);
        root.addAttribute("ElemName", this.elemName);
        root.addAttribute("TableName", this.tableName);
        root.addAttribute("DsAlias", this.dsAlias);
        root.addAttribute("SqlName", this.sqlName);



        //UpdateTask
        Element UpdateTask = root.addElement("UpdateTask");
        // The UpdateTask element has already been added above, so it appears even when no task is
        // set, just with no attributes or children.
        if (this.updateTask != null) {
            // The cycle code is read once here and used twice: for the TaskCyc attribute and,
            // further down, to decide whether a TaskDay element is written.
            int TaskCyc = this.updateTask.getTaskCyc();
            TaskDay taskDay = this.updateTask.getTaskDay();

            UpdateTask.addAttribute("TaskCol", this.updateTask.getTaskCol());
            UpdateTask.addAttribute("TaskBeginDate", this.updateTask.getTaskBeginDate());
            // getTaskCyc turns the cycle code into a word such as "day"; a code it does not know
            // is written as an empty attribute value.
            UpdateTask.addAttribute("TaskCyc", getTaskCyc(TaskCyc));
            UpdateTask.addAttribute("TaskInterval", this.updateTask.getTaskInterval());
            UpdateTask.addAttribute("MastMachine", this.updateTask.isMastMachine() ? YES : NO);
            UpdateTask.addAttribute("Serial", this.updateTask.isSerial() ? YES : NO);
            UpdateTask.addAttribute("IsQueue", this.updateTask.getIsQueue()? YES : NO);
            UpdateTask.addAttribute("ClusterQueue", this.updateTask.isClusterQueue()? YES : NO);
            UpdateTask.addAttribute("Cancel", this.updateTask.isCancel()? YES : NO);
            UpdateTask.addAttribute("TaskChkRet", this.updateTask.isTaskChkRet()? YES : NO);
            // Appending "" turns the numeric retry settings into attribute text.
            UpdateTask.addAttribute("RetryInterval", this.updateTask.getRetryInterval() + "");
            UpdateTask.addAttribute("RetryTimes", this.updateTask.getRetryTimes() + "");
            UpdateTask.addAttribute("NodeClassName", this.updateTask.getNodeClassName());
            UpdateTask.addAttribute("NodeClassDesc", this.updateTask.getNodeClassDesc());
            //TimeTab
            Element TimeTab = UpdateTask.addElement("TimeTab");
            List<Time> timeTab = this.updateTask.getTimeTab();
            // RecNum stores the child count up front, here the number of Time entries; the same
            // pattern is used for triggers and key items below.
            TimeTab.addAttribute("RecNum", timeTab.size() + "");

            Iterator<Time> it_time = timeTab.iterator();
            while (it_time.hasNext()) {
                Time time = it_time.next();

                Element Time = TimeTab.addElement("Time");
                Time.addAttribute("TaskBeginTime", time.getTaskBeginTime());
                Time.addAttribute("TaskEndTime", time.getTaskEndTime());

                //TrrigerTab
                Element TrrigerTab = Time.addElement("TrrigerTab");
                TrrigerTab.addAttribute("RecNum", time.getTrrigerTab().size() + "");

                Iterator<String> it_trriger = time.getTrrigerTab().iterator();
                while (it_trriger.hasNext()) {
                    String str = it_trriger.next();

                    Element Trriger = TrrigerTab.addElement("Trriger");
                    // Each trigger string is wrapped in CDATA, so its characters reach the output
                    // without being read as markup.
                    Trriger.addCDATA(str);
                }
            }
            // A TaskDay element is written only for repeating cycles: the one-off cycle and the
            // code -1 skip it, and getTaskCyc has no case for -1 either.
            if (TaskCyc != SystemParameter.CYC_ONCE && -1 != TaskCyc) {
                //TaskDay
                Element TaskDay = UpdateTask.addElement("TaskDay");
                // Any day type other than the week constant is labelled "Month", but MonthBitMap
                // below is added only when the type equals the month constant.
                TaskDay.addAttribute("Type", taskDay.getType() == SystemParameter.TASK_DAYTYPE_WEEK ? "Week" : "Month");
                if (taskDay.getType() == SystemParameter.TASK_DAYTYPE_WEEK) {
                    // In the same way, any week type other than the last-week constant is labelled
                    // "Every", but WeekBitMap is written only for the exact every-week constant.
                    TaskDay.addAttribute("WeekType", taskDay.getWeekType() == SystemParameter.TASK_WEEKTYPE_LAST ? "Last" : "Every");

                    if (taskDay.getWeekType() == SystemParameter.TASK_WEEKTYPE_LAST) {
                        TaskDay.addAttribute("LastWeekDay", taskDay.getLastWeekDay());
                    } else if (taskDay.getWeekType() == SystemParameter.TASK_WEEKTYPE_EVERY) {
                        TaskDay.addAttribute("WeekBitMap", taskDay.getWeekBitMap());
                    }

                } else if (taskDay.getType() == SystemParameter.TASK_DAYTYPE_MONTH) {
                    TaskDay.addAttribute("MonthBitMap", taskDay.getMonthBitMap());
                }
            }

            //TaskErrExpr
            Element TaskErrExpr = UpdateTask.addElement("TaskErrExpr");
            TaskErrExpr.addCDATA(this.updateTask.getTaskErrExpr());
        }


        //InitExpr
        Element InitExpr = root.addElement("InitExpr");
        // The InitExpr element is always written, even when no expression has been set.
        InitExpr.addCDATA(this.initExpr);


        //KeyItemTab
        Element KeyItemTab = root.addElement("KeyItemTab");
        // With no key item list, the KeyItemTab element is still written but has no RecNum and no
        // children.
        if(this.keyItemTab != null){
            KeyItemTab.addAttribute("RecNum", this.keyItemTab.size()+"");

            Iterator<KeyItem> it_item = this.keyItemTab.iterator();
            while(it_item.hasNext()){
                KeyItem keyItem = it_item.next();

                Element ItemName = KeyItemTab.addElement("ItemName");
                // Each key item is written only by its name, as element text.
                ItemName.addText(keyItem.getItemName());
            }
        }

        /* 格式化输出*/
        OutputFormat format = OutputFormat.createPrettyPrint();
        StringWriter writer = new StringWriter();
        XMLWriter xmlwriter = new XMLWriter(writer, format);
        try {
            xmlwriter.write(document);
            // The string is taken before the finally block closes the writers, so closing cannot
            // change what is returned.
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (writer!=null){
                    writer.close();
                }
                if (xmlwriter!=null){
                    xmlwriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException while writing, so callers get an empty string instead
        // of partial XML.
        return "";
    }

    /**
     * Maps the SystemParameter cycle codes to the lowercase words used in the XML, so CYC_HOURS
     * gives "hours". Any other value matches no case and returns "". Because switch cases need
     * constants, the CYC_ values must be compile-time int constants.
     */
    public String getTaskCyc(int paramType){
        String typeXml = "";
        switch (paramType){
            case SystemParameter.CYC_DAY:
                typeXml="day";
                break;
            case SystemParameter.CYC_HOURS:
                typeXml="hours";
                break;
            case SystemParameter.CYC_MINUTE:
                typeXml="minute";
                break;
            case SystemParameter.CYC_SECOND:
                typeXml="second";
                break;
            case SystemParameter.CYC_ONCE:
                typeXml="once";
                break;
        }
        return typeXml;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }
}
