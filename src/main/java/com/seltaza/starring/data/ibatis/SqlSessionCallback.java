package com.seltaza.starring.data.ibatis;

import com.seltaza.starring.exception.BaseException;

import org.apache.ibatis.session.SqlSession;

/**
 * 数据库操作回调函数类的抽象接口。
 */
public interface SqlSessionCallback {

	/**
	 * 进行数据库操作的抽象接口。 由用户自定义类实现该接口方法的实现。
	 * 
	 * @param session
	 *            当前数据库会话
	 * @return 操作结果
	 * @throws BaseException
	 */
	public Object doInSqlSession(SqlSession session) throws BaseException;
}
