/*
 * Empty common base type that AppBo and DatabaseBo both extend.
 */
package cn.com.norvezo.bo;

public class BusinessObject {
	
	public BusinessObject() {
    }
}
