/*
 * Runs one database step of a flow for the current service, using the SQL name configured on the
 * part. The SQL name must be in the current service logic's SQL map or the step throws 15009. A
 * part flagged transSelf is passed whole to the asynchronous database service. Any other part
 * resolves its data source through dsRoute and reads paging and position values from __PLAT_SQL.
 * It then runs as a batch statement, through the JDBC executor, or through IBaseDos as a list
 * query or an insert, update or delete. The IBaseDos path writes the row count to
 * __PLAT_SQL.__RECORD_REC and a result line to the log item.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.bpm.dbserv.AsyDBServImpl;
import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.jdbc.JDBCExecuter;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.DataBasePart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataBaseModule implements IModule {
    
    /**
     * 执行结果Log
     */
    public static final String LOG = "ID[%s] SQL[%s] RecNum[%d] Beg[%d] Max[%d] Idx[%d]" + SysDef.LINE_SP;

    /**
     * 初始化Log
     */
    public static final String INIT_LOG = "ID[%s] SQL[%s] Beg[%d] Max[%d] Idx[%d]" + SysDef.LINE_SP;

    /**
     * Must be injected before process runs for any part that is not transSelf; it picks the
     * IBaseDos from the service name and the part's database domain.
     */
    private IDataSourceRoute dsRoute;

    public IDataSourceRoute getDsRoute() {
        return dsRoute;
    }

    public void setDsRoute(IDataSourceRoute dsRoute) {
        this.dsRoute = dsRoute;
    }
   
    
    private IFlowEngine flowEngine;

    public IFlowEngine getFlowEngine() {
        return flowEngine;
    }

    public void setFlowEngine(IFlowEngine flowEngine) {
        this.flowEngine = flowEngine;
    }

    /**
     * 模块初始化
     */
    @Override
    public void init(String tpid, int idx, Part module) {

    }

    /**
     * 模块停止
     */
    @Override
    public void stop(String tpid, int idx, Part module) {

    }

    /**
     * 模块处理过程
     */
    @Override
    public void process(
            String tpid,
            int idx,
            Part module,
            FlowLogItem logItem,
            ConcurrentHashMap<String, String> eventMap) {
        // 强制类型转换
        DataBasePart part = (DataBasePart) module;
        //输出日志
        TransLog.getInstance().debug(
                FlowParam.PART_TYPE_NAME.get(module.getType()) + ":"
                        + module.getName() + " [" + (part.getSqlName()) +"]");
        
        // 获取数据时需要用到版本信息
        DtaInfo dtaInfo = DtaInfo.getInstance();
       
        // The resource pool is chosen by the current deployment version, and the service logic
        // that owns the SQL map is found inside it.
        ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
        
        // 获取服务逻辑实例对象
        ALA ala = resPool.getAlaHashMap().get(dtaInfo.getDtaName());
       
        SvcLogic svcLogic = ala.getSvcLogicHashMap().get(dtaInfo.getSvcName());
    
        
        // The keys are the SQL names this service logic may run; the check below rejects any name
        // that is not among them.
        Map<String, String> sqlMap = svcLogic.getSqlMap();
       
        // 取得SQL
        if (!sqlMap.containsKey(part.getSqlName())) {
            // The error carries the endpoint, service, part and SQL names, so a missing SQL can be
            // traced to the flow that used it.
            throw new BaseException("15009", new Object[] {
                    dtaInfo.getDtaName(), dtaInfo.getSvcName(),
                    part.getName(), part.getSqlName()});
        }

        //异步数据库操作，处理后返回
        if(part.isTransSelf()){
            // On this path neither the row count nor the result log is written, and dsRoute is not
            // used.
            AsyDBServImpl dbServ = (AsyDBServImpl) SpringUtil.getBean("asyDBServImpl");
            dbServ.process(tpid, part.getSqlName(), part.getInElement(), part.getOutElement(), part.getDbDomain());
            
            return;
           
        }
        
        
        IBaseDos baseDos = dsRoute.getBaseDos(dtaInfo.getSvcName(), part.getDbDomain());

        String dbName = baseDos.getDataSourceName();
        CompSDO inSdo = null;
        // inSdo stays null when the part has no input element, and the query or execute call
        // receives null.
        if (!StringTool.isNullOrEmpty(part.getInElement())) {
            inSdo = EPOper.getCompSDO(tpid, part.getInElement());
        }
        
        // Instance 0 of __PLAT_SQL supplies __BEGIN_REC, __MAX_REC and __ELEM_POS, and receives
        // __RECORD_REC.
        CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
       
        // 获取SQL信息
        Sql sql = (Sql) PoolOperate.getResData(PoolOperate.SQL, part
                .getSqlName());
        // Type 5 is handled as a query below and is rejected in batch mode together with type 1;
        // every other type goes to baseDos.execute.
        int type = sql.getType();
        int size = 0;
        int startIndex;
        int recordNum;
        int pos;
        // For paged SQL the database type is appended to the SQL name, so a query named qryList on
        // a database of type T is looked up as qryListT; the suffix stays empty when the SQL is
        // not paged or the database is not configured.
        String key = "";

        if (sql.isPage()) {
              ESAdmin esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();
              DataBase db = esadmin.getDataBaseList().get(dbName);
              if (db != null){
                  key = db.getDbType();
              }
            startIndex = (Integer) sqlSdo
                    .getValue("__BEGIN_REC");
            recordNum = (Integer) sqlSdo.getValue("__MAX_REC");
        } else {
            // A value of -1 for both marks an unpaged call; it is passed to selectList and shown
            // in both log lines.
            startIndex = -1;
            recordNum = -1;
        }
        // __ELEM_POS must hold an Integer, because a missing value makes the unboxing fail.
        pos =  (Integer) sqlSdo.getValue("__ELEM_POS");
        // 输出一个初始化的运行信息
        String log = String.format(INIT_LOG, sql.getId(), sql.getSqlExpr(),
                startIndex, recordNum, pos);
        // The initial line is written before anything runs, so a failure still leaves the SQL and
        // its paging values in the log item.
        logItem.setBody(log);
        
        
       if(part.isBatch()){//批量操作1.检查当前操作是否为增/删/改/2.开启批量模式
           // Types 5 and 1 are rejected as not batchable, and the error names the service and the
           // part.
           if (5 == type || 1 == type) 
               throw new BaseException("10000",new Object[]{ "服务逻辑["+dtaInfo.getSvcName()+"]流程中的数据库部件["+part.getName()+"]中的操作类型不属于批量操作"});
           //开启批量模式
           DBExecuter db = DBExecuter.getInstance();
           // Both flags are switched off before batchOper so it runs in batch mode. The batch
           // path records the row count that batchOper returns; the JDBC path sets __RECORD_REC
           // itself. Neither writes the result log.
           db.setAutoCommit(false);
           db.setSingleCommit(false);
           sqlSdo.setValue("__RECORD_REC", db.batchOper(part.getSqlName()));//进行增删改操作
       }else if(part.isJDBC()){
           // One executor is fetched per data source name; the log item keeps only the initial
           // line.
           JDBCExecuter jdbcInst = JDBCExecuter.getInstance(dbName);
           jdbcInst.jdbcExecute(part.getSqlName());
       }else {
        if (5 == type) {

            // The part's output element name is passed to the query, along with the paging values.
            CompSDO[] list = baseDos.selectList(part.getSqlName()
                            + key, inSdo,
                    part.getOutElement(), startIndex, recordNum);
            // The old output element is deleted first, so rows left from an earlier run cannot
            // remain; three rows are stored at indexes 0, 1 and 2, and size becomes 3.
            EPOper.delete(tpid, part.getOutElement());
            int i = 0;
            for (CompSDO compSDO : list) {
                EPOper.put(tpid, part.getOutElement(), i++, compSDO);
            }
            size = list.length;
        } else {//如果为插入删除修改
            size = 0;
            CompSDO outSdo = null;
            // outSdo stays null when no output element is configured.
            if (!StringTool.isNullOrEmpty(part.getOutElement())) {
                outSdo = EPOper.getCompSDO(tpid, part.getOutElement());
            }
            // The returned count becomes __RECORD_REC below.
            size = baseDos.execute(type, part.getSqlName(), inSdo, outSdo);
        }
        // 记录运行的结果
        sqlSdo.setValue("__RECORD_REC", size);

        // This result line replaces the initial line in the log item.
        log = String.format(LOG, sql.getId(), sql
                .getSqlExpr(), size, startIndex, recordNum, pos);
        logItem.setBody(log);
      }
    }
    
    @Override
    public void handlerException(String tpid, int idx, Part module,Exception e) {
        
    }
}
