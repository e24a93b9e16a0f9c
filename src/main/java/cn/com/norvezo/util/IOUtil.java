/*
 * Static file helpers for listing subdirectories, creating and checking directories, writing and
 * reading text in the default charset or UTF-8, deleting a tree, copying files and reading a
 * stream. Most helpers print failures to standard output and return, while copyFile and
 * readInputStream throw them to the caller.
 */
package cn.com.norvezo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class IOUtil {
	/**
	 * Counts the subdirectories first to size the array and then fills in their names in a second
	 * pass. Returns null when the path cannot be listed or holds no subdirectories, never an empty
	 * array.
	 */
	public static String[] getSubDirs(String sDir){
		String[] ret=null;
		File baseDir =new File(sDir);
		File[] tmp=baseDir.listFiles();
		int n =0;
		if(tmp==null){
			System.out.println("【警告】目录"+sDir+"是空目录！");
			return null;
		}
		for(int i =0;i<tmp.length;i++){
			if(tmp[i].isDirectory())  n++;
		}
		if(n==0) return null;
		else {
			ret = new String[n];
			n=0;
			for(int i =0;i<tmp.length;i++){
				if(tmp[i].isDirectory()){
					ret[n] = tmp[i].getName();
					n++;
				}
			}
		}
		return ret;
	}
	
	public static void mkDirectory(String strDir) {
		File f = new File(strDir);
		// Creates missing parents as well; the result is ignored.
		f.mkdirs();
	}
	public static boolean  bIsExist(String strDir) {
		File f = new File(strDir);
		return f.exists();
	}
	
	/**
	 * Replaces any existing content with the text plus a line separator, in the default charset;
	 * returns false after printing the error.
	 */
	public static boolean writeFile(String strDir,String strFileName,String strContent) {
	    File f = new File(strDir);
		if(!f.exists()) f.mkdirs();
		f=new File(strDir+"/"+strFileName);	
		try {
			if(!f.exists()) f.createNewFile(); 
			FileWriter fDest=new FileWriter(f);
			PrintWriter myFile=new PrintWriter(fDest);
			myFile.println(strContent);
			fDest.close();
			myFile.flush();
			myFile.close();
			f=null;myFile=null;fDest=null;
			System.out.println("写文件："+strDir+"/"+strFileName+"成功！");
			return true;
		}
		catch( Exception e ){
			System.out.println("写文件："+strDir+"/"+strFileName+"失败:"+e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same steps as writeFile but encodes in UTF-8 and reports failure only by printing.
	 */
	public static void writeUTF8File(String strDir,String strFileName,String strContent) {
	    File f = new File(strDir);
		if(!f.exists()) f.mkdirs();
		f=new File(strDir+"/"+strFileName);	
		try {
			if(!f.exists()) f.createNewFile(); 
			OutputStreamWriter fDest=new OutputStreamWriter(new FileOutputStream(strDir+"/"+strFileName),"UTF-8");
			PrintWriter myFile=new PrintWriter(fDest);
			myFile.println(strContent);
			fDest.close();
			myFile.flush();
			myFile.close();
			f=null;myFile=null;fDest=null;
			System.out.println("写文件："+strDir+"/"+strFileName+"成功！");
		}
		catch( Exception e ){
			System.out.println("写文件："+strDir+"/"+strFileName+"失败:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes with the default charset; on failure returns whatever was read so far, possibly "".
	 */
	public static String readTextFile(String strFileName){
    	StringBuffer sb = new StringBuffer();
    	FileReader reader = null;
    	try{
    		reader = new FileReader(strFileName);
    	    char[] charbuf = new char[4096];
    	    int i = 0; 	    
    	    for(i=reader.read(charbuf);i>0;i=reader.read(charbuf)){
    	    	sb.append(charbuf,0,i);
    	    }
    	    reader.close();
    	    charbuf = null;
    	    reader = null;
    	}catch(Exception ex){
    		System.out.println("读取文件"+strFileName+"失败！");
    		ex.printStackTrace();
    	}finally{
    		try{ if(reader!=null) reader.close(); }catch(Exception e){}
    	}
        return sb.toString();
	}
	public static String readUTF8File(String strFileName){
	    StringBuffer sb = new StringBuffer();
	    FileInputStream fis = null;
	    try{
			fis = new FileInputStream(strFileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// Every line, the last one included, ends with "\r\n" whatever the file used: "a\nb"
			// becomes "a\r\nb\r\n".
			while ((line = br.readLine()) != null) {
			    sb.append(line);
			    sb.append("\r\n");
			}
			br.close();
			isr.close();
			fis.close();
	    }catch(Exception e){
	        System.out.println("读取文件"+strFileName+"失败："+e.getMessage());
			e.printStackTrace();
	    }finally{
	    	try{ if(fis!=null) fis.close(); }catch(Exception e){}
	    }
	    return sb.toString();
	}
    public static void deleteDirectory(File dir){
	    if ((dir == null) || !dir.isDirectory() || !dir.exists()) {
		System.out.println(dir + " 不存在或不是目录. ");
		return;
	    }
	    File[] entries = dir.listFiles();
	    int sz = entries.length;
	    for (int i = 0; i < sz; i++) {
		// Children go first because File.delete removes only empty directories; failed deletes are
		// ignored.
		if (entries[i].isDirectory()) deleteDirectory(entries[i]);
		else entries[i].delete();
	    }
	    dir.delete();
    }
	/**
	 * Copies only the regular files directly inside fromDir and skips subdirectories. mkdir makes
	 * just the last level, so toDir's parent must exist. The first failure is printed and stops
	 * the copy.
	 */
	public static void copyDirectoryfile(String fromDir,String toDir){ 
	    FileInputStream input = null;
	    FileOutputStream output = null;
	    try{
	        File f = new File(fromDir);
			if(!f.exists()){
				System.out.println("源文件夹："+fromDir+"不存在，无法进行目录拷贝！");
				return;
			}
			File myFilePath=new File(toDir);   
			if(!myFilePath.exists()) myFilePath.mkdir();
			File[] file=f.listFiles();
			for(int i=file.length-1;i>=0;i--){      
				if(file[i].isFile()){
					input = new FileInputStream(file[i]);   
					output = new FileOutputStream(toDir+"/"+file[i].getName());   
					byte[] b=new byte[1024*5];              
					int len;   
					while((len=input.read(b))!=-1){   
						output.write(b,0,len);   
					}   
					output.flush();
					output.close();   
					input.close();    
					b=null;
					input=null;output=null;
				}
			}
	    }
		catch(Exception e){
			e.printStackTrace();
		} 
		finally{
			try{ if(input!=null) input.close(); }catch(Exception e){}
			try{ if(output!=null) output.close(); }catch(Exception e){}
		}
	}
    public static void copyFile( String strSource,String strDest) throws Exception {
	System.out.println("拷贝文件："+strSource+"-->"+strDest);
	File fSource = new File(strSource);
	if(!fSource.exists()) {
	    System.out.println("源文件："+strSource+"不存在！");
	    // A missing source is only printed; I/O errors after that are thrown.
	    return;
	}
	FileInputStream input = new FileInputStream(fSource);
	FileOutputStream output = null;
	try {
		output = new FileOutputStream(new File(strDest));   
		byte[] b=new byte[1024];              
		int len;   
		while((len=input.read(b))!=-1){   
		    output.write(b,0,len);   
		}   
		output.flush();
		output.close();   
		input.close();    
		b=null;
		// Nulling the streams after a normal close keeps the finally block from closing them
		// again.
		input=null;output=null;
	} finally {
	    if(output!=null) output.close();
	    if(input!=null) input.close();
	}
    }
    /**
     * Decodes with the default charset, ends every line with "\n" and closes the given stream.
     */
    public static String readInputStream(InputStream is) throws Exception {
	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	StringBuffer sb = new StringBuffer();
	String line = "";
	while ((line = br.readLine()) != null) sb.append(line).append("\n");
	is.close();
	br.close();
	return sb.toString();
    }
    /**
     * Prints the text of one fixed file through readInputStream.
     */
    public static void main(String[] args) throws Exception {
        FileInputStream is = new FileInputStream(new File("d:/level2.jsp"));
	System.out.println(readInputStream(is));
    }
}
