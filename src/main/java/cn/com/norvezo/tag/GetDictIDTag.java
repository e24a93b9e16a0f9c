/*
 * JSP tag that reads one dictionary category from the shared FrameData configuration and publishes
 * its codes and labels as two parallel lists in page scope, under the attribute names given by id
 * and name.
 */
package cn.com.norvezo.tag;

import cn.com.norvezo.frame.FrameData;

import java.util.ArrayList;

import javax.servlet.jsp.tagext.TagSupport;

public class GetDictIDTag extends TagSupport {
	private String file;
	private String catagory;
	private String id;
	private String name;
	private ArrayList lstID;
	private ArrayList lstContent;

	public void setFile(String sFile){
		this.file = sFile;
	}
	public String getFile(){
		return this.file;
	}
	public void setCatagory(String sCatagory){
		this.catagory = sCatagory;
	}
	public String getCatagory(){
		return this.catagory;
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
		FrameData fd = FrameData.getInstance();
		
		lstID = new ArrayList();
		lstContent = new ArrayList();

		String[][] str = fd.getDictItems(file,catagory);
		// When the lookup returns null, nothing is set in page scope, whereas an empty array still
		// publishes two empty lists.
		if (str==null)
			return SKIP_BODY;
		
		for (int i=0;i<str.length;i++){
			// Each row is read as a code in column 0 and its text in column 1.
			lstID.add(str[i][0]);
			lstContent.add(str[i][1]);
		}

		pageContext.setAttribute(id,lstID);
		pageContext.setAttribute(name,lstContent);

		return SKIP_BODY;
	}

}
