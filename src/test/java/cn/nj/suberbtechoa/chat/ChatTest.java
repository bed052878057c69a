/*
 * Covers group chat as 张三 (code E003): IM conversations through RongIM and the app's own screens
 * for creating, renaming, changing, leaving and deleting groups. Each test signs in, connects to
 * IM with the token the log-in stored, seeds chatGroups rows where it needs them, and drives the
 * screens by clicks. Results are checked both on screen and in the stored chatGroups row maps,
 * which the screens update as they act. Views inside the Rong conversation fragments are found by
 * their class rather than by id, and list contents are compared as text.
 */
package cn.nj.suberbtechoa.chat;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.LocLatLng;
import cn.nj.suberbtechoa.oaserver.Json;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.LocationMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Chat: conversations (Rong stand-in) and the app's own group screens against the OA stand-in. */
public class ChatTest extends OaTestCase {

	/** Signs in as 张三 and connects to IM with the token the log-in stored, as MainActivity does. */
	private void signInAndConnect() {
		signIn("zhangsan", "zs123456");
		// The token is read from the "imtoken" preferences under "my_token_value", with "" when
		// absent; no connect callback is given.
		RongIM.connect(context().getSharedPreferences("imtoken", Context.MODE_PRIVATE).getString("my_token_value", ""), null);
		// Connecting finishes later; a current user id only appears once it has.
		waitUntil(() -> RongIM.getInstance().getCurrentUserId() != null);
	}

	private Map<String, Object> group(String name, String owner, String members) {
		// No pkId is passed, so the stored row supplies the one the tests use as the Rong group
		// id.
		return store().insert("chatGroups", Json.map("group_name", name, "emp_code", owner, "userCodes", members));
	}

	private static <V extends View> V find(View root, Class<V> type) {
		// Takes the first view under root that views() yields of the given class and fails when
		// there is none.
		return type.cast(views(root, type::isInstance).get(0));
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each item's toString on its own line; the joined text is also the failure message of
			// the asserts that search it.
			sb.append(list.getAdapter().getItem(i)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void textAndLocationSentInAGroupConversation() {
		signInAndConnect();
		String groupId = String.valueOf(group("项目组", "E003", "E003,E002").get("pkId"));
		// work tile 即时会话: WorkFragment opens the list through RongIM
		Map<String, Boolean> types = new HashMap<String, Boolean>();
		// The map limits the list to group conversations.
		types.put(Conversation.ConversationType.GROUP.getName(), false);
		RongIM.getInstance().startConversationList(context(), types);
		ConversationListActivity listScreen = next(ConversationListActivity.class);

		RongIM.getInstance().startGroupChat(listScreen, groupId, "项目组");
		ConversationActivity chat = next(ConversationActivity.class);
		// The title given to startGroupChat is the one shown.
		assertEquals("项目组", textOf(chat, R.id.txt_tips));
		View conversation = chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
		// The fragment's first EditText is the input and its first Button is send.
		find(conversation, EditText.class).setText("明天九点开会");
		find(conversation, Button.class).performClick();
		idle();
		ListView messages = find(conversation, ListView.class);
		assertTrue(rows(messages), rows(messages).contains("明天九点开会"));
		ListView conversations = find(listScreen.getSupportFragmentManager().findFragmentById(R.id.conversationlist).getView(), ListView.class);
		// The list screen, still open underneath, shows the latest message of the conversation.
		assertTrue(rows(conversations), rows(conversations).contains("明天九点开会"));

		// a location message opens the map screen with its place
		RongIM.getInstance().sendMessage(Message.obtain(groupId, Conversation.ConversationType.GROUP,
				LocationMessage.obtain(32.0415, 118.784, "新街口")), null);
		idle();
		// The location message just sent is the last row.
		int last = messages.getAdapter().getCount() - 1;
		// The row view is built from the adapter, with its position passed as both position and
		// id.
		messages.performItemClick(messages.getAdapter().getView(last, null, messages), last, last);
		BaiDuLocationActivity map = next(BaiDuLocationActivity.class);
		assertEquals("新街口", textOf(map, R.id.txt_address));
		// The place comes in the "location" extra as a LocLatLng; its latitude must match the one
		// sent, within 1e-9.
		assertEquals(32.0415, ((LocLatLng) map.getIntent().getSerializableExtra("location")).getLat(), 1e-9);
		// A single overlay: the marker for the sent place.
		assertEquals(1, ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView)).getMap().getOverlays().size());
	}

	@Test
	public void groupIsCreatedWithPickedMembers() {
		signInAndConnect();
		RongIM.getInstance().startConversationList(context(), new HashMap<String, Boolean>());
		ConversationListActivity listScreen = next(ConversationListActivity.class);
		listScreen.findViewById(R.id.rl_create_chat).performClick();
		CreateGroupActivity create = next(CreateGroupActivity.class);

		GridView grid = (GridView) create.findViewById(R.id.gridView);
		// The grid ends with two tiles, add at count-2 and remove at count-1, after the members.
		clickRow(grid, grid.getAdapter().getCount() - 2);
		pickPeople(create, "李四");
		// Two members, 张三 and the picked 李四 (E002), plus the two tiles.
		assertEquals(2 + 2, grid.getAdapter().getCount());

		type(create, R.id.et_group_name, "周会群");
		create.findViewById(R.id.btn_create_group).performClick();
		// A successful create finishes the screen; the owner saved is the signed-in E003 and 李四 is
		// among the members.
		waitUntil(create::isFinishing);
		Map<String, Object> row = store().find("chatGroups", "group_name", "周会群");
		assertEquals("E003", row.get("emp_code"));
		assertTrue(String.valueOf(row.get("userCodes")).contains("E002"));
		// After creating, the new group's conversation opens under its name.
		ConversationActivity chat = next(ConversationActivity.class);
		assertEquals("周会群", textOf(chat, R.id.txt_tips));
	}

	@Test
	public void groupNeedsANameAndAnotherMember() {
		signInAndConnect();
		CreateGroupActivity create = open(CreateGroupActivity.class);
		create.findViewById(R.id.btn_create_group).performClick();
		// The name is checked first, so an empty form reports only the missing name.
		assertEquals("群组名称不能为空!", ShadowToast.getTextOfLatestToast());
		allowClick();
		type(create, R.id.et_group_name, "只有我");
		create.findViewById(R.id.btn_create_group).performClick();
		// With only the creator in the grid the group is refused, the screen stays and no row is
		// stored.
		assertEquals("群组成员不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertNull(store().find("chatGroups", "group_name", "只有我"));
	}

	/** The settings screen of a group, opened from its conversation's 设置. */
	private GroupSetActivity settings(String groupId, String title) {
		RongIM.getInstance().startGroupChat(context(), groupId, title);
		ConversationActivity chat = next(ConversationActivity.class);
		chat.findViewById(R.id.rl_set_chat).performClick();
		GroupSetActivity set = next(GroupSetActivity.class);
		// The screen is ready once the group's details have loaded and show its name.
		waitUntil(() -> title.equals(textOf(set, R.id.tv_group_name)));
		return set;
	}

	private static void confirm() {
		// The latest dialog's rll_submit confirms the pending action.
		latestDialog().findViewById(R.id.rll_submit).performClick();
	}

	@Test
	public void ownerRenamesChangesMembersAndDeletesTheGroup() {
		signInAndConnect();
		Map<String, Object> g = group("项目组", "E003", "E003,E002");
		GroupSetActivity set = settings(String.valueOf(g.get("pkId")), "项目组");
		// E003 owns this group, so the role is 群管理员 and the delete button is shown.
		assertEquals("群管理员", textOf(set, R.id.tv_role_name));
		assertEquals(View.VISIBLE, set.findViewById(R.id.btn_del_group).getVisibility());

		set.findViewById(R.id.rll_change_group_name).performClick();
		GroupInfoInputActivity input = next(GroupInfoInputActivity.class);
		assertEquals("项目组", textOf(input, R.id.et_input));
		type(input, R.id.et_input, "产品组");
		input.findViewById(R.id.rll_ok).performClick();
		// Hands the input screen's result back to the settings screen, which then saves the new
		// name.
		answer(set, input);
		waitUntil(() -> "群名修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("产品组", g.get("group_name"));

		// the remove tile: untick 李四
		GridView grid = (GridView) set.findViewById(R.id.gridView);
		// The remove tile opens the people picker in remove_member mode; unticking 李四 leaves E003
		// alone.
		clickRow(grid, grid.getAdapter().getCount() - 1);
		assertEquals("remove_member", pickPeople(set, "李四").getIntent().getStringExtra("type"));
		waitUntil(() -> "E003".equals(g.get("userCodes")));

		set.findViewById(R.id.btn_del_group).performClick();
		confirm();
		// Deleting removes the row and returns to the conversation list.
		waitUntil(() -> store().find("chatGroups", "pkId", g.get("pkId")) == null);
		next(ConversationListActivity.class);
	}

	@Test
	public void memberLeavesTheGroupButCannotRenameIt() {
		signInAndConnect();
		// E001 owns the group and 张三 (E003) is only a member.
		Map<String, Object> g = group("王经理的群", "E001", "E001,E003,E002");
		GroupSetActivity set = settings(String.valueOf(g.get("pkId")), "王经理的群");
		assertEquals("普通成员", textOf(set, R.id.tv_role_name));
		assertFalse(set.findViewById(R.id.rll_change_group_name).isEnabled());
		assertEquals(View.GONE, set.findViewById(R.id.btn_del_group).getVisibility());

		set.findViewById(R.id.btn_exit_group).performClick();
		confirm();
		// Leaving drops E003 from the middle: "E001,E003,E002" becomes "E001,E002".
		waitUntil(() -> "E001,E002".equals(g.get("userCodes")));
		next(ConversationListActivity.class);
	}
}
