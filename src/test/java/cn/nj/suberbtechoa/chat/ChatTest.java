package cn.nj.suberbtechoa.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.oaserver.Json;
import cn.nj.suberbtechoa.utils.AndroidUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, chat: conversations (Rong stand-in) and the app's own group screens against the OA stand-in. */
public class ChatTest extends OaTestCase {

	@Before
	public void allowClick() throws Exception {
		// AndroidUtils.isFastClick drops a click within 2 s of the last accepted one (static, across tests too)
		Field last = AndroidUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0L);
	}

	/** Signs in as 张三 and connects to IM with the token the log-in stored, as MainActivity does. */
	private void signInAndConnect() {
		signIn("zhangsan", "zs123456");
		RongIM.connect(context().getSharedPreferences("imtoken", 0).getString("my_token_value", ""), null);
		waitUntil(() -> RongIM.getInstance().getCurrentUserId() != null);
	}

	private Map<String, Object> group(String name, String owner, String members) {
		return server().store().insert("chatGroups", Json.map("group_name", name, "emp_code", owner, "userCodes", members));
	}

	/** The activity the next started intent goes to, resolved through the manifest when it has no component. */
	private <T extends Activity> T next(Activity from, Class<T> expected) {
		// started intents are recorded for the whole application, whichever context started them
		org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		waitUntil(() -> app.peekNextStartedActivity() != null);
		Intent intent = app.getNextStartedActivity();
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
			assertNotNull("no activity for " + intent.getData(), info);
			name = info.activityInfo.name;
		}
		assertEquals(expected.getName(), name);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(list.getAdapter().getItem(i)).append('\n');
		}
		return sb.toString();
	}

	private static void clickGrid(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Ticks (or unticks) the named person in the department picker and confirms it. */
	private Intent pickMembers(MultipleListActivity picker, String name) {
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.exlv);
		waitUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
					((CheckBox) row.findViewById(R.id.cb_sel)).toggle();
				}
			}
		}
		picker.findViewById(R.id.rll_ok).performClick();
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void textAndLocationSentInAGroupConversation() {
		signInAndConnect();
		String groupId = String.valueOf(group("项目组", "E003", "E003,E002").get("pkId"));
		// work tile 即时会话: WorkFragment opens the list through RongIM
		Map<String, Boolean> types = new HashMap<String, Boolean>();
		types.put(Conversation.ConversationType.GROUP.getName(), false);
		RongIM.getInstance().startConversationList(context(), types);
		ConversationListActivity listScreen = next(null, ConversationListActivity.class);

		RongIM.getInstance().startGroupChat(listScreen, groupId, "项目组");
		ConversationActivity chat = next(listScreen, ConversationActivity.class);
		assertEquals("项目组", ((TextView) chat.findViewById(R.id.txt_tips)).getText().toString());
		View conversation = chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
		find(conversation, EditText.class).setText("明天九点开会");
		find(conversation, Button.class).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView messages = find(conversation, ListView.class);
		assertTrue(rows(messages), rows(messages).contains("明天九点开会"));
		ListView conversations = find(listScreen.getSupportFragmentManager().findFragmentById(R.id.conversationlist).getView(), ListView.class);
		assertTrue(rows(conversations), rows(conversations).contains("明天九点开会"));

		// a location message opens the map screen with its place
		RongIM.getInstance().sendMessage(Message.obtain(groupId, Conversation.ConversationType.GROUP,
				LocationMessage.obtain(32.0415, 118.784, "新街口")), null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		int last = messages.getAdapter().getCount() - 1;
		messages.performItemClick(messages.getAdapter().getView(last, null, messages), last, last);
		BaiDuLocationActivity map = next(chat, BaiDuLocationActivity.class);
		assertEquals("新街口", ((TextView) map.findViewById(R.id.txt_address)).getText().toString());
		assertEquals(32.0415, ((LocLatLng) map.getIntent().getSerializableExtra("location")).getLat(), 1e-9);
		assertEquals(1, ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView)).getMap().getOverlays().size());
	}

	@Test
	public void groupIsCreatedWithPickedMembers() {
		signInAndConnect();
		RongIM.getInstance().startConversationList(context(), new HashMap<String, Boolean>());
		ConversationListActivity listScreen = next(null, ConversationListActivity.class);
		listScreen.findViewById(R.id.rl_create_chat).performClick();
		CreateGroupActivity create = next(listScreen, CreateGroupActivity.class);

		GridView grid = (GridView) create.findViewById(R.id.gridView);
		clickGrid(grid, grid.getAdapter().getCount() - 2);
		Intent pickerIntent = shadowOf(create).peekNextStartedActivity();
		Intent picked = pickMembers(next(create, MultipleListActivity.class), "李四");
		shadowOf(create).receiveResult(pickerIntent, 10003, picked);
		assertEquals(2 + 2, grid.getAdapter().getCount());

		((EditText) create.findViewById(R.id.et_group_name)).setText("周会群");
		create.findViewById(R.id.btn_create_group).performClick();
		waitUntil(create::isFinishing);
		Map<String, Object> row = server().store().find("chatGroups", "group_name", "周会群");
		assertEquals("E003", row.get("emp_code"));
		assertTrue(String.valueOf(row.get("userCodes")).contains("E002"));
		ConversationActivity chat = next(create, ConversationActivity.class);
		assertEquals("周会群", ((TextView) chat.findViewById(R.id.txt_tips)).getText().toString());
	}

	@Test
	public void groupNeedsANameAndAnotherMember() {
		signInAndConnect();
		CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
		create.findViewById(R.id.btn_create_group).performClick();
		assertEquals("群组名称不能为空!", ShadowToast.getTextOfLatestToast());
		allowClickQuietly();
		((EditText) create.findViewById(R.id.et_group_name)).setText("只有我");
		create.findViewById(R.id.btn_create_group).performClick();
		assertEquals("群组成员不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertNull(server().store().find("chatGroups", "group_name", "只有我"));
	}

	private void allowClickQuietly() {
		try {
			allowClick();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The settings screen of a group, opened from its conversation's 设置. */
	private GroupSetActivity settings(String groupId, String title) {
		RongIM.getInstance().startGroupChat(context(), groupId, title);
		ConversationActivity chat = next(null, ConversationActivity.class);
		chat.findViewById(R.id.rl_set_chat).performClick();
		GroupSetActivity set = next(chat, GroupSetActivity.class);
		waitUntil(() -> title.equals(((TextView) set.findViewById(R.id.tv_group_name)).getText().toString()));
		return set;
	}

	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rll_submit).performClick();
	}

	@Test
	public void ownerRenamesChangesMembersAndDeletesTheGroup() {
		signInAndConnect();
		Map<String, Object> g = group("项目组", "E003", "E003,E002");
		GroupSetActivity set = settings(String.valueOf(g.get("pkId")), "项目组");
		assertEquals("群管理员", ((TextView) set.findViewById(R.id.tv_role_name)).getText().toString());
		assertEquals(View.VISIBLE, set.findViewById(R.id.btn_del_group).getVisibility());

		set.findViewById(R.id.rll_change_group_name).performClick();
		Intent renameIntent = shadowOf(set).peekNextStartedActivity();
		GroupInfoInputActivity input = next(set, GroupInfoInputActivity.class);
		assertEquals("项目组", ((EditText) input.findViewById(R.id.et_input)).getText().toString());
		((EditText) input.findViewById(R.id.et_input)).setText("产品组");
		input.findViewById(R.id.rll_ok).performClick();
		shadowOf(set).receiveResult(renameIntent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		waitUntil(() -> "群名修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("产品组", g.get("group_name"));

		// the remove tile: untick 李四
		GridView grid = (GridView) set.findViewById(R.id.gridView);
		clickGrid(grid, grid.getAdapter().getCount() - 1);
		Intent pickerIntent = shadowOf(set).peekNextStartedActivity();
		MultipleListActivity picker = next(set, MultipleListActivity.class);
		assertEquals("remove_member", picker.getIntent().getStringExtra("type"));
		shadowOf(set).receiveResult(pickerIntent, 10003, pickMembers(picker, "李四"));
		waitUntil(() -> "E003".equals(g.get("userCodes")));

		set.findViewById(R.id.btn_del_group).performClick();
		confirm();
		waitUntil(() -> server().store().find("chatGroups", "pkId", g.get("pkId")) == null);
		next(set, ConversationListActivity.class);
	}

	@Test
	public void memberLeavesTheGroupButCannotRenameIt() {
		signInAndConnect();
		Map<String, Object> g = group("王经理的群", "E001", "E001,E003,E002");
		GroupSetActivity set = settings(String.valueOf(g.get("pkId")), "王经理的群");
		assertEquals("普通成员", ((TextView) set.findViewById(R.id.tv_role_name)).getText().toString());
		assertFalse(set.findViewById(R.id.rll_change_group_name).isEnabled());
		assertEquals(View.GONE, set.findViewById(R.id.btn_del_group).getVisibility());

		set.findViewById(R.id.btn_exit_group).performClick();
		confirm();
		waitUntil(() -> "E001,E002".equals(g.get("userCodes")));
		next(set, ConversationListActivity.class);
	}
}
