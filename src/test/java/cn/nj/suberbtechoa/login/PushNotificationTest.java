/*
 * Sends DemoNotificationReceiver a notification-clicked broadcast for a private message while an
 * IM token is stored but nobody has signed in. The test expects LoginActivity to start with
 * FLAG_ACTIVITY_CLEAR_TASK set.
 */
package cn.nj.suberbtechoa.login;

import android.content.Context;
import android.content.Intent;

import cn.nj.suberbtechoa.OaTestCase;
import cn.nj.suberbtechoa.receiver.DemoNotificationReceiver;

import io.rong.imlib.model.Conversation;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The push receiver: a clicked notification opens LoginActivity when nobody is logged in. */
public class PushNotificationTest extends OaTestCase {

	@Test
	public void clickWhileLoggedOutOpensLogin() {
		Context context = context();
		context.getSharedPreferences("imtoken", Context.MODE_PRIVATE).edit().putString("my_token_value", "im_E003_1").commit();
		PushNotificationMessage message = new PushNotificationMessage(Conversation.ConversationType.PRIVATE, "E002", "李四");
		new DemoNotificationReceiver().onReceive(context, new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED)
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
		Intent started = nextIntent(LoginActivity.class);
		// Masks the flags so that any other flags on the intent are ignored; only CLEAR_TASK has
		// to be set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}
}
