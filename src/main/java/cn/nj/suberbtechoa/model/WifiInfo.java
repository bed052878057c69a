/*
 * Public SSID and password fields, both starting as empty strings rather than null.
 */
package cn.nj.suberbtechoa.model;

public class WifiInfo {
	public String Ssid="";   //SSID
	public String Password=""; //密码
}
