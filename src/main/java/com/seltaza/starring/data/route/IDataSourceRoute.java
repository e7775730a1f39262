/*
 * Routing contract that resolves, for the current DTA request, the database domain's data source
 * name or bean, its transaction manager, its default database-operation bean, and the raw
 * domain-to-source routing.
 */
package com.seltaza.starring.data.route;

import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInfo;

import javax.sql.DataSource;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * <p>数据源路由的对外接口。</p>
 */
public interface IDataSourceRoute {

    /**
     * <p>获取数据源名称</p>
     */
    String getDataSourceName(ESAdmin esadmin, DtaInfo transInvoke, String dtaName);

    /**
     * <p>获取数据源</p>
     */
    DataSource getDataSource(ESAdmin esadmin, DtaInfo transInvoke, String dtaName);

    /**
     * <p>获取事务管理器</p>
     */
    PlatformTransactionManager getTransactionManager(String dbDomain);
    /**
     * Variant in which a service name can choose the domain through its service logic when no
     * domain is given.
     */
    PlatformTransactionManager getTransactionManager(String svcName, String dbDomain);

    /**
     * <p>获取数据库操作默认类</p>
     */
    IBaseDos getBaseDos(String dbDomain);
    /**
     * Same service-aware domain choice as above, but it returns the default database-operation
     * bean instead.
     */
    IBaseDos getBaseDos(String svcName, String dbDomain);

    /**
     * <p>数据源路由</p>
     */
    String routeDataSource(ESAdmin esadmin, String dbDomain, String tpUserId, String dtaName, String serviceName);
}
