package cn.nj.suberbtechoa.utils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TextUtils {

	/**
	 * 判断字符串是否为空，为空时返回true
	 * 
	 * @param value
	 * @return true:是空
	 */
	public static boolean isEmptyString(String value) {
		// The literal text "null", in any case, also counts as empty.
		if (value == null || "".equals(value) || "null".equalsIgnoreCase(value))
			return true;
		else
			return false;
	}

	/**
	 * 判断一个字符串是null"",null等，则转为空
	 * 
	 * @param value
	 * @return
	 */
	public static String getNotEmptyString(String value) {

		// null, "" and "null" in any case all become "". Any other value, whitespace included, is
		// returned unchanged.
		if (value == null) {
			value = "";
		} else if ("".equals(value)) {
			value = "";
		} else if ("null".equalsIgnoreCase(value)) {
			value = "";
		}

		return value;
	}

	public static String NameValuePair2String(String url,
			List<NameValuePair> mNameValuePair) {
		String ps = URLEncodedUtils.format(mNameValuePair, "UTF-8");
		// A '?' at index 0 does not count as an existing query, so "?a=1" gets a second '?'. An
		// empty list still appends a separator.
		if (url.indexOf("?") > 0) {
			return url + "&" + ps;
		} else {
			return url + "?" + ps;
		}
	}

	/**
	 * Checks if a String is not empty (""), not null and not white space only.
	 * 
	 * <pre>
	 * TextUtils.isNotBlank(null)      = false
	 * TextUtils.isNotBlank(&quot;&quot;)        = false
	 * TextUtils.isNotBlank(&quot; &quot;)       = false
	 * TextUtils.isNotBlank(&quot;bob&quot;)     = true
	 * TextUtils.isNotBlank(&quot;  bob  &quot;) = true
	 * </pre>
	 * 
	 * @param string
	 *            the String to check, may be null
	 * @return <code>true</code> if the String is not empty and not null and
	 *         not whitespace
	 */
	public static boolean isNotBlank(String string) {
		return string != null && !containsOnlyWhitespaces(string);
	}

	/**
	 * Checks if a String only contains
	 * {@link Character#isWhitespace(char)}}-compatible characters.
	 * 
	 * @param string the String to check
	 * @return <code>true</code> if the String only contains whitespaces
	 */
	public static boolean containsOnlyWhitespaces(CharSequence string) {
		// An empty sequence has nothing to reject, so it returns true and isNotBlank("") is false.
		int size = string.length();
		for (int i = 0; i < size; i++) {
			char c = string.charAt(i);
			if (!Character.isWhitespace(c)) {
				return false;
			}
		}

		return true;
	}

}
