/*
 * Sample DAO that hands every call to the template from its superclass; insert takes the statement
 * id from the caller, while the other methods all use the fixed statement id "id".
 */
package com.seltaza.starring.data.ibatis;

import java.util.List;

/**
 * 数据库dao层示例类。
 */
public class TestDao extends Ibatis3DaoSupport {

    public int insert(String sql, Object info) {
        return getTemplate().insert(sql, info);
    }

    public int update(Object info) {
        return getTemplate().update("id", info);
    }

    public Object selectById(String id) {
        return getTemplate().selectOne("id", id);
    }

    public List selectList(Object info) {
        return getTemplate().selectList("id", info);
    }

    public List selectList(Object info, int skip, int max) {
        return getTemplate().selectList("id", info, skip, max);
    }
}
