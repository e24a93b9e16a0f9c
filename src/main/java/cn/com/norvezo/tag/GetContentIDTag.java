/*
 * JSP tag that runs a SQL query and publishes two parallel lists in page scope, under the
 * attribute names given by id and name. One list holds the id-column value of each row and the
 * other the name-column value.
 */
package cn.com.norvezo.tag;

import cn.com.norvezo.bo.AppBo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.jsp.tagext.TagSupport;

public class GetContentIDTag extends TagSupport {
	private String sql;
	private String id;
	private String name;
	private ArrayList lstID;
	private ArrayList lstContent;
	
	public void setSql(String sSql){
		this.sql = sSql;
	}
	public String getSql(){
		return this.sql;
	}
	public void setId(String sId){
		this.id = sId;
	}
	public String getId(){
		return this.id;
	}
	public void setName(String sName){
		this.name = sName;
    }
	public String getName(){
		return this.name;
	}

	public int doStartTag(){
		// Lists are rebuilt on each call, so a reused tag instance never carries rows over from an
		// earlier page.
		lstID = new ArrayList();
		lstContent = new ArrayList();
		
		try{
			AppBo bo = new AppBo();
			ArrayList list = bo.query(sql);
			System.out.println("查询结果"+list);
			if(list!=null&&list.size()>0){
				for(int i=0;i<list.size();i++){
					HashMap map = (HashMap)list.get(i);
					lstID.add(map.get(getField(map,sql,"id")));
					lstContent.add(map.get(getField(map,sql,"name")));
				}
			}
		}catch(Exception e){
			System.out.println("错误:"+sql+","+e.getMessage());
		}
		// Reached even after a query failure, so the page then gets two empty lists rather than no
		// attributes.
		pageContext.setAttribute(id,lstID);
		pageContext.setAttribute(name,lstContent);
		return SKIP_BODY;
	}
	/**
	 * 返回分析结果
	 * @param map
	 * @param sql
	 * @param sField ID/Name返回标志
	 * @return
	 */
	private String getField(HashMap map,String sql,String sField){
		String sKey1 = null;
		String sKey2 = null;
		
		// Takes the first key in HashMap order as sKey1 and the last as sKey2; with more than two
		// columns, only the last one seen ends up as sKey2.
		Iterator it = map.keySet().iterator();
		while(it.hasNext()){
			String s = (String)it.next();
			if(sKey1==null){
				sKey1 = s;
				continue;
			}else{
				sKey2 = s;
			}
		}
		// Whichever key appears earlier in the uppercased SQL is the id column and the other the
		// name column, e.g. in SELECT CODE,TITLE FROM T, CODE is at index 7 and TITLE at 12, so id
		// maps to CODE; a key not found gives -1 and counts as earliest.
		String sUpperSql = sql.toUpperCase();
		int n1 = sUpperSql.indexOf(sKey1);
		int n2 = sUpperSql.indexOf(sKey2);
		if(sField.equalsIgnoreCase("id")){
			if(n1>n2){
				return sKey2;
			}else{
				return sKey1;
			}
		}else{
			if(n1>n2){
				return sKey1;
			}else{
				return sKey2;
			}
		}
	
	}
	
}
