/*
 * Collects the hardware addresses of the machine's network interfaces as dash-separated hex
 * strings, skipping interfaces that report none.
 */
package cn.com.norvezo.frame;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * 本机网卡信息
 */
public class CInfo {
	/**
	 * 本机各网卡的MAC地址，形如00-1A-2B-3C-4D-5E；没有时返回null。
	 * 网卡信息由JDK取得，libDir不再使用。
	 */
	public static String[] cardInfo(String libDir) {
		ArrayList list = new ArrayList();
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			// The null check covers getNetworkInterfaces returning null when no interfaces are
			// found.
			while (e != null && e.hasMoreElements()) {
				byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < mac.length; i++) {
					if (i > 0) {
						sb.append('-');
					}
					// %02X pads each byte to two upper-case digits: 10 gives 0A, and a negative
					// byte prints unsigned, so -1 gives FF.
					sb.append(String.format("%02X", new Object[] { new Byte(mac[i]) }));
				}
				list.add(sb.toString());
			}
		} catch (Exception ex) {
			// An error midway keeps the addresses collected up to that point.
			ex.printStackTrace();
		}
		if (list.size() == 0) {
			// When nothing was found the result is null, not an empty array.
			return null;
		}
		String[] ret = new String[list.size()];
		list.toArray(ret);
		return ret;
	}
}
