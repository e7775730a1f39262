/*
 * Picks the data source that serves the current request, along with its transaction manager and
 * Dos bean. First a database domain is chosen: from an explicit argument or a service logic if
 * possible, then from the DTA's parameters, then the local machine's parameters, then the global
 * admin setting. routeDataSource then maps that domain to a data source id. A domain with one
 * source returns it at once. Otherwise the DTA's route table is searched, then the global one: a
 * route's service regex must match the service name, and the evaluated route expression must match
 * an entrance regex. Bean names come from that id.
 */
package com.seltaza.starring.data.route;

import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DBDomain;
import com.seltaza.starring.struct.admin.DBEntrance;
import com.seltaza.starring.struct.admin.DBRoute;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * <p>
 * 数据源路由实现。
 * </p>
 */
public class DataSourceRouteImpl implements IDataSourceRoute {

    // 这些DTA不按服务逻辑取数据域
    private static final HashMap map = new HashMap();

    static {
        // The map serves only as a key set: getDBDomainByDtaName skips the service-logic domain
        // for these DTA names even when the DTA type is 2.
        map.put("AUTOREVS", "AUTOREVS");
        map.put("AUTOTASK", "AUTOTASK");
        map.put("DBSERV", "DBSERV");
        map.put("DATATASK", "DATATASK");
    }

    /**
     * Trace log file name, which comes out as "DataSourceRouteImpl.log".
     */
    private static String trcLogName = DataSourceRouteImpl.class.getSimpleName() + ".log";

    public DataSourceRouteImpl() {
    }

    /**
     * The domain is taken from dtaName, but getDBDomainByDtaName reads the DTA type and service
     * name from the thread's DtaInfo instance, not from dta. Routing uses dta's tpId and svcName,
     * and a null or empty id raises code 15000.
     */
    public String getDataSourceName(ESAdmin esadmin, DtaInfo dta, String dtaName) {
        String dataSourceId = null;
        String dbDomainId = getDBDomainByDtaName(esadmin, dtaName);
        dataSourceId = routeDataSource(esadmin, dbDomainId, dta.getTpId(), dtaName, dta.getSvcName());
        if (StringTool.isNullOrEmpty(dataSourceId)) {
            throw new BaseException("15000");
        }
        return dataSourceId;
    }

    public DataSource getDataSource(ESAdmin esadmin, DtaInfo dta, String dtaName) {
        DataSource dataSource = null;

        String dbDomainId = getDBDomainByDtaName(esadmin, dtaName);

        String dataSourceId = routeDataSource(esadmin, dbDomainId, dta.getTpId(), dtaName, dta.getSvcName());
        if (StringTool.isNullOrEmpty(dataSourceId)) {
            throw new BaseException("15000");
        }
        // The routed id is used as a Spring bean name and the bean is cast to DataSource.
        dataSource = (DataSource) SpringUtil.getBean(dataSourceId);

        return dataSource;
    }

    public PlatformTransactionManager getTransactionManager(String dbDomain) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        ESAdmin esadmin = null;
        // An empty parameter version falls back to the current version's parameter pool; otherwise
        // the pool for that version is used.
        if (StringTool.isNullOrEmpty(dtaInfo.getParVersion())) {
            esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();
        } else {
            esadmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
        }
        String dbDomainId = null;
        // A caller-supplied domain wins; only an empty one is derived from the current DTA name.
        if (StringTool.isNullOrEmpty(dbDomain)) {
            dbDomainId = getDBDomainByDtaName(esadmin, dtaInfo.getDtaName());
        } else {
            dbDomainId = dbDomain;
        }
        String dataSourceId = null;
        TrcLog.log(trcLogName, "domainName == " + dbDomainId, new Object[0]);
        dataSourceId =
            routeDataSource(esadmin, dbDomainId, dtaInfo.getTpId(), dtaInfo.getDtaName(), dtaInfo.getSvcName());
        // The bean name is the data source id plus "TxManager", so id "ds1" looks up
        // "ds1TxManager"; a null bean raises code 15001 carrying the id.
        PlatformTransactionManager transactionManager =
            (PlatformTransactionManager) SpringUtil.getBean(dataSourceId + "TxManager");
        if (null == transactionManager) {
            throw new BaseException("15001", new Object[] { dataSourceId });
        } else {
            return transactionManager;
        }

    }

    /**
     * Unlike the one-argument form, this always reads the pool for parVersion. It also chooses the
     * domain through getDBDomainName, so a service logic's domain can override the DTA default.
     */
    public PlatformTransactionManager getTransactionManager(String svcName, String dbDomain) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        ESAdmin esadmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();

        String dbDomainId = getDBDomainName(dtaInfo, svcName, dbDomain, esadmin);

        String dataSourceId = null;
        TrcLog.log(trcLogName, "domainName == " + dbDomainId, new Object[0]);
        // The svcName argument only affects the domain choice; route matching still uses the
        // service name held in dtaInfo.
        dataSourceId =
            routeDataSource(esadmin, dbDomainId, dtaInfo.getTpId(), dtaInfo.getDtaName(), dtaInfo.getSvcName());
        PlatformTransactionManager transactionManager =
            (PlatformTransactionManager) SpringUtil.getBean(dataSourceId + "TxManager");
        if (null == transactionManager) {
            throw new BaseException("15001", new Object[] { dataSourceId });
        } else {
            return transactionManager;
        }
    }

    /**
     * Resolves the domain and route like the one-argument getTransactionManager, then returns the
     * bean named id plus "Dos", cast to IBaseDos.
     */
    public IBaseDos getBaseDos(String dbDomain) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        ESAdmin esadmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
        String dbDomainId = dbDomain;
        if (StringTool.isNullOrEmpty(dbDomain)) {
            dbDomainId = getDBDomainByDtaName(esadmin, dtaInfo.getDtaName());
        }
        String dataSourceId = null;
        TrcLog.log(trcLogName, "domainName == " + dbDomainId, new Object[0]);
        dataSourceId =
            routeDataSource(esadmin, dbDomainId, dtaInfo.getTpId(), dtaInfo.getDtaName(), dtaInfo.getSvcName());
        return (IBaseDos) SpringUtil.getBean(dataSourceId + "Dos");

    }

    /**
     * Service-aware variant: the domain comes from getDBDomainName, and the bean name is the data
     * source id plus "Dos".
     */
    public IBaseDos getBaseDos(String svcName, String dbDomain) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        ESAdmin esadmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();

        String dbDomainId = getDBDomainName(dtaInfo, svcName, dbDomain, esadmin);

        String dataSourceId = null;
        TrcLog.log(trcLogName, "domainName == " + dbDomainId, new Object[0]);
        dataSourceId =
            routeDataSource(esadmin, dbDomainId, dtaInfo.getTpId(), dtaInfo.getDtaName(), dtaInfo.getSvcName());
        return (IBaseDos) SpringUtil.getBean(dataSourceId + "Dos");

    }

    /**
     * Service logic is consulted only when dbDomain is empty and either svcName is non-empty or
     * the DTA type is 2. For example, with dbDomain "" and svcName "S1" whose logic holds domain
     * "D2", the result is "D2". A missing logic or an empty domain falls through to
     * getDBDomainByDtaName.
     */
    private String getDBDomainName(DtaInfo dtaInfo, String svcName, String dbDomain, ESAdmin esadmin) {
        String dbDomainId = null;
        if (StringTool.isNullOrEmpty(dbDomain) && (!StringTool.isNullOrEmpty(svcName) || dtaInfo.getDtaType() == 2)) {
            ResPool respool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
            // Precondition: the resource pool for the deploy version must hold an ALA under the
            // current DTA name, because ala is dereferenced without a check.
            ALA ala = respool.getAlaHashMap().get(dtaInfo.getDtaName());
            SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
            if (svcLogic != null) {
                dbDomainId = svcLogic.getDbDomain();
            }
        } else {
            dbDomainId = dbDomain;
        }
        if (StringTool.isNullOrEmpty(dbDomainId)) {
            dbDomainId = getDBDomainByDtaName(esadmin, dtaInfo.getDtaName());
        }

        return dbDomainId;

    }

    private String getDBDomainByDtaName(ESAdmin esadmin, String dtaName) {
        String dbDomain = null;

        DtaInfo dtaInfo = DtaInfo.getInstance();

        String svcName = dtaInfo.getSvcName();
        // The service-logic domain applies only to DTA type 2, a DTA name outside the key set, and
        // a non-empty service name; the looked-up SvcLogic is used without a null check.
        if (dtaInfo.getDtaType() == 2 && !map.containsKey(dtaName) && !StringTool.isNullOrEmpty(svcName)) {
            SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaName, PoolOperate.LOGIC, svcName);
            dbDomain = svcLogic.getDbDomain();
        }
        // 依次按DTA、本机、全局配置取数据域
        if (StringTool.isNullOrEmpty(dbDomain)) {
            if (!StringTool.isNullOrEmpty(dtaName)) {
                // A named DTA without a DtaParm raises code 15508 with "<name> DTA"; an empty
                // dtaName skips straight to the machine step.
                DtaParm dtaParm = esadmin.getDtaParm(dtaName);
                if (dtaParm == null) {
                    throw new BaseException("15508", new Object[] { dtaName + " DTA" });
                }
                dbDomain = dtaParm.getDbDomain();
            }
            if (StringTool.isNullOrEmpty(dbDomain)) {
                // Machine parameters are keyed by the local machine name, and a missing entry is
                // tolerated so the global setting can still apply.
                LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
                String mchId = local.getLocMchName();
                MchParm mchParm = esadmin.getMachParm(mchId);
                if (mchParm != null) dbDomain = mchParm.getDbDomain();

                if (StringTool.isNullOrEmpty(dbDomain)) {
                    // The global admin domain is the last resort; if it is empty too, code 15000
                    // is raised.
                    dbDomain = esadmin.getDbDomain();
                    if (StringTool.isNullOrEmpty(dbDomain)) {
                        throw new BaseException("15000");
                    }
                }
            }

        }
        return dbDomain;

    }

    public String routeDataSource(ESAdmin esadmin, String dbDomainId, String tpUserId, String dtaName,
        String serviceName) throws BaseException {
        String dataSource = null;
        // A domain id absent from the admin map raises code 10000 with a message naming the
        // domain.
        DBDomain dbDomain = esadmin.getDbDomainMap().get(dbDomainId);
        if (dbDomain == null) {
            throw new BaseException("10000", new Object[] { dbDomainId + "数据域未定义" });
        }
        ArrayList<String> dsList = dbDomain.getDataSoucreList();
        // An empty source list yields null, which getDataSourceName and getDataSource turn into
        // code 15000.
        if (dsList.size() == 0) {
            return null;
        }
        if (dsList.size() == 1) {
            return dsList.get(0);
        }
        // 先按DTA的路由表匹配，未匹配再用全局路由表
        DtaParm dtapram = esadmin.getDtaParm(dtaName);
        // With two or more sources, a DtaParm must exist for dtaName, since its route list is read
        // directly.
        ArrayList<DBRoute> dbRouteList = dtapram.getDbRoutelist();

        // A null result from the DTA's own table, whether from no route, no entrance or no match,
        // triggers a second search of the global route table.
        dataSource = getDataSource(dbRouteList, dbDomainId, tpUserId, dtaName, serviceName);
        if (dataSource == null) {
            dbRouteList = esadmin.getDbRoutelist();
            dataSource = getDataSource(dbRouteList, dbDomainId, tpUserId, dtaName, serviceName);
        }

        return dataSource;
    }

    /**
     * Returns null for a null or empty table, when no route fits, when the chosen route has no
     * entrances, or when no entrance matches.
     */
    private String getDataSource(ArrayList<DBRoute> dbRouteList, String dbDomainId, String tpUserId, String dtaName,
        String serviceName) {
        String dataSource = null;
        DBRoute route = null;
        if (dbRouteList == null || dbRouteList.size() == 0) {
            return null;
        }
        // A null service name becomes "" so Pattern.matches can run; a svcExpr of ".*" then still
        // matches.
        if (serviceName == null) {
            serviceName = "";
        }
        boolean result = false;
        ArrayList<DBEntrance> entranceTab = null;
        for (DBRoute dbRoute : dbRouteList) {
            // Routes for other domains are skipped. The first route whose svcExpr matches the
            // whole service name wins, because Pattern.matches needs a full match.
            if (!dbDomainId.equals(dbRoute.getDbDomain())) {
                continue;
            }

            result = Pattern.matches(dbRoute.getSvcExpr(), serviceName);
            if (result) {
                entranceTab = dbRoute.getEntranceTab();
                route = dbRoute;
                break;
            }
        }
        if (route == null) return null;
        String expr = route.getRouteExpr();
        // The route expression is evaluated with the tpUserId, and the result's string form is
        // tested against each entrance in order. For example, result "3" with entrances "[0-4]"→A
        // and "[5-9]"→B selects A.
        Object svcResult = Expr.calc(expr, tpUserId, 0);
        entranceTab = route.getEntranceTab();
        if (entranceTab == null || entranceTab.size() == 0) {
            TrcLog.log(trcLogName, "entranceTab == null", new Object[0]);
            return dataSource;
        }
        String svcResultStr = svcResult.toString();

        // The first matching entrance decides and later ones are ignored; each comparison is
        // written to the trace log.
        for (DBEntrance entrance : entranceTab) {
            TrcLog.log(trcLogName, entrance.getMatchExpr() + "***********" + svcResultStr, new Object[0]);
            result = Pattern.matches(entrance.getMatchExpr(), svcResultStr);
            if (result) {
                dataSource = entrance.getDataSource();
                break;
            }
        }
        return dataSource;
    }
}
