/*
 * Wraps one TransactionDAO, created in the constructor, and forwards inserts, updates, deletes,
 * queries, key generation and transaction control to it, printing a log line before each call.
 * Oracle setups connect with the LOB data source's JDBC driver, URL and credentials; other
 * database types connect through the default data source's JNDI name. Every method works on that
 * single DAO, so setAutoCommit, commit, rollback and close act on the same object that ran the
 * preceding statements.
 */
package cn.com.norvezo.bo;

import cn.com.norvezo.database.TransactionDAO;
import cn.com.norvezo.frame.FrameData;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseBo extends BusinessObject {
    /**
     * Set once in a constructor and used by every method; nothing replaces it afterwards.
     */
    private TransactionDAO db;

    private FrameData fd = FrameData.getInstance();

    public DatabaseBo() throws Exception {
    	// The type check ignores case and tolerates a null database type, which takes the JNDI
    	// branch.
    	if (fd.getDatabaseType() != null && fd.getDatabaseType().equalsIgnoreCase("oracle")) {
    		this.db = new TransactionDAO(fd.getLobDatasource().jdbcDriver, fd.getLobDatasource().Url, fd.getLobDatasource().user,
    				fd.getLobDatasource().password);
    	} else {
    		this.db = new TransactionDAO(getJndiName(fd.getDefaultDSN()));
    	}
    }

    /*
     * 使用LOB数据源的连接参数建立连接，传入的参数不被使用。
     */
    public DatabaseBo(String jdbcDriver, String url, String user, String pwd) throws Exception {
        this.db = new TransactionDAO(fd.getLobDatasource().jdbcDriver, fd.getLobDatasource().Url,
                fd.getLobDatasource().user, fd.getLobDatasource().password);
    }

    /*
     * 本函数用于设置事务的设定
     */
    public void setAutoCommit(boolean bAutoCommit) throws Exception {
        db.setAutoCommit(bAutoCommit);
    }

    /*
     * 本函数用于向表中增加记录
     */
    public void insert(HashMap map, String table, String pKey, String nextKey) throws Exception {
        System.out.println("〖DatabaseBo〗insert:" + table);
        // Passes null clob and blob arrays to the DAO.
        db.insert(map, table, pKey, nextKey, null, null);
    }

    /*
     * 对于拥有CLOB、BLOB字段的表进行增加操作的函数。
     */
    public void insert(HashMap map, String table, String pKey, String nextKey, String[] clob,
            String[] blob) throws Exception {
        System.out.println("〖DatabaseBo〗insert:" + table);
        db.insert(map, table, pKey, nextKey, clob, blob);
    }

    /*
     * 本函数用于执行特定的删除，如delete from tab where col1=? -- 示例 ；
     * 参数说明：0 SQL语句模版；1 主键字段名（参数数组）；
     */
    public void prepareDelete(String SQL, String[] selected) throws Exception {
        System.out.println("〖DatabaseBo〗prepareDelete:" + SQL);
        db.prepareDelete(SQL, selected);
    }

    /*
     * 更新记录
     */
    public void update(HashMap map, String table, String pKey, String[] clob, String[] blob)
            throws Exception {
        System.out.println("〖DatabaseBo〗update:" + table);
        db.update(map, table, pKey, clob, blob);
    }

    /*
     * 本函数用于执行特定的更新，如： update tab set col1=? where col1=? --示例 ；参数说明：0 SQL语句模版，如 1
     * 字段名数组；2 主键数组等；
     */
    public void prepareUpdate(String SQL, String[] parameter) throws Exception {
        System.out.println("〖DatabaseBo〗prepareUpdate:" + SQL);
        db.prepareUpdate(SQL, parameter);
    }

    public String getNextKey(String sKeyName) throws Exception {
        System.out.println("〖DatabaseBo〗getNextKey:" + sKeyName);
        return db.getNextKey(sKeyName);
    }

    /*
     * 本函数用于执行特定的查询，如select * from tab where col1=? and col2=? --示例
     * 参数说明：0 SQL语句模版；1 各参数依次；2 最多纪录数
     */
    public ArrayList prepareQuery(String SQL, String[] parameter, int nCount) throws Exception {
        System.out.println("〖DatabaseBo〗prepareQuery:" + SQL);
        return db.prepareQuery(SQL, parameter, nCount);
    }

    public ArrayList prepareQuery(String SQL, String[] parameter) throws Exception {
        System.out.println("〖DatabaseBo〗prepareQuery:" + SQL);
        // -1 is the row limit when none is given; both query(String) forms use the same call with
        // a null parameter array.
        return db.prepareQuery(SQL, parameter, -1);
    }

    /*
     * 本函数用于执行特定的查询，并不用于Web层的查询。
     * 返回值：Hashmap列表；
     * 参数说明：sSQL内含查询参数，如 select col1 from table where col2 = 'xxxx'
     */
    public ArrayList query(String sSQL) throws Exception {
        System.out.println("〖DatabaseBo〗query:" + sSQL);
        // Plain SQL goes through the prepared-query path with no parameters.
        return db.prepareQuery(sSQL, null, -1);
    }

    /*
     * 本函数用于执行特定的查询，并不用于Web层的查询。
     * 返回值：Hashmap列表；
     * 参数说明：sSQL内含查询参数，如 select col1 from table where col2 = 'xxxx'
     */
    public ArrayList query(String sSQL, int nCount) throws Exception {
        System.out.println("〖DatabaseBo〗query:" + sSQL);
        return db.prepareQuery(sSQL, null, nCount);
    }

    /*
     * 本函数用于执行SQL语句，如： update tab set col1='xxxx' where col2='yyyy' --示例 ；
     * 参数说明：sSQL内含参数
     */
    public void runSQL(String sSQL) throws Exception {
        System.out.println("〖DatabaseBo〗runSQL:" + sSQL);
        // Runs through prepareUpdate with a null parameter array.
        db.prepareUpdate(sSQL, null);
    }

    /*
     * 回滚：
     */
    public void rollback() throws Exception {
        System.out.println("〖DatabaseBo〗rollback");
        db.rollback();
    }

    /*
     * 提交：
     */
    public void commit() throws Exception {
        System.out.println("〖DatabaseBo〗commit");
        db.commit();
    }

    /*
     * 关闭；
     */
    public void close() throws Exception {
        System.out.println("〖DatabaseBo〗close");
        db.close();
    }

    /**
     * Resolves a data-source name for the JNDI branch: null or empty falls back to the frame
     * default, and an empty default is logged and yields an empty string.
     */
    private String getJndiName(String jndiName) {
        String jndi = jndiName;
        if (jndi == null || jndi.equals(""))
            jndi = fd.getDefaultDSN();
        if (jndi == null || jndi.equals("")) {
            System.out.println("〖sysframe〗JNDI数据源为空！");
            return "";
        }
        String app = fd.getAppServer();
        // "java:/" is prepended only for the jboss app server, and only when "java:" appears
        // nowhere in the name. For example, "MainDS" becomes "java:/MainDS", while
        // "java:comp/env/MainDS" is kept as it is.
        if (app != null && app.equals("jboss")) {
            if (jndi.indexOf("java:") == -1)
                return "java:/" + jndi;
            else
                return jndi;
        }
        return jndi;
    }
}
