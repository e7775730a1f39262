/*
 * Runs SQL for the current thread through one DBExecuter per thread. getInstance hands out that
 * executor from a ThreadLocal. execute(sql, value) binds the statement through a JDK proxy, so
 * each PreparedStatement call passes through invoke, which records the bound parameters and writes
 * a DBLog entry when an execute method returns or throws. getConn opens the connection lazily,
 * once per executor, choosing the data source through the route bean and the thread's DtaInfo.
 * Statements prepared by bind and result sets returned through the proxy are tracked until close
 * releases them, and endHandle commits or rolls back depending on the recorded error state before
 * closing. The batch methods build INSERT, UPDATE or DELETE text from data object fields, and
 * batch runs that text on a separate non-auto-commit connection, committing in chunks.
 */
package com.seltaza.starring.jdbc;

import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.DBLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Acts as the InvocationHandler for the proxy returned by bind. The proxy forwards each call to
 * the preparedStatement field, so the handler state below always belongs to the most recently
 * bound statement.
 */
public class DBExecuter implements InvocationHandler {

    /**
     * Holds the executor for each thread. getInstance fills it, close sets it to null and
     * endHandle removes the entry.
     */
    public static ThreadLocal<DBExecuter> threadLocal = new ThreadLocal<DBExecuter>();

    /**
     * Opened lazily by getConn and reused for every statement of this executor until close
     * releases it through DataSourceUtils.
     */
    private Connection conn;

    /**
     * DataSource the connection came from; close needs both ds and conn to release the connection.
     */
    private DataSource ds;

    /**
     * Text of the last bound statement, written into each DBLog entry.
     */
    private String sql;

    /**
     * Bean name chosen by the route in getConn; it is passed to the DBLog created in execute.
     */
    private String dataSourceName;

    /**
     * Real statement that invoke calls on the proxy's behalf; each bind replaces it.
     */
    private PreparedStatement preparedStatement;

    /**
     * Parameters captured by log from two-argument set calls, keyed by their 1-based index, and
     * cleared after each logged execution or failure.
     */
    private Map<Integer, Object> propertyValue = new HashMap<Integer, Object>();

    /**
     * Collects the parameter text built by getTypeValue for the next log entry.
     */
    private StringBuffer sb = new StringBuffer();

    /**
     * Statements and result sets that close will close.
     */
    private List<Object> list = new ArrayList<Object>();

    /**
     * Set at the start of execute(sql, value); logged elapsed times are measured from it.
     */
    private long startTime;

    /**
     * Proxy returned by bind for the current execute call; close closes it separately through
     * invoke.
     */
    private PreparedStatement pstmt;
    
    /**
     * Created in execute for each call and set to null once its entry is written, so each call
     * produces one record.
     */
    private DBLog log;

    /**
     * When true, execute commits right after each statement if the connection is not in
     * auto-commit mode.
     */
    private boolean singleCommit;
    
    /**
     * Read only when getConn opens the connection, so changing it after the first statement does
     * not affect the open connection.
     */
    private int autoCommit; // 0-未设置,1-自动提交,2-非自动提交
    
    /**
     * Trace log file name built from the class name, used by execute(element, ...) and batch.
     */
    private static String trcLogName = DBExecuter.class.getSimpleName()+".log";

    /**
     * 无参构造函数
     */
    private DBExecuter() {
    }

    /**
     * 获取当前线程的执行器
     */
    public static DBExecuter getInstance() {
        DBExecuter db = null;
        // First call on a thread creates and stores an executor; later calls return the stored one
        // until close or endHandle clears it.
        if (threadLocal.get() == null) {
            db = new DBExecuter();
            threadLocal.set(db);
        } else {
            db = threadLocal.get();
        }
        // Registers the executor on the thread's DtaInfo on every call, so that object points at
        // the executor now in use.
        DtaInfo.getInstance().setDbexecuter(db);
        return db;
    }
    
    /**
     * 动态绑定sql
     * @param sql 绑定的SQL语句
     * @throws SQLException
     */
    private Object bind(String sql) throws SQLException {
        // Opens the connection first if this executor does not have one yet.
        getConn();
        this.sql = sql;
        // Chooses the statement type from the first non-blank character. A leading S or s, as in
        // SELECT, gets a scroll-insensitive read-only statement because log later calls last and
        // beforeFirst on its result set. A blank sql string throws here from charAt.
        char c = sql.trim().charAt(0);
        try {
            if (c == 'S' || c == 's') {
                preparedStatement = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } else {
                preparedStatement = conn.prepareStatement(sql);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        // Tracks the real statement so that close can close it later.
        list.add(preparedStatement);
        // The proxy implements only PreparedStatement and uses this executor as its handler, so
        // every call made on it goes through invoke.
        return Proxy.newProxyInstance(preparedStatement.getClass().getClassLoader(), new Class[]{PreparedStatement.class}, this);
    }

    /**
     * Calls log before and after the real call. The first pass has a null result and only captures
     * setter arguments. The method then runs on preparedStatement, and the second pass, with the
     * result, writes the entry for execute calls. For set calls both passes store the same index
     * and value pair.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object o = null;
        log(method, o, args);
        try {
            o = method.invoke(preparedStatement, args);
            log(method, o, args);
        } catch (Exception e) {
            // On failure, writes a failed entry with the parameters gathered so far and zero rows,
            // then resets the parameter text, the map and the log.
            getTypeValue();
           log.writeDBLog(sql, sb.toString().trim(), "", false, 0, System.currentTimeMillis() - startTime);
            sb.delete(0, sb.length());
            propertyValue.clear();
            log=null;
            // Method.invoke wraps the statement's own exception, so the cause is rethrown to give
            // callers the original SQLException.
            if (e instanceof InvocationTargetException) {
                throw e.getCause();
            }
            throw e;
        }
        return o;
    }

    private void log(Method method, Object o, Object[] args) {
        // Setters by column position take the int index first, which arrives here boxed as an
        // Integer.
        if (method.getName().startsWith("set") && args.length == 2) {
            propertyValue.put((Integer) args[0], args[1]);
        } else if (method.getName().startsWith("add")) {
            getTypeValue();
        } else if (method.getName().startsWith("execute")) {
            try {
                String output = "";
                if (o != null) {
                    StringBuffer stringBuffer = new StringBuffer();
                    int rec = 0;
                    // Query results are tracked for close, and the parameter text is built before
                    // the rows are read.
                    if (o instanceof ResultSet) {
                        list.add(o);
                        getTypeValue();
                        ResultSet rs = (ResultSet) o;
                        // Counts rows by jumping to the last row, which needs the scrollable
                        // statement made in bind, then rewinds to dump every row as
                        // comma-separated values, one line per row.
                        rs.last();
                        rec = rs.getRow();
                        rs.beforeFirst();
                        while (rs.next()) {
                            ResultSetMetaData rsmd = rs.getMetaData();
                            int count = rsmd.getColumnCount();
                            for (int i = 1; i <= count; i++) {
                                if (i != count) {
                                    stringBuffer.append(String.valueOf(rs.getObject(i)) + ",");
                                } else {
                                    stringBuffer.append(String.valueOf(rs.getObject(i)) + "\r\n");
                                }
                            }
                        }
                        stringBuffer.append("\r\n");                        
                        // Rewinds again so the caller reads the result set from its first row.
                        rs.beforeFirst();
                        output = stringBuffer.toString().trim();
                    } else if (o instanceof Integer) {
                        getTypeValue();
                        rec = (Integer) o;
                        output = String.valueOf(o) + "\r\n";
                    } else if (o.getClass().isArray()) {
                        rec = Array.getLength(o);
                    }
                    // Success entry. For a query returning 3 rows of 2 columns, rec is 3 and
                    // output holds 3 comma-separated lines.
                    log.writeDBLog(sql, sb.toString().trim(), output.trim(), true, rec, System.currentTimeMillis() - startTime);
                    log = null;
                    sb.delete(0, sb.length());
                    propertyValue.clear();
                }
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                sb.delete(0, sb.length());
                propertyValue.clear();
            }
        }
    }

    /**
     * 拼接已设置的参数值用于日志
     */
    private void getTypeValue() {
        // Walks indices 1 up to the number of recorded parameters, appending each as value(Type),
        // comma separated, and ends with a line break. For {1=5, 2="a"} it appends
        // 5(Integer),a(String). Nulls and types not listed here add only the separator.
        int count = propertyValue.keySet().size();
        for (int i = 1; i <= count; i++) {
            Object object = propertyValue.get(i);
            if (Integer.class.isInstance(object)) {
                sb.append(object + "(Integer)");
            } else if (String.class.isInstance(object)) {
                sb.append(object + "(String)");
            } else if (Double.class.isInstance(object)) {
                sb.append(object + "(Double)");
            } else if (Float.class.isInstance(object)) {
                sb.append(object + "(Float)");
            } else if (Long.class.isInstance(object)) {
                sb.append(object + "(Long)");
            } else if (Byte.class.isInstance(object)) {
                sb.append(object + "(Byte)");
            } else if (Character.class.isInstance(object)) {
                sb.append(object + "(Character)");
            }
            if (i != count) {
                sb.append(",");
            }
        }
        sb.append("\r\n");
    }

    /**
     * 提交事务
     */
    public void commit() throws SQLException {
        // Commits only an open, non-auto-commit connection; before any statement has run it does
        // nothing.
        if (conn != null && !conn.getAutoCommit() && !conn.isClosed()) {
            conn.commit();
        }
    }

    /**
     * 事务回滚
     */
    public void rollback() throws SQLException {
        // Uses the same guard as commit, so a missing, closed or auto-commit connection is left
        // alone.
        if (conn != null && !conn.getAutoCommit() && !conn.isClosed()) {
            conn.rollback();
        }
    }

    /**
     * 释放资源
     */
    public void close() {
        // Closes each tracked result set and statement, printing failures without rethrowing them
        // so the rest still get closed.
        for (Object object : list) {
            if (object != null) {
                try {
                    if (object instanceof ResultSet) {
                        ((ResultSet) object).close();
                    } else if (object instanceof PreparedStatement) {
                        ((PreparedStatement) object).close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
        // pstmt is the proxy, so this close goes through invoke to the latest real statement.
        if (pstmt != null) {
            try {
                pstmt.close();
            } catch (SQLException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
        
        // Returns the connection through Spring's DataSourceUtils, which handles connections bound
        // to a Spring transaction as well as plain ones. It needs both conn and ds from getConn.
        if (null != threadLocal.get() && conn != null && ds != null) {
            try {
                DataSourceUtils.doReleaseConnection(conn, ds);
                conn = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Clears the thread slot, so the next getInstance builds a fresh executor that will open
        // its own connection.
        threadLocal.set(null);
    }

    /**
     * 一个库获取一个连接
     */
    private void getConn() throws SQLException {
        // The routing below runs only while conn is null; later calls reuse the open connection.
        if (conn == null) {
            DtaInfo dtaInfo = DtaInfo.getInstance();
            ESAdmin esAdmin = null;
            // Uses the parameter pool for the request's parameter version when one is given,
            // otherwise the current pool.
            if(dtaInfo.getDrqInfo() != null && !StringTool.isNullOrEmpty(dtaInfo.getDrqInfo().getParVersion())){
                esAdmin = PoolOperate.getParmPoolByVersion(dtaInfo.getDrqInfo().getParVersion()).getEsadmin();
            }else{
                esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
            }
            IDataSourceRoute dsRoute = (IDataSourceRoute) SpringUtil.getBean("dsRoute");
            // When the rev flag is set, routing uses the fixed name AUTOREVS with the dta type
            // forced to 1. The original type is restored in finally even if routing throws.
            if(dtaInfo.isRevFlag()){
                int type = dtaInfo.getDtaType();
                dtaInfo.setDtaType(1);
                try{
                    dataSourceName = dsRoute.getDataSourceName(esAdmin, dtaInfo, "AUTOREVS");
                }finally{
                    dtaInfo.setDtaType(type);
                }
            }else{
                dataSourceName = dsRoute.getDataSourceName(esAdmin, dtaInfo, dtaInfo.getDtaName());
            }
            // The route returns a Spring bean name, which is looked up as the DataSource.
            ds = (DataSource) SpringUtil.getBean(dataSourceName);
            try {
                conn = ds.getConnection();
                // Applies a pending setAutoCommit choice; 0 keeps whatever the data source hands
                // out.
                if(autoCommit == 1){
                    conn.setAutoCommit(true);
                } else if(autoCommit == 2){
                    conn.setAutoCommit(false);
                }
            } catch (SQLException e) {
                // Connection failures are rethrown as BaseException with code 15504.
                throw new BaseException("15504",e);
            }
        }
    }
    
    
    /**
     * 批量执行 获取批量执行数据源
     * @throws SQLException
     */
    private Connection getBatchConn() throws SQLException {
        // Opens a new connection on each call, separate from conn. It is routed by the DTA name
        // only, without the rev-flag branch used in getConn.
        Connection batchConn = null;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        ESAdmin esAdmin = null;
        if(dtaInfo.getDrqInfo() != null && !StringTool.isNullOrEmpty(dtaInfo.getDrqInfo().getParVersion())){
            esAdmin = PoolOperate.getParmPoolByVersion(dtaInfo.getDrqInfo().getParVersion()).getEsadmin();
        }else{
            esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
        }
        IDataSourceRoute dsRoute = (IDataSourceRoute) SpringUtil.getBean("dsRoute");
        String dataSourceName = dsRoute.getDataSourceName(esAdmin, dtaInfo, dtaInfo.getDtaName());
        DataSource ds = (DataSource) SpringUtil.getBean(dataSourceName);
        try {
            batchConn = ds.getConnection();
            // Auto-commit is switched off so that batch decides when each chunk is committed.
            batchConn.setAutoCommit(false);
            return batchConn;
        } catch (SQLException e) {
            throw new BaseException("15504",e);
        }
        
    }

    /**
     * 执行多条sql语句，多值sql语句使用数据对象，单值sql语句返回对应域数据
     * 
     * @param element
     *            要向哪个结构体中添加结果
     * @param sql
     *            sql语句
     * @param value
     *            sql参数
     */
    public void execute(String element,String sql, Object[] value){
        // Runs the query through execute(sql, value) and copies each row into data objects. A
        // plain element name creates one CompSDO per row, stored under that name at the row's
        // index. A dotted path such as A.B.C builds object A, then a nested B object, and adds
        // every row object to B's field C.
        try {
            String epID = DtaInfo.getInstance().getTpId();
            String elementName = null;
            ResultSet rs = (ResultSet) execute(sql, value);
            FieldSDO lastFieldSDO = null;
            DataElement dataElement = null;
            CompSDO previous = null;
            if(element.indexOf(".")!=-1){
                String[] elements = element.split("\\.");
                for(int i=0;i<elements.length;i++){
                    if(i==0){
                        // The first path segment becomes a new top-level object, stored under its
                        // name for this tp id.
                        previous =  new CompSDO(elements[i]);
                        EPOper.put(epID, elements[i], previous);
                        dataElement = previous.getDataElement();
                    }else if(i==elements.length-1){//value值
                        // The last segment names the field that receives the row objects; the
                        // field is created only when the parent's data element is known.
                        elementName = elements[i];
                        if(dataElement!=null&&previous!=null){
                            lastFieldSDO = new FieldSDO(dataElement.getItemList().get(elements[i]));
                            previous.getItemList().put(elements[i], lastFieldSDO);
                        }
                        
                    }else{//中间层数据结构
                        // Each middle segment gets a field holding one new object of the item's
                        // type, and the walk continues inside that object.
                        if(dataElement!=null){
                            DataElemItem subDataElemItem =   dataElement.getItemList().get(elements[i]);
                            FieldSDO subFieldSDO = new FieldSDO(subDataElemItem);
                            CompSDO tempSDO =  new CompSDO(subDataElemItem.getTypeName());
                            subFieldSDO.get().add(tempSDO);
                            previous.getItemList().put(elements[i], subFieldSDO);
                            previous = tempSDO;
                            dataElement = tempSDO.getDataElement();
                            
                        }
                    } 
                    
                }
            }else{
                elementName = element;
            }
            int count = 0;
            TrcLog.log(trcLogName, "elementName is "+elementName);
            // Rows are read forward from the start, because log has already rewound the result
            // set.
            while(rs.next()){
                CompSDO sdo = null;
                // In the dotted case each row object takes the type of the last segment's item.
                // Otherwise the type is elementName itself, and the row is stored at index count.
                if(previous!=null&&dataElement!=null){
                    DataElemItem subDataElemItem =   dataElement.getItemList().get(elementName);
                    sdo =  new CompSDO(subDataElemItem.getTypeName());
                }else{
                    sdo =  new CompSDO(elementName);
                    EPOper.put(epID, elementName, count, sdo);    
                }
                // Fills every field defined by the object's data element from the column with the
                // same name, so each defined field needs a matching column label or getObject
                // throws.
                Iterator<String> iterator = sdo.getDataElement().getItemList().keySet().iterator();
                while(iterator.hasNext()){
                    String key = iterator.next();
                     Object v = rs.getObject(key);
                     FieldSDO fieldSDO = new FieldSDO(sdo.getDataElement().getItemList().get(key));
                     fieldSDO.get().add(v);
                     sdo.getItemList().put(key, fieldSDO);
                }
                TrcLog.log(trcLogName, "sdo ---- "+sdo.toJSON());
                // Only the dotted path links the row objects into the target field.
                if(lastFieldSDO!=null&&previous!=null){
                    lastFieldSDO.get().add(sdo);
                    TrcLog.log(trcLogName, "lastFieldSDO ---- "+lastFieldSDO.getElementName());
                    
                }
                count++;
            }
        } catch (Exception e) {
         // Any failure, including an SQLException, is wrapped in BaseException.
         throw new BaseException(e);
        }
       
    }
    /**
     * 直接执行sql
     * 
     * @param sql
     * @param value
     * @return
     * @throws Exception
     */
    public Object execute(String sql, Object[] value) throws Exception {
        // Restarts the timer and clears leftover parameter text so this call's log entry starts
        // fresh.
        startTime = System.currentTimeMillis();
        sb.delete(0, sb.length());
        Object obj = null;
        // Counts the ? marks in the raw text, including any inside literals. When there are some,
        // value must have exactly that many entries; a null value then fails on value.length.
        int fillingSize = getfillingSize(sql, "?");
        if (fillingSize > 0 && fillingSize != value.length) {
            throw new BaseException("13340", new Object[] {sql.split("\\?").length + ""});
        }
        try {
            // bind opens the connection if needed and returns the logging proxy, so every setter
            // call below is recorded.
            pstmt = (PreparedStatement) bind(sql);
            // A fresh log object for this call; log writes it and clears it after the execute
            // call.
            log = new DBLog(dataSourceName, "customer", 6,  "customer", "customer");
            if (pstmt == null) {
                throw new NullPointerException("pstmt is null");
            }
            // Binds each value by its runtime class, with unlisted types going to setObject. value
            // may be null only when the SQL has no ? marks.
            for (int i = 1; value != null && i <= value.length; i++) {
                if (Integer.class.isInstance(value[i - 1])) {
                    pstmt.setInt(i, (Integer) value[i - 1]);
                } else if (String.class.isInstance(value[i - 1])) {
                    pstmt.setString(i, (String) value[i - 1]);
                } else if (Double.class.isInstance(value[i - 1])) {
                    pstmt.setDouble(i, (Double) value[i - 1]);
                } else if (Float.class.isInstance(value[i - 1])) {
                    pstmt.setFloat(i, (Float) value[i - 1]);
                } else if (Long.class.isInstance(value[i - 1])) {
                    pstmt.setLong(i, (Long) value[i - 1]);
                } else if (Byte.class.isInstance(value[i - 1])) {
                    pstmt.setByte(i, (Byte) value[i - 1]);
                }else if(byte[].class.isInstance(value[i-1])){
                    pstmt.setBytes(i, (byte[])value[i-1]);
                }else if(BigDecimal.class.isInstance(value[i-1])){
                    pstmt.setBigDecimal(i, (BigDecimal)value[i-1]);
                }
                else if(value[i-1] == null){
                    // A null value is bound through setBigDecimal with null.
                    pstmt.setBigDecimal(i, null);
                }else{
                    pstmt.setObject(i, value[i-1]);
                }
            }
            // Uses the same first-letter test as bind: SELECT returns a ResultSet, and anything
            // else returns an Integer update count.
            char c = sql.trim().charAt(0);
            if (c == 'S' || c == 's') {
                obj = pstmt.executeQuery();
            } else {
                obj = pstmt.executeUpdate();
            }
            // With singleCommit on, each statement commits immediately; otherwise the work waits
            // for commit or endHandle.
            if (singleCommit && (!conn.getAutoCommit())) {
                  conn.commit();
            }
            return obj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Counts occurrences of filling recursively, one call per match. For "a=? and b=?" the first
     * call finds the ? at index 2 and recurses on " and b=?", which finds one more and recurses on
     * the empty rest, which returns 0. The counts then add up to 2.
     */
    private int getfillingSize(String sql, String filling) {
        int count = 0;
        if (sql.indexOf(filling) == -1) {
            return 0;
        }
        if (sql.indexOf(filling) != -1) {
            count = getfillingSize(sql.substring(sql.indexOf(filling) + filling.length()), filling);
            count++;
        }
        return count;
    }

    /*
     * 结束处理 回滚或提交 释放资源
     */
    public void endHandle() {
        // Returns at once when this thread has no executor, so finishing never creates one through
        // getInstance.
        if (threadLocal.get() == null) {
            return;
        }
        DBExecuter db = getInstance();
        // Rolls back when the request has a nonzero error number or any error registration info
        // exists, and commits otherwise. Either way, close runs in finally.
        if ((DtaInfo.getInstance().getDrqInfo() != null && DtaInfo.getInstance().getDrqInfo().getDrqErrNo() != 0)
            || (BaseException.getErrRegInfo() != null && BaseException.getErrRegInfo().length > 0)) {
            try {
                db.rollback();
            } catch (SQLException e) {
                // A rollback failure becomes BaseException, thrown after close has run.
                throw new BaseException(e);
            } finally {
                db.close();
            }
        } else {
            try {
                db.commit();
            } catch (SQLException e) {
                throw new BaseException(e);
            } finally {
                db.close();
            }
        }
        // Removes the thread entry entirely after close has set it to null.
        threadLocal.remove();
    }
    
    /**
     * 动态sql 设置连接是否自动提交
     * @param b true 自动提交，false 非自动提交
     */
    public void setAutoCommit(boolean b) {
        // Only records the choice; it is applied when getConn next opens a connection.
        if(b){
         autoCommit = 1;   
        }else{
            autoCommit = 2;   
        }
    }
    
    /**
     * 单条SQL操作提交
     * @param singleCommit
     */
    public void setSingleCommit(boolean singleCommit) {
        // Read by execute after each statement; it applies to statements run after it is set.
        this.singleCommit = singleCommit;
    }
    
    /**
     * 执行批量数据库操作
     * @param ibatisSql Ibatis样式的SQL语句
     * @param inSdoName 输入数据对象名称
     * @return 批量操作影响的记录数
     */
    public int batchSql(String ibatisSql, String inSdoName){
        //1）ibatis样式的sql转为JDBC批量操作样式的语句及结构体
        Map structMap = SQLTool.operBatchSql(ibatisSql);
        // The map's sql entry is the JDBC text, and its data entry is the list of column
        // descriptors that batch reads as name, type name and kind.
        String jdbcSql = structMap.get("sql")+"";
        @SuppressWarnings("unchecked")
        ArrayList<String[]> itemList = (ArrayList)structMap.get("data");
        //2）批量执行数据库操作
        return batch(jdbcSql,inSdoName,null,itemList);
    }

    /**
     * 执行批量数据操作
     * 
     * @param sqlName SQL资源名称
     * @return 批量操作影响的记录数
     */
    public int batchOper(String sqlName) {
        // Looks up the named Sql resource. Its input parameter names the data object array to
        // bind, and its expression is the iBatis-style text to convert.
        Sql sql = (Sql) PoolOperate.getResData(PoolOperate.SQL, sqlName);
        String inSdoName = sql.getInParm();
        //1）ibatis样式的sql转为JDBC批量操作样式的语句及结构体
        Map structMap = SQLTool.operBatchSql(sql.getSqlExpr());
        String jdbcSql = structMap.get("sql") + "";
        @SuppressWarnings("unchecked")
        ArrayList<String[]> itemList = (ArrayList) structMap.get("data");
        //2）批量执行数据库操作
        return batch(jdbcSql, inSdoName, null, itemList);
    }
    
    /**
     * 动态sql实现指定数据对象的批量插入记录操作
     * @param tableName 表名称
     * @param inSdoName 输入数据对象
     * @return 批量操作影响的记录数
     */
    public int batchInsert(String tableName,String inSdoName){
        // Columns come from the fields of the named data object, one ? per field. itemList keeps
        // the same order as the ? marks, which batch relies on when binding. Fields ID and NAME
        // give INSERT INTO T ( ID,NAME ) VALUES ( ?,? ).
        DtaInfo dtaInfo = DtaInfo.getInstance();
        CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId(), inSdoName);
        ConcurrentHashMap<String,FieldSDO> items = inSdo.getItemList();
        if(null == items || items.size() == 0){
            throw new BaseException("10000", "动态sql数据库批量操作，输入数据对象["+inSdoName+"]为空");
        }
        ArrayList<String[]> itemList = new ArrayList<String[]>();
        String colNames = "";
        String values = "";
        for(String key:items.keySet()){
            FieldSDO sdo = items.get(key);
            String colStr[] = new String[3];
            if(colNames.length()>0){
                colNames += ",";
                values += ",";
            }
            colNames +=key;
            values += "?";
            colStr[0] = key;
            int jdbcType = sdo.getDataElemItem().getDataDict().getDataType();
            // Maps the dictionary's numeric type to the type name that batch switches on.
            colStr[1] = SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
            // IN means batch reads the value from the input object of the same row.
            colStr[2] = "IN";
            itemList.add(colStr);
        }
        String jdbcSql = "INSERT INTO %s ( %s ) VALUES ( %s )";
        jdbcSql = String.format(jdbcSql, tableName,colNames,values);
        //2）批量执行数据库操作
        return batch(jdbcSql, inSdoName, null, itemList);
        
    }
    
    
    /**
     * 动态sql实现指定数据对象的批量修改数据记录操作 类似 UPDATE tableName  updateSdoName  WHERE 
     * @param tableName 表名称
     * @param updateSdoName 修改内容数据对象
     * @return 批量操作影响的记录数
     */
    public int batchUpdate(String tableName,String updateSdoName){
        // Update with no condition, which covers every row of the table.
        return batchUpdate(tableName,updateSdoName,null,null);
    }
    /**
     * 动态sql实现指定数据对象的批量修改数据记录操作 类似 UPDATE tableName  updateSdoName  WHERE whereSdoName
     * @param tableName  表名称
     * @param updateSdoName 修改内容数据对象
     * @param whereSdoName 条件SQL执行时候的数据对象
     * @return 批量操作影响的记录数
     */
    public int batchUpdate(String tableName,String updateSdoName,String whereSdoName){
        // Update whose conditions come only from the where object's fields.
        return batchUpdate(tableName,updateSdoName,whereSdoName,null);
    }
    /**
     * 动态sql实现指定数据对象的批量修改数据记录操作 类似 UPDATE tableName  updateSdoName  WHERE whereSdoName AND  (whereStr 直接拼接到条件语句后面)
     * @param tableName  表名称
     * @param updateSdoName 修改内容数据对象
     * @param whereSdoName 条件SQL执行时候的数据对象
     * @param whereStr 附加的条件SQL
     * @return 批量操作影响的记录数
     */
    public int batchUpdate(String tableName,String updateSdoName,String whereSdoName,String whereStr){
        // Builds the SET part first and the WHERE part second, so all IN descriptors come before
        // all WHERE descriptors in itemList.
        DtaInfo dtaInfo = DtaInfo.getInstance();
        CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId(), updateSdoName);
        ConcurrentHashMap<String,FieldSDO> items = inSdo.getItemList();
        if(null == items || items.size() == 0){
            throw new BaseException("10000", "动态sql数据库批量操作，输入数据对象["+updateSdoName+"]为空");
        }
        ArrayList<String[]> itemList = new ArrayList<String[]>();
        StringBuffer where = new StringBuffer();
        StringBuffer update = new StringBuffer();
        // The SET part gets one key=? per field of the update object, with kind IN.
        for(String key:items.keySet()){
            FieldSDO sdo = items.get(key);
            String colStr[] = new String[3];
            if(update.length()>0){
                update.append(",");
            }
            update.append(key).append("=?");
            colStr[0] = key;
            int jdbcType = sdo.getDataElemItem().getDataDict().getDataType();
            colStr[1] = SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
            colStr[2] = "IN";
            itemList.add(colStr);
        }
        // The WHERE part gets one key=? per field of the where object, with kind WHERE, so batch
        // reads those values from the where array at the same row index.
        if(!StringTool.isNullOrEmpty(whereSdoName)){
            CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(),whereSdoName);
            ConcurrentHashMap<String,FieldSDO> itemWhere = whereSdo.getItemList();
            if(null == itemWhere || itemWhere.size() == 0){
                throw new BaseException("10000", "动态sql数据库批量操作，输入数据对象["+whereSdoName+"]为空");
            }
            for(String key:itemWhere.keySet()){
                String colStr[] = new String[3];
                FieldSDO sdo = itemWhere.get(key);
                if(where.length()>0){
                    where.append(" AND ");
                }
                where.append(key).append("=?");
                colStr[0] = key;
                int jdbcType = sdo.getDataElemItem().getDataDict().getDataType();
                colStr[1] = SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
                colStr[2] = "WHERE";
                itemList.add(colStr);
            }
        }
        // whereStr is appended as raw SQL text joined with AND; it has no parameters of its own.
        if(!StringTool.isNullOrEmpty(whereStr)){
            if(where.length()>0){
                where.append(" AND ").append(whereStr);
            }else{
                where.append(whereStr);
            }
        }
        String jdbcSql = "";
        // Fields A and B with where field K give UPDATE T SET A=?,B=? WHERE K=?. With no condition
        // the update applies to every row.
        if(where.length()>0){
            jdbcSql = " UPDATE %s SET %s WHERE %s";
            jdbcSql = String.format(jdbcSql, tableName,update.toString(),where.toString());
        }else{
            jdbcSql = " UPDATE %s SET %s ";
            jdbcSql = String.format(jdbcSql, tableName,update.toString());
        }
        //2）批量执行数据库操作
        return batch(jdbcSql, updateSdoName, whereSdoName, itemList);
    }
    
    
    /**
     * 动态sql实现指定表的按照数据对象条件批量删除数据记录操作 类似 DELETE FROM tableName WHERE  whereSdoName
     * @param tableName  表名称
     * @param whereSdoName 删除条件数据对象名称
     * @return 批量操作影响的记录数
     */
    public int batchDelete(String tableName,String whereSdoName){
        return batchDelete(tableName,whereSdoName,null);
    }
    
    /**
     * 动态sql实现指定表的按照数据对象条件批量删除数据记录操作 类似 DELETE FROM tableName WHERE  whereSdoName AND  (whereStr 直接拼接到条件语句后面)
     * @param tableName   表名称
     * @param whereSdoName 删除条件数据对象名称
     * @param whereStr 附加的条件SQL
     * @return 批量操作影响的记录数
     */
    public int batchDelete(String tableName,String whereSdoName,String whereStr){
        
        // Conditions come only from whereSdoName and whereStr. With neither, the statement is
        // DELETE FROM the table with no WHERE clause.
        DtaInfo dtaInfo = DtaInfo.getInstance();
        StringBuffer where  = new StringBuffer();
        ArrayList<String[]> itemList = new ArrayList<String[]>();
        // With no whereSdoName, itemList stays empty and batch gets null as the input name.
        if(!StringTool.isNullOrEmpty(whereSdoName)){
            CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(),whereSdoName);
            ConcurrentHashMap<String,FieldSDO> items = whereSdo.getItemList();
            if(null == items || items.size() == 0){
                throw new BaseException("10000", "动态sql数据库批量操作，输入数据对象["+whereSdoName+"]为空");
            }
            for(String key:items.keySet()){
                FieldSDO sdo = items.get(key);
                String colStr[] = new String[3];
                if(where.length()>0){
                    where.append(" AND ");
                }
                where.append(key).append("=?");
                colStr[0] = key;
                int jdbcType = sdo.getDataElemItem().getDataDict().getDataType();
                colStr[1] = SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
                // Kind is IN, and whereSdoName is passed to batch as the input array, so condition
                // values come from that array row by row.
                colStr[2] = "IN";
                itemList.add(colStr);
            }
        }
        if(!StringTool.isNullOrEmpty(whereStr)){
            if(where.length()>0){
                where.append(" AND ").append(whereStr);
            }else{
                where.append(whereStr);
            }
        }
        String jdbcSql = "";
        if(where.length()>0){
            jdbcSql = " DELETE FROM %s WHERE %s";
            jdbcSql = String.format(jdbcSql, tableName,where.toString());
        }else{
            jdbcSql = " DELETE FROM %s  ";
            jdbcSql = String.format(jdbcSql, tableName);
        }
        //2）批量执行数据库操作
        return batch(jdbcSql, whereSdoName, null, itemList);
    }
    /**
     * 批量执行数据库操作
     * @param sql 执行的JDBC批量操作语句
     * @param inSdoName 输入数据对象
     * @param whereSdoName 输入数据对象对应WHERE子句数据对象
     * @param itemList 输入数据对象对应域集
     * @return 批量操作影响的记录数
     */
    private int batch(String sql, String inSdoName,String whereSdoName, ArrayList<String[]> itemList) {
        // Binds each object of the input array as one batch row, running and committing every
        // maxNum rows and once more for the remainder. It returns the sum of the update counts.
        int i= 0;
        String tpid = DtaInfo.getInstance().getTpId();
        List<CompSDO> inSdoList = EPOper.getCompArray(tpid, inSdoName);
        if(inSdoList == null || inSdoList.size() ==0){
            throw new BaseException("10000","数据库批量操作，输入数据对象["+inSdoName+"]为空");
        }
        CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
        // Chunk size comes from __MAX_COMMIT on the __PLAT_SQL object, with 0 meaning 1000. For
        // 2500 rows at 1000, commits happen after rows 1000, 2000 and 2500.
        int maxNum = (Integer) sqlSdo.getValue("__MAX_COMMIT") == 0 ? 1000 : (Integer) sqlSdo.getValue("__MAX_COMMIT");
        long starttime = System.currentTimeMillis();
        int runCount=0;
        PreparedStatement prest = null;
        Connection batchConn = null;
        try {
            // Uses a new connection from getBatchConn rather than conn; finally closes it along
            // with the statement.
            batchConn = getBatchConn();
            prest = batchConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int operItemCount = 0;
            int dataIndex = 0;
            CompSDO sdo = null;
            //遍历输入数据对象，转换为 Sql 数据值
            for (CompSDO insdo : inSdoList) {
                // A null entry in the input array stops the batch with its index in the message.
                sdo = insdo;
                if (null == sdo) {
                    throw new BaseException("10000", "数据对象[" + inSdoName + "]下标:" + dataIndex + "为空!");
                }
                // Clears the previous row's values before binding this one.
                prest.clearParameters();
                int paramIndex = 1;
                // Parameter indexes follow itemList order, which matches the ? order of the SQL. A
                // WHERE item switches sdo to the where object at the same index, and sdo stays
                // switched for the remaining items of this row.
                for (String[] str : itemList) {
                    // 如果是WHERE数据对象，则改为where数据对象
                    if(str[2].equalsIgnoreCase("WHERE")){
                        if(null == whereSdoName || whereSdoName.equals("")){
                            throw new BaseException("10000", "未提供条件数据对象名称!");
                        }
                        List<CompSDO> whereSdoList = EPOper.getCompArray(tpid, whereSdoName);
                        CompSDO wheresdo = whereSdoList.get(dataIndex);
                        if (null == wheresdo) {
                            throw new BaseException("10000", "数据对象[" + whereSdoName + "]下标:" + dataIndex + "为空!");
                        }
                        sdo = wheresdo;
                    }
                    try{
                        // Dispatches on the type name. String types accept null. The numeric casts
                        // need the stored value's exact boxed class, so a null or differently
                        // typed value fails and is reported by the catch below. DECIMAL parses the
                        // value's text, and DATE parses it through java.util.Date(String).
                        if(str[1].equalsIgnoreCase("VARCHAR") 
                                || str[1].equalsIgnoreCase("CHAR")
                                || str[1].equalsIgnoreCase("LONGVARCHAR")
                                || str[1].equalsIgnoreCase("STRING")){
                            if(sdo.getValue(str[0]) == null){
                                prest.setString(paramIndex, null);
                            }else{
                                prest.setString(paramIndex, (String)sdo.getValue(str[0]));
                            }
                        }else if(str[1].equalsIgnoreCase("INTEGER")
                                || str[1].equalsIgnoreCase("INT")){
                            prest.setInt(paramIndex, (Integer)sdo.getValue(str[0]));
                        }else if(str[1].equalsIgnoreCase("DOUBLE")){
                            prest.setDouble(paramIndex, (Double)sdo.getValue(str[0]));
                        }else if(str[1].equalsIgnoreCase("FLOAT")){
                            prest.setFloat(paramIndex, (Float)sdo.getValue(str[0]));
                        }else if(str[1].equalsIgnoreCase("LONG")){
                            prest.setLong(paramIndex, (Long)sdo.getValue(str[0]));
                        }else if(str[1].equalsIgnoreCase("DECIMAL")
                                || str[1].equalsIgnoreCase("NUMERIC")){
                            prest.setBigDecimal(paramIndex, new BigDecimal(sdo.getValue(str[0])+""));
                        }else if(str[1].equalsIgnoreCase("DATE")){
                            prest.setDate(paramIndex, new java.sql.Date(new java.util.Date(sdo.getValue(str[0])+"").getTime()));
                        }else if(str[1].equalsIgnoreCase("BINARY")){
                            prest.setBytes(paramIndex, (byte[])sdo.getValue(str[0]));
                        }else if(str[1].equalsIgnoreCase("SHORT")){
                            prest.setShort(paramIndex, (Short)sdo.getValue(str[0]));
                        }else{
                            throw new BaseException("10000", "Ibatis数据类型["+str[1]+"映射关系未定义");
                        }
                        paramIndex++;
                    }catch(Exception e){
                        // A binding failure is reported with the column, type, count within the
                        // current chunk and value; a null column name gets its own message.
                        e.printStackTrace(BaseLog.getExpOut());
                        String value = "null";
                        if(null == str[0]){
                            throw new BaseException("10000","Ibatis数据项解析列名为空");
                        }
                        if(null == sdo){
                            throw e;
                        }
                        if(null != sdo.getValue(str[0]))
                            value = ""+sdo.getValue(str[0]);
                        throw new BaseException("10000", "Ibatis数据项["+str[0]+"]转换错误类型["+str[1]+"],数据对象["+inSdoName+"]下标为:"+operItemCount+",值为:"+value);
                    }
                }
                // prest is a plain statement rather than the logging proxy, so batch rows do not
                // pass through invoke.
                prest.addBatch();
                operItemCount ++;
                // 达到最大提交项数则进行提交，否则不进行处理，进行下一步循环数据装载
                if (operItemCount == maxNum) {
                    // 执行批量操作，累计执行数量
                    int[] count = prest.executeBatch();
                    for(int ic=0;ic<count.length;ic++){
                        runCount = runCount+count[ic];
                    }
                    batchConn.commit();
                    TrcLog.log(trcLogName,"[Batch] 执行批量操作 ["+sql+"] 数据条数["+operItemCount+"]");
                    // Resets the chunk counter; dataIndex keeps counting across chunks for the
                    // where lookup.
                    operItemCount = 0;
                }
                dataIndex ++;
                sdo=null;
            }
            // Runs and commits the last, partial chunk; nothing runs when the row count is an
            // exact multiple of maxNum.
            if(operItemCount !=0){
                int[] count = prest.executeBatch();
                for(int ic=0;ic<count.length;ic++){
                    runCount = runCount+count[ic];
                }
                batchConn.commit();
                TrcLog.log(trcLogName,"[Batch] 执行批量操作 ["+sql+"] 数据条数["+operItemCount+"]");
            }
            // The logged total is the number of input objects, while the return value is the sum
            // of driver update counts.
            TrcLog.log(trcLogName, "执行批量数据库操作，SQL["+sql+"],总计执行数据："+inSdoList.size()+"条，总计用时:"+(System.currentTimeMillis()-starttime)+"ms");
            TransLog.getInstance().info("执行批量数据库操作，SQL["+sql+"],总计执行数据："+inSdoList.size()+"条，总计用时:"+(System.currentTimeMillis()-starttime)+"ms");
            return i = runCount;
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // Every failure, including the BaseExceptions raised while binding, is wrapped again
            // with code 15509.
            throw new BaseException("15509",ex);
        } finally {
            // Closes the statement and the connection on every path; a close failure also throws
            // code 15509.
            try {
                if(prest!=null)
                    prest.close();
                if(batchConn!=null)
                    batchConn.close();
            } catch (SQLException e) {
               e.printStackTrace(BaseLog.getExpOut());
               throw new BaseException("15509",e);
            }
        }
    }
}
