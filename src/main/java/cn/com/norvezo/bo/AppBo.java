/*
 * Routes database work from Command objects, plain SQL strings and field maps to an AppDAO,
 * filling in data-source details from the FrameData singleton. Map-based insert and update build a
 * Command through constructCmd, whose form keys carry a "$" prefix, and then fall through to the
 * Command-based methods. When a sequence name is given, insert first draws the primary key from
 * the key table. Data-source names are normalised by getJNDIName, whose prefix is fixed on its
 * first call and then reused by getNextKeyValue, checkKeyTable and getDbEntity. Key counters for
 * all data sources are kept in the default data source, with keys for other sources stored as
 * "name|key".
 */
package cn.com.norvezo.bo;

import cn.com.norvezo.database.AppDAO;
import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.frame.frameImp;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.DbEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 功能：对数据库操作的BO逻辑类，由于没有进行事务处理，所以适合于查询等处理\n
 * @See AppDAO
 */
public final class AppBo extends BusinessObject {
    /**
     * Set only by setDefaultDSN(DbEntity). When it is non-null, the map-based insert and update
     * reuse this same object and overwrite its table, pKey, nextKey, clob and blob on each call.
     */
    private DbEntity dbEntity = null;

    /**
     * Frame configuration singleton, shared by all instances and by the static helpers. Fallback
     * data source, database type and LOB connection settings are read from it.
     */
    private static FrameData fd = FrameData.getInstance();

    /**
     * Data source used by the SQL-string methods (query, runSQL, prepare* and the key-value
     * accessors). It starts as the frame default and is normalised through getJNDIName only when
     * set via setDefaultDSN(String).
     */
    private String defaultDSN;
    
    // 默认数据源的JNDI前缀，首次调用getJNDIName时确定
    private static String PRE_JNDI = null;

    /**
     * Each AppBo owns its own AppDAO; getNextKeyValue creates a separate one for each call.
     */
    private AppDAO dao = new AppDAO();

    public AppBo() {
        defaultDSN = fd.getDefaultDSN();
    }
    
    /**
     * Example: with a frame default of "java:/MainDS", passing "OrderDS" stores "java:/OrderDS",
     * while null or empty falls back to the frame default.
     */
    public void setDefaultDSN(String dsn) {
        defaultDSN = getJNDIName(dsn);
    }
    
    /**
     * Keeps a reference to the caller's entity, so normalising defaultDS here changes the caller's
     * object, and later map-based insert or update calls change it further.
     */
    public void setDefaultDSN(DbEntity de) {
        this.dbEntity = de;
        dbEntity.defaultDS = getJNDIName(dbEntity.defaultDS);
    }

    public CommandVo query(Command cmd) throws Exception {
        // When getData() on the frameImp singleton reports true, the query is refused with an
        // exception before the DAO is reached. The same guard sits on both prepareQuery(Command)
        // forms and on prepareQuery(String, String[]).
        if (frameImp.getInstance().getData()){
            throw new Exception("CHX-EAI平台演示过期！！！！！！！！");
        }
        CommandVo cmdvo = dao.doQuery(cmd);
        return cmdvo;
    }

    public CommandVo prepareQuery(Command cmd) throws Exception {
        if (frameImp.getInstance().getData()){
            throw new Exception("CHX-EAI平台演示过期！！！！！！！！");
        }
        // The single-argument form always passes enableMass=false.
        CommandVo cmdvo = dao.doPrepareQuery(cmd, false);
        return cmdvo;
    }

    public CommandVo prepareQuery(Command cmd, boolean enableMass)
            throws Exception {
        if (frameImp.getInstance().getData()){
            throw new Exception("CHX-EAI平台演示过期！！！！！！！！");
        }
        CommandVo cmdvo = dao.doPrepareQuery(cmd, enableMass);
        return cmdvo;
    }

    public CommandVo add(Command cmd) throws Exception {
        // does nothing !!!
        CommandVo vo = new CommandVo();
        vo.setCommand(cmd);
        return vo;
    }

    public CommandVo undefineMethod(Command cmd) throws Exception {
        // does nothing !!!
        CommandVo vo = new CommandVo();
        vo.setCommand(cmd);
        return vo;
    }

    public CommandVo insert(Command cmd) throws Exception {
         // 判断是否指定Sequence
        if (cmd.dbEntity.nextKey != null && !cmd.dbEntity.nextKey.trim().equalsIgnoreCase("")) {
            String nextKey = getNextKeyValue(cmd.dbEntity.defaultDS, cmd.dbEntity.nextKey);
            // The key is stored under "$" + pKey, the same prefix constructCmd gives every form
            // field; for example, pKey "ID" becomes "$ID". It is also placed in mapReturnForm.
            cmd.mapFormData.put("$" + cmd.dbEntity.pKey, nextKey);
            cmd.mapReturnForm.put("$" + cmd.dbEntity.pKey, nextKey);
        }
        CommandVo cmdvo = dao.doInsert(cmd);
        return cmdvo;
    }
    
    public CommandVo delete(Command cmd) throws Exception {
        CommandVo cmdvo = dao.doDelete(cmd);
        return cmdvo;
    }

    public CommandVo update(Command cmd) throws Exception {
        CommandVo cmdvo = dao.doUpdate(cmd);
        return cmdvo;
    }

    public void update(DbEntity en, HashMap map) throws Exception {
        if (en == null || map == null)
            throw new Exception("参数DbEntity或HashMap为空，无法调用本方法！");
        // Normalised before constructCmd, so an empty name becomes the frame default and a bare
        // name gains the JNDI prefix.
        en.defaultDS = getJNDIName(en.defaultDS);
        Command cmd = constructCmd(en, map);
        this.update(cmd);
    }
    
    public void update(HashMap map, String table, String pKey, String[] clob, String[] blob) throws Exception {
        DbEntity en = null;
        // Reuses the entity from setDefaultDSN(DbEntity) when one is present; otherwise it builds
        // one from defaultDSN. clob and blob are passed on as given, including null.
        if (dbEntity == null) {
            en = getDbEntity();
        } else {
            en = dbEntity;
        }
        en.table = table;
        en.pKey = pKey;
        en.blob = blob;
        en.clob = clob;
        Command cmd = this.constructCmd(en, map);
        this.update(cmd);
    }

    public CommandVo find(Command cmd) throws Exception {
        CommandVo cmdvo = dao.doFind(cmd);
        return cmdvo;
    }

    private HashMap lookupDictionary(String sDSN, String sSQL) throws Exception {
        // Null or empty falls back to this instance's defaultDSN; for the AppBo created inside
        // lookupDict, that is the frame default.
        if (sDSN == null || sDSN.equals(""))
            sDSN = defaultDSN;
        HashMap map = dao.Translate(sDSN, sSQL);
        return map;
    }

    public String getNextKey(String sDSN, String sKeyName) throws Exception {
        return AppBo.getNextKeyValue(sDSN, sKeyName);
    }

    /**
     * Both key-value accessors use this instance's defaultDSN, not the frame default data source
     * that getNextKeyValue always writes to.
     */
    public void setKeyValue(String sKey, int nValue) throws Exception {
        dao.setKeyValue(defaultDSN, sKey, nValue);
        return;
    }

    public int getKeyValue(String sKey) throws Exception {
        return dao.getKeyValue(defaultDSN, sKey);
    }

    public static void lookupDictEx(Command cmd, String key, String sDictFile,
            String sCatagory) throws Exception {
        if (cmd.data.isEmpty() || cmd.data.size() == 0)
            return;
        String sKey = "";
        for (int i = 0; i < cmd.data.size(); i++) {
            HashMap map = (HashMap) cmd.data.get(i);
            sKey = (String) map.get(key);
            // The category map is fetched again for every row, and a missing category leaves every
            // row unchanged.
            HashMap mapKey = fd.getDictCatagory(sDictFile, sCatagory);
            if (mapKey != null) {
                sKey = (String) mapKey.get(sKey);
                // A code with no dictionary entry, or one mapped to an empty string, keeps its
                // original value.
                if (sKey != null && !sKey.equals(""))
                    map.put(key, sKey);
            }

        }
        return;
    }

    public static void lookupDict(Command cmd, String key, String sSQL, String sField)
            throws Exception {
        if (cmd.data.isEmpty() || cmd.data.size() == 0)
            return;
        String sRet = "";
        String s = "";
        AppBo bo = new AppBo();
        // First pass collects the distinct key values into a quoted IN list, doubling any single
        // quote. For example, rows holding A, B, A give "'A','B'", and a missing value is quoted
        // as 'null'.
        for (int i = 0; i < cmd.data.size(); i++) {
            HashMap map = (HashMap) cmd.data.get(i);
            s = (String) map.get(key);
            // 单引号转义后拼入in条件
            s = "'" + String.valueOf(s).replace("'", "''") + "'";
            // Duplicates are detected by a substring search on the list built so far.
            if (sRet.indexOf(s) < 0) {
                if (sRet.length() > 0)
                    sRet += ",";
                sRet += s;
            }
        }
        // Example: sSQL "select code,name from dict" with sField "code" gives "select code,name
        // from dict where code in ('A','B')". If WHERE is found after position 0, the condition is
        // appended with " and " instead.
        if (sSQL.toUpperCase().indexOf("WHERE") > 0) {
            sRet = sSQL + " and " + sField + " in (" + sRet + ")";
        } else {
            sRet = sSQL + " where " + sField + " in (" + sRet + ")";
        }
        // The lookup runs against the command's own data source, falling back to defaultDSN when
        // that is empty.
        HashMap mapRet = bo.lookupDictionary(cmd.dbEntity.defaultDS, sRet);
        if (mapRet.isEmpty() || mapRet.size() == 0)
            return;
        // Second pass replaces each row's value with its translation; values missing from the
        // lookup result are left as they were.
        for (int i = 0; i < cmd.data.size(); i++) {
            HashMap map = (HashMap) cmd.data.get(i);
            s = (String) map.get(key);
            s = (String) mapRet.get(s);
            if (s != null)
                map.put(key, s);
        }
        return;
    }

    /**
     * Reads the key-table rows from the default data source and splits the names into two kinds:
     * plain names belonging to the default source, and "ds|key" names belonging to another source.
     * The DAO then checks and updates each group.
     */
    public void checkKeyTable() throws Exception {
        ArrayList list = dao.getKeyTable(fd.getDefaultDSN());
        if (list == null || list.size() == 0)
            return;
        HashMap map = new HashMap();
        ArrayList lstDefault = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            String[] entry = (String[]) list.get(i);
            // Blank names, and names starting with a digit or '$', are not checked.
            if (entry[0].trim().length() == 0)
                continue;
            if (entry[0].charAt(0) >= '0' && entry[0].charAt(0) <= '9')
                continue; // 数字开头的都跳过
            if (entry[0].charAt(0) == '$')
                continue; // 由$开始的也跳过
            // Example: "OrderDS|ORDER_ID" is grouped under "OrderDS", with entry[0] rewritten in
            // place to "ORDER_ID"; a name without '|' belongs to the default source.
            int nPos = entry[0].indexOf("|");
            if (nPos == -1) {
                lstDefault.add(entry);
            }
            else {
                String ds = entry[0].substring(0, nPos);
                entry[0] = entry[0].substring(nPos + 1);
                ArrayList ls = (ArrayList) map.get(ds);
                if (ls == null) {
                    ls = new ArrayList();
                    map.put(ds, ls);
                }
                ls.add(entry);
            }
        }
        // Default-source keys are checked against the default source and written back with an
        // empty prefix.
        HashMap m = dao.checkKeyTable(fd.getDefaultDSN(), lstDefault);
        dao.updateKeyTable(fd.getDefaultDSN(), "", m);
        // check关键字表中不在默认数据中得序列或编号
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            ArrayList ls = (ArrayList)map.get(key);
            // Each other group is checked against its own data source (resolved through
            // getJNDIName) but written back into the default source's key table with the "ds|"
            // prefix, the same format getNextKeyValue uses.
            m = dao.checkKeyTable(getJNDIName(key), ls);
            dao.updateKeyTable(fd.getDefaultDSN(), key + "|", m);
        }
    }

    public void insert(HashMap map, String table, String pKey, String nextKey) throws Exception {
        // Builds a fresh entity on each call, so unlike the clob/blob overload it never touches
        // the shared dbEntity; its defaultDS is normalised later in insert(DbEntity, HashMap).
        DbEntity en = new DbEntity();
        en.defaultDS = defaultDSN;
        en.table = table;
        en.pKey = pKey;
        en.nextKey = nextKey;
        this.insert(en, map);
    }
    
    public void insert(HashMap map, String table, String pKey, String nextKey, String[] clob, String[] blob)
            throws Exception {
        fd.getLobDatasource();
        DbEntity en = null;
        if (dbEntity == null)
            en = getDbEntity();
        else
            en = dbEntity;
        en.table = table;
        en.pKey = pKey;
        en.nextKey = nextKey;
        en.blob = blob;
        en.clob = clob;
        this.insert(en, map);
    }
    
    public void insert(DbEntity en, HashMap map) throws Exception {
        if (en == null || map == null)
            throw new Exception("参数DbEntity或HashMap为空，无法调用本方法！");
        en.defaultDS = getJNDIName(en.defaultDS);
        Command cmd = constructCmd(en, map);
        this.insert(cmd);
    }
    
    private Command constructCmd(DbEntity en, HashMap map) throws Exception {
        // Blank settings are filled from the frame: data source and database type from the frame
        // settings, and driver, URL, user and password from the LOB data source.
        if (en.defaultDS.equals(""))
            en.defaultDS = fd.getDefaultDSN();
        if (en.dbType.equals(""))
            en.dbType = fd.getDatabaseType();
        if (en.jdbcDriver.equals(""))
            en.jdbcDriver = fd.getLobDatasource().jdbcDriver;
        if (en.Url.equals(""))
            en.Url = fd.getLobDatasource().Url;
        if (en.user.equals(""))
            en.user = fd.getLobDatasource().user;
        if (en.password.equals(""))
            en.password = fd.getLobDatasource().password;
        // Only pKey and table are required here; nextKey may be blank.
        if (en.pKey.equals("") || en.table.equals(""))
            throw new Exception("请在参数DbEntity中设置好变量pKey/table/nextKey的值，否则无法调用本方法！");
        Command cmd = new Command();
        cmd.dbEntity = en;
        // Every map key is copied into the form data with a "$" prefix; for example, {NAME=x}
        // becomes {$NAME=x}.
        Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			cmd.mapFormData.put("$" + key, map.get(key));
		}
        return cmd;
    }
    
    /*
     * 本函数用于执行特定的查询，并不用于Web层的查询。
     * 返回值：Hashmap列表；
     * 参数说明：sSQL内含查询参数，如 select col1 from table where col2 = 'xxxx'
     */
    public ArrayList query(String sSQL) throws Exception {
        Command cmd = new Command();
        cmd.bDebug = fd.bIsDebug();
        // Asks for page 1 with 1000 rows per page from defaultDSN and returns the rows held in the
        // Command of the result.
        cmd.pageControl.currentPage = 1;
        cmd.pageControl.fromRow = 0;
        cmd.pageControl.toRow = 0;
        cmd.pageControl.rowsPerPage = 1000;
        cmd.dbEntity.defaultDS = defaultDSN;
        cmd.dbEntity.querysql = sSQL;
        // Goes through query(Command), so the frameImp guard applies here too.
        CommandVo vo = query(cmd);
        cmd = vo.getCmd();
        return cmd.data;
    }
    
    public ArrayList query(String sSQL, int nCount) throws Exception {
        Command cmd = new Command();
        cmd.bDebug = fd.bIsDebug();
        cmd.pageControl.currentPage = 1;
        cmd.pageControl.fromRow = 0;
        // nCount sets both toRow and rowsPerPage; for example, 50 gives page 1 with toRow 50 and
        // 50 rows per page.
        cmd.pageControl.toRow = nCount;
        cmd.pageControl.rowsPerPage = nCount;
        cmd.dbEntity.defaultDS = defaultDSN;
        cmd.dbEntity.querysql = sSQL;
        CommandVo vo = query(cmd);
        cmd = vo.getCmd();
        return cmd.data;
    }

    /*
     * 本函数用于执行特定的查询，并返回第一条记录，用于“已知查询结果只有一条记录”的场合。
     * 返回值：Hashmap；参数说明：sSQL内含查询参数，如 select col1 from table where col2 = 'xxxx'
     */
    public HashMap find(String sSQL) throws Exception {
        ArrayList list = query(sSQL);
        // A null or empty result returns null rather than throwing.
        if (list == null || list.size() <= 0) {
            return null;
        }
        return (HashMap) list.get(0);
    }

    public boolean dbConnected(DbEntity en) {
        // Any exception from the DAO is printed and reported as not connected.
        try {
            return dao.dbConnected(en);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void runSQL(String sSQL) throws Exception {
        dao.doCommand(defaultDSN, sSQL);
    }
    
    /*
     * 本函数用于执行特定的查询，如select * from tab where col1=? and col2=? --示例
     * 参数说明：0 SQL语句模版；1 各参数依次；
     */
    public ArrayList prepareQuery(String SQL, String[] parameter) throws Exception {
        if (frameImp.getInstance().getData()){
            throw new Exception("CHX-EAI平台演示过期！！！！！！！！");
        }
        // -1 is passed as the row limit when none is given.
        return dao.doPrepareQuery(defaultDSN, SQL, parameter, -1);
    }

    /*
     * 本函数用于执行特定的查询，如select * from tab where col1=? and col2=? --示例
     * 参数说明：0 SQL语句模版；1 各参数依次；2 最多纪录数
     */
    public ArrayList prepareQuery(String SQL, String[] parameter, int nCount) throws Exception {
        return dao.doPrepareQuery(defaultDSN, SQL, parameter, nCount);
    }

    /*
     * 本函数用于执行特定的删除，如delete from tab where col1=? -- 示例 ；
     * 参数说明：0 SQL语句模版；1 主键字段名（参数数组）；
     */
    public void prepareDelete(String SQL, String[] selected) throws Exception {
        dao.doPrepareDelete(defaultDSN, SQL, selected);
        return;
    }

    /*
     * 本函数用于执行特定的更新，如： update tab set col1=? where col1=? --示例 ；参数说明：0 SQL语句模版，如 1
     * 字段名数组；2 主键数组等；
     */
    public void prepareUpdate(String SQL, String[] parameter) throws Exception {
        dao.doPrepareUpdate(defaultDSN, SQL, parameter);
        return;
    }

    public boolean executeSQL(String SQL, String[] parameter) throws Exception {
        return dao.doExecute(defaultDSN, SQL, parameter);
    }

    /**
     * Synchronized on the class, so concurrent callers in one JVM draw keys one at a time.
     */
    public static synchronized String getNextKeyValue(String sDSN, String sKeyName)
            throws Exception {
    	// Called first, which also fixes PRE_JNDI before the replaceAll below depends on it.
    	String dsn = getJNDIName(sDSN);
        String key = sKeyName;
        AppDAO db = new AppDAO();
        // Example: with PRE_JNDI "java:/", dsn "java:/OrderDS" and key "ORDER_ID" give
        // "OrderDS|ORDER_ID"; the default source keeps the bare key name.
        if (!dsn.equals(fd.getDefaultDSN())) {
        	// key存放到默认的数据源中，以数据源名称作前缀
            key = dsn.replaceAll(PRE_JNDI, "") + "|" + sKeyName;
        }
        String value = db.getNextKey(fd.getDefaultDSN(), key);
        // A null value means the key has no counter yet. It is then seeded from getPKMaxValue on
        // the target source, registered under the same key in the default source, and that value
        // is returned.
        if (value != null)
            return value;
        value = db.getPKMaxValue(dsn, sKeyName);
        db.addKeyValue(fd.getDefaultDSN(), key, value);
        return value;    
    }
    
    public static String getJNDIName(String dsn) {
    	// The prefix is decided once, from the frame default: "java:/" when the default starts
    	// with it, otherwise empty, in which case names pass through unchanged.
    	if (PRE_JNDI == null) {
    		if (fd.getDefaultDSN().indexOf("java:/") == 0)
    			PRE_JNDI = "java:/";
    		else
    			PRE_JNDI = "";
    	}
    	if (dsn == null || dsn.equals(""))
    		return fd.getDefaultDSN();
    	// Example: prefix "java:/" turns "OrderDS" into "java:/OrderDS" and leaves "java:/OrderDS"
    	// as it is.
    	if (!PRE_JNDI.equals("")) {
    		if (dsn.indexOf(PRE_JNDI) == 0)
    			return dsn;
    		else
    			return PRE_JNDI + dsn;
    	} else {
    		return dsn;
    	}
    }
    
    private DbEntity getDbEntity() {
        DbEntity en = null;
        en = new DbEntity();
        // getJNDIName runs first, so PRE_JNDI is set before the replaceAll further down.
        en.defaultDS = getJNDIName(defaultDSN);
        // The frame default takes the LOB data source's connection settings and the frame's
        // database type.
        if (en.defaultDS.equals(fd.getDefaultDSN())) {
            en.jdbcDriver = fd.getLobDatasource().jdbcDriver;
            en.Url = fd.getLobDatasource().Url;
            en.user = fd.getLobDatasource().user;
            en.password = fd.getLobDatasource().password;
            en.dbType = fd.getDatabaseType();
            return en;
        }
        DbEntity[] ds = fd.getDatasources();
        if (ds == null) {
            System.out.println("〖CHX-EAI〗数据源" + defaultDSN + "可能不存在！");
            return en;
        }
        // Configured data sources are matched by bare name; for example, defaultDSN
        // "java:/OrderDS" is compared as "OrderDS".
        String jndiname = defaultDSN.replaceAll(PRE_JNDI, "");
        for (int i = 0; i < ds.length; i++) {
            if (jndiname.equals(ds[i].defaultDS)) {
                en.jdbcDriver = ds[i].jdbcDriver;
                en.Url = ds[i].Url;
                en.user = ds[i].user;
                en.password = ds[i].password;
                en.dbType = ds[i].dbType;
                return en;
            }
        }
        // With no match, or with no configured list, the entity carries only its data-source name.
        System.out.println("〖CHX-EAI〗数据源" + defaultDSN + "可能不存在！");
        return en;
    }
}
