/*
 * Wraps a JDBC PreparedStatement in a dynamic proxy so each SQL execution is timed and written to
 * the database log with its parameters and results. The constructor takes a connection from the
 * DataSource, bind prepares the statement and returns the proxy, and every call on that proxy goes
 * through invoke, which forwards it to the real statement. Parameter setters are recorded in
 * propertyValue and formatted into the shared sb buffer by getTypeValue, and execute calls then
 * write one DBLog entry. commit and rollback act only when autoCommit is false, and close releases
 * the statement and connection, so callers should finish with close.
 */
package com.seltaza.starring.log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class DBExecuter implements InvocationHandler {
	private PreparedStatement preparedStatement;
	
	private Connection conn;
	
	private DataSource ds;
	
	private String sql;
	
	private String dataSourcName;
	
	boolean autoCommit = true;

	
	/**
	 * Parameter values keyed by their 1-based JDBC index; the TreeMap keeps them in index order
	 * for logging.
	 */
	private TreeMap<Integer, Object> propertyValue = new TreeMap<Integer, Object>();
	
	private StringBuffer sb = new StringBuffer();
	
	private static String trcLogName = DBExecuter.class.getSimpleName()+".log";

	/**
	 * The connection is taken at once, so each instance holds one until close is called.
	 */
	public DBExecuter(DataSource ds, String dataSourcName,boolean autoCommit) throws SQLException {
		this.conn = ds.getConnection();
		this.ds = ds;

		this.dataSourcName = dataSourcName;
		this.autoCommit = autoCommit;

	}
	
	public Object bind(String sql) throws SQLException
	{
		this.sql = sql;
		// A scroll-insensitive, read-only result set is requested so invoke can count rows with
		// last() and then rewind.
		this.preparedStatement = this.conn.prepareStatement(sql,
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		
		// When autoCommit is false, auto-commit is switched off on the connection so commit and
		// rollback control the transaction.
		if(!this.autoCommit)
		{
			this.conn.setAutoCommit(autoCommit);
		}
		
		// The proxy implements every interface of the driver's statement class, so callers can
		// cast it to PreparedStatement.
		return Proxy.newProxyInstance(this.preparedStatement.getClass()
				.getClassLoader(), this.preparedStatement.getClass()
				.getInterfaces(), this);
		
	}
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		Object result = null;
		String output = "";
		// Every call is forwarded to the statement; set*, add* and execute* calls are also
		// recorded or logged. Two-argument setters are recorded by index, and a repeated
		// index overwrites.
		if(method.getName().startsWith("set") && (args.length == 2))
		{
			this.propertyValue.put((Integer)args[0],args[1]);
			result = method.invoke(this.preparedStatement, args);
		}
		else if(method.getName().startsWith("add"))
		{
			this.getTypeValue();
			result = method.invoke(this.preparedStatement, args);
			TrcLog.log(DBExecuter.trcLogName,this.sb.toString().trim());
		}
		else if(method.getName().startsWith("execute"))
		{
			// The log entry is opened before execution; its SQL ID and element names are fixed
			// placeholders with type 6.
			DBLog log = new DBLog(this.dataSourcName,"rev",6,"rev" ,"rev");
			long start = System.currentTimeMillis();
			try
			{
			// On failure the exception is logged and rethrown to the caller.
			result = method.invoke(this.preparedStatement, args);
			}
			catch(Exception e)
			{
				this.getTypeValue();
				e.printStackTrace(BaseLog.getExpOut());
				try{
				log.writeDBLog(
						this.sql, 
						this.sb.toString().trim(),
						"",  
						false, 
						0, 
						(System.currentTimeMillis() - start));				
				this.sb.delete(0, sb.length());
			} catch(Exception ex)
			{
				this.sb.delete(0, sb.length());
			}
			// Reflection wraps the driver's exception in InvocationTargetException, so its cause
			// is rethrown to give callers the original SQLException.
			throw (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
			}
			finally
			{
				try{
				if(result != null)
				{
					StringBuffer stringBuffer = null;
					// rec becomes the row count for a query, the update count for executeUpdate or
					// the array length for executeBatch; other results, such as the Boolean from
					// execute(), leave it 0 with empty output.
					int rec = 0;
					if(result instanceof ResultSet) {
						getTypeValue();
						stringBuffer = new StringBuffer();
						ResultSet rs=(ResultSet)result;

						// last() and beforeFirst() need a scrollable ResultSet, which bind
						// requests when preparing the statement.
						rs.last();
						rec=rs.getRow();
						rs.beforeFirst();
						// Each row becomes one comma-separated line; two rows 1,a and 2,b give the
						// trimmed output 1,a then 2,b on the next line.
						while(rs.next()){
							ResultSetMetaData rsmd= rs.getMetaData();
							int count=rsmd.getColumnCount();
							for(int i=1;i<=count;i++){
								if(i!=count){
								stringBuffer.append(String.valueOf(rs.getObject(i))+",");
								}else {
								stringBuffer.append(String.valueOf(rs.getObject(i))+"\r\n");
								}
							}
						}
						stringBuffer.append("\r\n");
						// Rewinding after the dump lets the caller read the result set from its
						// first row as if untouched.
						rs.beforeFirst();
					output = stringBuffer.toString().trim();
					}
					else
					if(result instanceof Integer)
					{
						getTypeValue();
						rec = (Integer)result;

						output = String.valueOf(result)+"\r\n";
					}
					else
					if(result.getClass().isArray())
					{
						rec = Array.getLength(result);
						TrcLog.log(DBExecuter.trcLogName, rec+"");					}
					log.writeDBLog(this.sql, 
							this.sb.toString().trim(),
							output.trim(), 
							true,
							rec, 
							(System.currentTimeMillis() - start));
					TrcLog.log(DBExecuter.trcLogName, "method name is "+method.getName());
					this.sb.delete(0, this.sb.length());
					this.propertyValue.clear();
				}
				} catch(Exception e)
				{
					this.sb.delete(0, this.sb.length());
				}
			}

		}
		else
		{
			result = method.invoke(this.preparedStatement, args);
		}
		
		return result;
	}
	
	/**
	 * Appends the recorded parameters to sb as one comma-separated line; for example {1=abc, 2=5}
	 * gives abc(String),5(Integer) followed by \r\n, and types such as Short, Boolean or null get
	 * no tag.
	 */
	private void getTypeValue()
	{
		// Walks the recorded parameters in index order. Types not listed print their plain
		// value.
		int count = this.propertyValue.keySet().size();
		int i = 0;
		for(Object object : this.propertyValue.values())
		{
			i++;
			if(Integer.class.isInstance(object))
			{
				this.sb.append(object+"(Integer)");
			}
			else
			if(String.class.isInstance(object))
			{
				this.sb.append(object+"(String)");
		
			}
			else
			if(Double.class.isInstance(object))
			{
				this.sb.append(object+"(Double)");
			}
			else
			if(Float.class.isInstance(object))
			{
				this.sb.append(object+"(Float)");
		
			}
			else
			if(Long.class.isInstance(object))
			{
				this.sb.append(object+"(Long)");
		
			}
			else
			if(Byte.class.isInstance(object))
			{
				this.sb.append(object+"(Byte)");
		
			}
			else if(Character.class.isInstance(object))
			{
				this.sb.append(object+"(Character)");		

			}
			else
			{
				this.sb.append(String.valueOf(object));
			}
			if(i!=count)
			this.sb.append(",");
		}
		this.sb.append("\r\n");
	}
	
	public void commit() throws SQLException
	{
		TrcLog.log(DBExecuter.trcLogName, "autocommit is "+this.autoCommit);

		// bind turned auto-commit off only in this case, so in auto-commit mode there is nothing
		// to commit.
		if(!this.autoCommit)
		this.conn.commit();
		
	}
	
	public void rollback() throws SQLException
	{
		if(!this.autoCommit)		
		this.conn.rollback();		
	}
	
	public void close()
	{
		if((this.conn != null) && (this.ds != null))
		try {
			try
			{
				if(this.preparedStatement != null)
					preparedStatement.close();
			}
			catch(Exception e)
			{
				// 不影响当前的事务
				e.printStackTrace(BaseLog.getExpOut());			
			}
			
			// Spring's DataSourceUtils releases the connection instead of closing it outright, so
			// a connection bound to a Spring-managed transaction stays open for that transaction.
			DataSourceUtils.doReleaseConnection(this.conn, this.ds);

		} catch (SQLException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}	
	
}
