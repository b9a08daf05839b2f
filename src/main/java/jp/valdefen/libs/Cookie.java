/*
 * Holds one process-wide token string, initially empty, that any caller may read or replace.
 */
package jp.valdefen.libs;

public class Cookie
{
	private static String cookieToken = "";

	/**
	 * 結果のcookieを取得する
	 */
	public static String getCookieToken()
	{
		return Cookie.cookieToken;
	}
	
	public static void setCookieToken(String token)
	{
		Cookie.cookieToken = token;
	}
}
