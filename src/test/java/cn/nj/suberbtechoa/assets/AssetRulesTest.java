package cn.nj.suberbtechoa.assets;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rule the asset screens rest on: which operations each asset state allows. */
public class AssetRulesTest {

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
		assertArrayEquals(new String[0], CaozuoUtils.getMenu(states("4", "1", "2", "2")));
	}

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
