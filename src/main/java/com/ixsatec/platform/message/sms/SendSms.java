package com.ixsatec.platform.message.sms;

import com.ixsatec.platform.message.MessageDaemon;

/**
 * 短信发送服务：把smsmessage队列中的短信交给短信网关（SendMessage）发送；
 * 接收人为账号时发到其手机号码，为手机号时直接发送
 */
public class SendSms extends MessageDaemon {

	private static final SendSms daemon = new SendSms();

	private SendSms() {
		super("smsmessage");
	}

	public static void startSend() {
		daemon.startDaemon("SendSms");
	}

	public static void stop() {
		daemon.stopDaemon();
	}

	/**
	 * 立即发送一遍队列中的短信
	 */
	public static int sendNow() throws Exception {
		return daemon.sendPending();
	}

	@Override
	protected Boolean send(String receiverId, String receiverName, String subject, String content, String senderId,
			String senderName) throws Exception {
		String mobile = receiverId.matches("\\+?[0-9][0-9\\- ]*") ? receiverId : userField(receiverId, "col_mobile");
		if (mobile == null || mobile.trim().length() == 0)
			return false;
		StringBuilder text = new StringBuilder();
		if (subject != null && subject.trim().length() > 0)
			text.append(plainText(subject)).append("：");
		text.append(plainText(content));
		if (senderName != null)
			text.append("（").append(senderName).append("）");
		return SendMessage.send(mobile.trim(), text.toString());
	}
}
