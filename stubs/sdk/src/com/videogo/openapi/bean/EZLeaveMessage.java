// Stand-in for the camera SDK's voice message record (not the real SDK). The stand-in SDK keeps
// no voice messages, so none are ever listed.
package com.videogo.openapi.bean;

public class EZLeaveMessage {

	private String msgId;

	public String getMsgId() {
		return msgId;
	}
}
