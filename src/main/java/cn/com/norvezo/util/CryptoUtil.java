/*
 * Encrypts attachment files in place with Triple DES (DESede, ECB, PKCS5 padding) using a key
 * serialized to a file, and decrypts them to a copy one folder up for temporary use. encryptFile
 * and deleteEncrytFile do nothing, and decryptFile returns its input unchanged, unless the
 * eform-config crypto-attach setting is exactly "true". When no key path is given, the key is read
 * from /WEB-INF/lib/key.bin under the application path, a file createKey can write.
 * encryptAttachFolder passes each file one level below the subfolders of the configured attach
 * path to encryptFile.
 */
package cn.com.norvezo.util;

import cn.com.norvezo.frame.FrameData;

import com.sun.crypto.provider.SunJCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;

/**
 * 对项目的附件文件进行加密存储，使用时，临时解密成原来的附件名称，使用完毕后，进行删除。
 * 提供接口
 * 加密文件： encryptFile（String filepath）
 * 解密文件： decryptFile(File)
 * 删除文件： deleteEncrytFile(File)
 */
public class CryptoUtil {

	/**
	 * 生成key，放在目录中进行保存
	 * @throws Exception 
	 */
	public static void createKey(String keyFile) throws Exception{
		// Registers the SunJCE provider at top priority so the DESede lookups below resolve to it.
		Security.insertProviderAt(new SunJCE(), 1);
		KeyGenerator kg = KeyGenerator.getInstance("DESede");
		kg.init(new SecureRandom());
		Key key = kg.generateKey();
		
		// The whole Key object is Java-serialized, so getKey must read it back with an
		// ObjectInputStream.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(keyFile));
		oos.writeObject(key);
		oos.close();
		System.out.println("成功生成密钥文件");
	}
	/**
	 * 获得key值
	 * @param keyFile
	 * @return
	 * @throws Exception
	 */
	public static Key getKey(String keyFile) throws Exception{
		InputStream is = null;
		// A null or empty path falls back to the default key location under the application root.
		if(keyFile==null||keyFile.equals("")){
			is = new FileInputStream(FrameData.getInstance().getRealPath()+"/WEB-INF/lib/key.bin");
		}else{
			//读入密钥
			is = new FileInputStream(keyFile);
		}
		if(is==null) throw new Exception("密钥文件不存在，请校对/WEB-INF/lib/key.bin文件是否存在！");
		ObjectInputStream ois = new ObjectInputStream(is);
		Key key = (Key)ois.readObject();
		is.close();
		ois.close();
		return key;
	}
	/**
	 * 对数据进行加密操作
	 * @param k
	 * @param data
	 * @throws Exception
	 */
	public static byte[] doEncrypt(Key k, byte[] data) throws Exception {
		// With PKCS5 padding, output length is the input rounded up to the next multiple of 8
		// bytes, with a full block added when already aligned, e.g. 20 bytes give 24 and 16 bytes
		// give 24.
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, k);
		byte[] raw = c.doFinal(data);
		return raw;
	}
	/**
	 * 对输入流进行解密操作，数据块长度不合法时返回null
	 * @param k
	 * @param in
	 * @throws Exception
	 */
	public static InputStream doDecrypt(Key k, InputStream in) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, k);
		
		// Reads the whole stream into memory before decrypting, so file size is bounded by the
		// heap.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] tmpbuf = new byte[1024];
		int count = 0;
		while ((count = in.read(tmpbuf)) != -1) {
		     bout.write(tmpbuf, 0, count);
		}
		in.close();
		byte[] orgData = bout.toByteArray();
		
		byte[] raw = null;
		try{
			// Input whose length is not a multiple of 8, such as a file that was never encrypted,
			// fails here and yields null; other failures, like bad padding from a wrong key,
			// propagate as exceptions.
			raw = c.doFinal(orgData);
		}catch(IllegalBlockSizeException e){
			return null;
		}
		
		ByteArrayInputStream bin=new ByteArrayInputStream(raw);
		return bin;
	}

	public static void encryptFile(String srcFile) throws Exception{
		String str = FrameData.getInstance().getConfigItem("eform-config","config","crypto-attach");
		if(str==null||!str.equals("true")) return;
		
		Security.insertProviderAt(new SunJCE(), 1);
		
		File file = new File(srcFile); 
		FileInputStream in = new FileInputStream(file);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] tmpbuf = new byte[1024];
		int count = 0;
		while ((count = in.read(tmpbuf)) != -1) {
		     bout.write(tmpbuf, 0, count);
		}
		in.close();
		bout.flush();
		bout.close();
		byte[] orgData = bout.toByteArray();
		
		// Encryption overwrites the source file with the cipher text, so calling it twice on the
		// same file encrypts it twice.
		Key k = getKey("");
		byte[] raw = doEncrypt(k, orgData);
		
		file = new File(srcFile);
		FileOutputStream out = new FileOutputStream(file);
		out.write(raw);
		out.flush();
		out.close();
		raw = null;
		System.out.println("加密文件:"+file.getAbsolutePath());
	}
	
	public static File decryptFile(File src) throws Exception{
		String str = FrameData.getInstance().getConfigItem("eform-config","config","crypto-attach");
		if(str==null||!str.equals("true")){
			return src;
		}
		Security.insertProviderAt(new SunJCE(), 1);
		
		FileInputStream fis = new FileInputStream(src);
		
		Key k = getKey("");
		InputStream raw = doDecrypt(k, fis);
		// Null means the file could not be decrypted, and is passed on to the caller.
		if(raw==null){
			fis.close();
			return null;
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] tmpbuf = new byte[1024];
		int count = 0;
		while ((count = raw.read(tmpbuf)) != -1) {
		     bout.write(tmpbuf, 0, count);
		}
		raw.close();
		fis.close();
		byte[] orgData = bout.toByteArray();
		bout.flush();
		bout.close();
		
		// The plain copy goes to the parent of the file's folder under the same name, e.g.
		// attach/2/a.doc is written as attach/a.doc, replacing any file already there.
		File file = new File(src.getParent()+"/../"+src.getName());
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(orgData);
		fos.flush();
		fos.close();
		orgData = null;
		System.out.println("解密文件:"+file.getAbsolutePath());
		
		return (new File(file.getAbsolutePath()));
	}
	
	public static void deleteEncrytFile(File f){
		String str = FrameData.getInstance().getConfigItem("eform-config","config","crypto-attach");
		if(str==null||!str.equals("true")) return;
		
		// Deletes only when encryption is on, matching decryptFile, which returns the stored file
		// itself when it is off, so that file is never removed then.
		f.delete();
	}
	public static void encryptAttachFolder() throws Exception{
		String str = FrameData.getInstance().getConfigItem("eform-config","config","attach-path");
		
		// listFiles returns null when the path is missing or not a folder.
		File[] files = (new File(str)).listFiles();
		if(files==null)return;//操作出现异常情况
		for(int i=0;i<files.length;i++){
			// Only files one level down inside subfolders are passed on; files directly in the
			// attach path and deeper levels are skipped.
			if(files[i].isDirectory()){
				File[] fs = files[i].listFiles();
				for(int j=0;j<fs.length;j++){
					if(!fs[j].isDirectory()){
						encryptFile(fs[j].getAbsolutePath());
					}
				}
			}
		}
	}
	
	
	public static void main(String[] args) throws Exception{	
	}
}
