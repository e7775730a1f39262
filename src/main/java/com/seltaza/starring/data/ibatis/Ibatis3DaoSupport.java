package com.seltaza.starring.data.ibatis;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.dao.support.DaoSupport;

/**
 * 数据库IBatis操作dao层基础类。
 * 
 * Spring配置时注入 sqlSessionFactory（Ibatis3SessionFactory 产生的 SqlSessionFactory）
 * 或直接注入 template，子类通过 getTemplate() 执行数据库操作。
 */
public abstract class Ibatis3DaoSupport extends DaoSupport {

	/** 数据库操作模板 */
	private IBatis3DaoTemplate template;

	/**
	 * 设置会话工厂，并据此建立操作模板。
	 * 
	 * @param sqlSessionFactory
	 *            MyBatis会话工厂
	 */
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		this.template = new IBatis3DaoTemplate(sqlSessionFactory);
	}

	/**
	 * 设置数据库操作模板。
	 * 
	 * @param template
	 *            操作模板
	 */
	public void setTemplate(IBatis3DaoTemplate template) {
		this.template = template;
	}

	/**
	 * 获取数据库操作模板。
	 * 
	 * @return 操作模板
	 */
	public IBatis3DaoTemplate getTemplate() {
		return template;
	}

	/**
	 * 属性设置完成后检查：必须有会话工厂或操作模板。
	 */
	@Override
	protected void checkDaoConfig() throws IllegalArgumentException {
		if (template == null) {
			throw new IllegalArgumentException("Property 'sqlSessionFactory' or 'template' is required");
		}
	}
}
