package com.seltaza.starring.data.ibatis;

import com.seltaza.starring.exception.BaseException;

import java.util.List;

import org.apache.ibatis.exceptions.IbatisException;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.jdbc.support.JdbcAccessor;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 数据库IBatis操作核心实现模板类。
 */
public class IBatis3DaoTemplate extends JdbcAccessor {

	/**
	 * The factory opens new sessions and is also the key under which a transaction-bound session
	 * is looked up.
	 */
	private SqlSessionFactory sessionFactory;

	/**
	 * Returns the session already bound to the current Spring transaction for this factory, if
	 * there is one. Otherwise it opens a new session.
	 */
	public SqlSession openSession() {
		// 优先使用当前事务绑定的会话
		SqlSession session = (SqlSession) TransactionSynchronizationManager.getResource(sessionFactory);
		// A new session is opened only when no session is bound under this factory on the current
		// thread.
		if (session == null) {
			session = this.sessionFactory.openSession();
		}
		return session;
	}

	public IBatis3DaoTemplate(SqlSessionFactory factory) {
		this.sessionFactory = factory;
	}

	public void setSessionFactory(SqlSessionFactory factory) {
		this.sessionFactory = factory;
	}

	/**
	 * 执行数据库查询操作。
	 * 
	 * 
	 * @param sqlSessionCallback
	 *            自定义SQL语句的回调类
	 * @return 查询结果集list
	 * @throws BaseException
	 */
	public List executeFind(SqlSessionCallback sqlSessionCallback) throws BaseException {
		return (List) execute(sqlSessionCallback);
	}

	/**
	 * 执行SQL语句的基础方法。
	 * 
	 * 
	 * @param sqlSessionCallback
	 *            自定义SQL语句的回调类
	 * @return 执行结果只能为类型Object
	 * @throws BaseException
	 */
	public Object execute(SqlSessionCallback sqlSessionCallback) throws BaseException {
		// execute closes a session that openSession newly opened in its finally block, whether the
		// callback returns or throws. A transaction-bound session is left open.
		SqlSession session = openSession();
		Object result = null;
		try {
			result = sqlSessionCallback.doInSqlSession(session);
		} catch (BaseException ex) {
			throw ex;
		} finally {
			if (session != null && session != TransactionSynchronizationManager.getResource(sessionFactory)) {
				session.close();
			}
		}
		return result;
	}

	/**
	 * 删除数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @return 删除的数据条数int
	 * @throws BaseException
	 */
	public int delete(String statement) throws BaseException {
		return delete(statement, null);
	}

	/**
	 * 删除数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @return 删除的数据条数int
	 * @throws BaseException
	 */
	public int delete(final String statement, final Object param) throws BaseException {
		return (Integer) this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				// A null statement id is rejected with 15507 before any SQL runs. The same code is
				// used for every null-argument check in this class.
				if (statement == null) {
					throw new BaseException("15507");
				}
				try {
					// A null parameter selects the overload that takes no parameter object.
					if (param != null) {
						return session.delete(statement, param);
					} else {
						return session.delete(statement);
					}
				} catch (IbatisException ex) {
					// The IbatisException is wrapped with an operation-specific code: 15505 for
					// delete, 15504 for update, 15503 for insert and 15506 for all queries.
					throw new BaseException("15505", ex, new Object[] {});
				}
			}
		});
	}

	/**
	 * 更新数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @return 更新的数据条数int
	 * @throws BaseException
	 */
	public int update(final String statement, final Object param) throws BaseException {
		return (Integer) this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				if (statement == null) {
					throw new BaseException("15507");
				}
				try {
					if (param != null) {
						return session.update(statement, param);
					} else {
						return session.update(statement);
					}
				} catch (IbatisException ex) {
					throw new BaseException("15504", ex, new Object[] {});
				}
			}
		});
	}

	/**
	 * 更新数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @return 更新的数据条数int
	 * @throws BaseException
	 */
	public int update(String statement) throws BaseException {
		return this.update(statement, (Object) null);
	}

	/**
	 * 插入数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * 
	 * @return 插入的数据条数int
	 * @throws BaseException
	 */
	public int insert(final String statement, final Object param) throws BaseException {
		return (Integer) this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				if (statement == null) {
					throw new BaseException("15507");
				}
				try {
					if (param != null) {
						return session.insert(statement, param);
					} else {
						return session.insert(statement);
					}
				} catch (IbatisException ex) {
					throw new BaseException("15503", ex, new Object[] {});
				}
			}
		});
	}

	/**
	 * 插入数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @return 插入的数据条数int
	 * @throws BaseException
	 */
	public int insert(String statement) throws BaseException {
		return this.insert(statement, (Object) null);
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @param bounds
	 *            用于分页，一页需要查询的结果数目等
	 * @return 查询的结果集list
	 * @throws BaseException
	 */
	public List selectList(final String statement, final Object param, final RowBounds bounds) throws BaseException {
		return this.executeFind(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				try {
					if (statement == null) {
						throw new BaseException("15507");
					}
					// This dispatches on which of bounds and param are present. When bounds is
					// given without param, an explicit null parameter is passed.
					if (bounds != null && param != null) {
						return session.selectList(statement, param, bounds);
					} else if (bounds != null) {
						return session.selectList(statement, null, bounds);
					} else if (param != null) {
						return session.selectList(statement, param);
					} else {
						return session.selectList(statement);
					}
				} catch (IbatisException ex) {
					throw new BaseException("15506", ex, new Object[] {});
				}
			}
		});
	}

	/**
	 * 查询数据基础方法，可指定查询的开始行，和需要查询的数据条数
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @param skip
	 *            查询数据的起始位置
	 * @param max
	 *            需要获取的数据条数
	 * @return 查询的结果集list
	 * @throws BaseException
	 */
	public List selectList(String statement, Object param, int skip, int max) throws BaseException {
		// RowBounds skips skip rows and returns at most max rows. For example, skip 20 and max 10
		// yields rows 21 to 30.
		return this.selectList(statement, param, new RowBounds(skip, max));
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @return 查询的结果集list
	 * @throws BaseException
	 */
	public List selectList(String statement, Object param) throws BaseException {
		return this.selectList(statement, param, (RowBounds) null);
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @return 查询的结果集list
	 * @throws BaseException
	 */
	public List selectList(String statement) throws BaseException {
		return this.selectList(statement, null, (RowBounds) null);
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @param bounds
	 *            用于分页，一页需要查询的结果数目和起始位置等
	 * @param handler
	 *            用于处理查询到的结果集
	 * @throws BaseException
	 */
	public void select(final String statement, final Object param, final RowBounds bounds, final ResultHandler handler)
			throws BaseException {
		// These arguments are checked before a session is opened, so invalid input never opens a
		// session.
		if (statement == null || handler == null) {
			throw new BaseException("15507");
		}
		this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				try {
					if (bounds != null) {
						session.select(statement, param, bounds, handler);
					} else {
						session.select(statement, param, handler);
					}
					// Rows reach the caller only through the handler, so this always returns null.
					return null;
				} catch (IbatisException ex) {
					throw new BaseException("15506", ex, new Object[] {});
				}

			}
		});
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @param handler
	 *            用于处理查询到的结果集
	 * @throws BaseException
	 */
	public void select(String statement, Object param, ResultHandler handler) throws BaseException {
		this.select(statement, param, null, handler);
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @return 返回的结果只有一行数据的Object类对象
	 * @throws BaseException
	 */
	public Object selectOne(String statement) throws BaseException {
		return this.selectOne(statement, (Object) null);
	}

	/**
	 * 查询数据基础方法。
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param param
	 *            传入参数的实体类
	 * @return 返回的结果只有一行数据的Object类对象
	 * @throws BaseException
	 */
	public Object selectOne(final String statement, final Object param) throws BaseException {
		// The statement id is checked here, before a session is opened. Insert, update and delete
		// check it inside the callback instead.
		if (statement == null) {
			throw new BaseException("15507");
		}
		return this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				try {
					if (param != null) {
						return session.selectOne(statement, param);
					} else {
						return session.selectOne(statement);
					}
				} catch (IbatisException ex) {
					throw new BaseException("15506", ex, new Object[] {});
				}

			}
		});
	}

	/**
	 * 批量更新数据基础方法
	 * 
	 * 
	 * @param statement
	 *            SQLMaP中的id
	 * @param listParam
	 *            传入批量更新所对应参数的list
	 * @return 参数list不为空时返回所用会话，否则返回null
	 * @throws BaseException
	 */
	public Object batchUpdate(final String statement, final List listParam) {
		// A null statement id is rejected with 15507 before a session is opened.
		if (statement == null) {
			throw new BaseException("15507");
		}
		return this.execute(new SqlSessionCallback() {
			public Object doInSqlSession(SqlSession session) throws BaseException {
				if (listParam != null) {
					return session;
				} else {
					return null;
				}
			}
		});
	}
}
