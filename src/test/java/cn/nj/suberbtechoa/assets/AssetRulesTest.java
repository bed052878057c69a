/*
 * Checks pure lookups with no screen involved. It covers Dictionary's conversions between asset
 * operation or status codes and their names, and the operation menus that CaozuoUtils builds for
 * one asset state or for several. The operation code at index i is the string of i+1, so the first
 * name maps to "1" and the ninth to "9". Unknown names and codes map to "".
 */
package cn.nj.suberbtechoa.assets;

import cn.nj.suberbtechoa.Dictionary;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rules the asset screens rest on: Dictionary's asset codes and names, and which operations each state allows. */
public class AssetRulesTest {

	@Test
	public void operationAndStatusCodesMapToTheirNamesBothWays() {
		String[] operations = {"领用", "借用", "维修", "报废", "已维修", "还原", "新增", "退库", "归还"};
		// Each name is checked in both directions: index 3, "报废", must give "4", and "4" must give
		// back "报废".
		for (int i = 0; i < operations.length; i++) {
			assertEquals(String.valueOf(i + 1), Dictionary.getZCCaozuoToCode(operations[i]));
			assertEquals(operations[i], Dictionary.getZCCaozuo(String.valueOf(i + 1)));
		}
		// An unknown name or a code beyond the nine, such as "10", yields the empty string rather
		// than null.
		assertEquals("", Dictionary.getZCCaozuoToCode("全部"));
		assertEquals("", Dictionary.getZCCaozuo("10"));

		assertEquals(Arrays.asList("闲置", "在用", "借用", "报废"), Arrays.asList(Dictionary.getZCType("1"),
				Dictionary.getZCType("2"), Dictionary.getZCType("3"), Dictionary.getZCType("4")));
		// the status filter offers 领用 for assets in use; 全部 sends no status
		assertEquals("2", Dictionary.getZCTypeToCode("领用"));
		assertEquals("3", Dictionary.getZCTypeToCode("借用"));
		assertEquals("", Dictionary.getZCTypeToCode("全部"));
	}

	@Test
	public void eachAssetStateOffersOnlyItsOperations() {
		assertEquals(Arrays.asList("资产编辑", "操作记录", CaozuoUtils.lingyong, CaozuoUtils.jieyong, CaozuoUtils.weixiu,
				CaozuoUtils.baofei), CaozuoUtils.getZiCanMenu("1", "1", "1"));
		assertEquals(Arrays.asList("操作记录", CaozuoUtils.weixiu), CaozuoUtils.getZiCanMenu("3", "1", "2"));
		assertEquals(Arrays.asList("操作记录", CaozuoUtils.yiweixiu, CaozuoUtils.baofei),
				CaozuoUtils.getZiCanMenu("3", "2", "1"));
		assertEquals(Arrays.asList("操作记录", CaozuoUtils.huanyuan), CaozuoUtils.getZiCanMenu("3", "1", "4"));

		// several assets at once: only what every one of them allows
		assertArrayEquals(new String[]{CaozuoUtils.weixiu}, CaozuoUtils.getMenu(states("1", "1", "3", "1")));
		// Status 4 and status 2 share no operation, so the result is an empty array, not null.
		assertArrayEquals(new String[0], CaozuoUtils.getMenu(states("4", "1", "2", "2")));
	}

	/**
	 * Arguments are read as status,repair pairs. An odd count throws
	 * ArrayIndexOutOfBoundsException when the last status has no repair value after it.
	 */
	private static List<Map<String, String>> states(String... statusRepair) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < statusRepair.length; i += 2) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("status", statusRepair[i]);
			m.put("repair", statusRepair[i + 1]);
			list.add(m);
		}
		return list;
	}
}
