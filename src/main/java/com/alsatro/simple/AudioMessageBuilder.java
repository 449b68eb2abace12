package com.alsatro.simple;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

// Message codes and bundle keys shared with the audio service
public class AudioMessageBuilder {
	
	/**
	 * Every builder sets replyTo so the service can answer the sender. The numeric what codes and
	 * PARAM_ keys must match exactly what the receiving handler reads.
	 */
	public static Message unregister(Messenger messenger, boolean showNotification) {
		Bundle data = new Bundle();
		data.putBoolean("PARAM_SHOWNOTIFICATION", showNotification);
		// Obtained with no target handler, so it must be sent through a Messenger rather than
		// sendToTarget().
		Message msg = Message.obtain(null, 2);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message register(Messenger messenger) {
		Message msg = Message.obtain(null, 1);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message pause(Messenger messenger) {
		Message msg = Message.obtain(null, 8);
		msg.replyTo = messenger;
		return msg;
	}

	public static Message resume(Messenger messenger) {
		Message msg = Message.obtain(null, 9);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message complete(Messenger messenger) {
		Message msg = Message.obtain(null, 6);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message ttsComplete(Messenger messenger) {
		Message msg = Message.obtain(null, 20);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message audioReady(Messenger messenger, int duration) {
		Bundle data = new Bundle();
		data.putInt("PARAM_DURATION", duration);
		Message msg = Message.obtain(null, 5);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message ttsReady(Messenger messenger) {
		Message msg = Message.obtain(null, 21);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message statusPosition(Messenger messenger, int currentPosition) {
		Bundle data = new Bundle();
		data.putInt("PARAM_POSITION", currentPosition);
		Message msg = Message.obtain(null, 7);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message statusPlaying(Messenger messenger, boolean isPlaying) {
		Bundle data = new Bundle();
		data.putBoolean("PARAM_STATUS", isPlaying);
		Message msg = Message.obtain(null, 10);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * Shares code 11 with the three-argument form but carries no bundle. A receiver reading
	 * PARAM_POSITION or PARAM_DURATION gets Bundle's default of 0.
	 */
	public static Message stop(Messenger messenger) {	
		Message msg = Message.obtain(null, 11);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message stop(Messenger messenger, int position, int duration) {	
		Bundle data = new Bundle();
		data.putInt("PARAM_DURATION", duration);
		data.putInt("PARAM_POSITION", position);
		Message msg = Message.obtain(null, 11);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message playTtsQueue(Messenger messenger, String ids) {
		Bundle data = new Bundle();
		data.putString("PARAM_IDS", ids);
		Message msg = Message.obtain(null, 19);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}

	/**
	 * Code 16 reports playing state, article id, position and duration together in one message.
	 */
	public static Message statusCurrent(Messenger messenger, boolean isPlaying, String articleId, int position, int duration) {
		Bundle data = new Bundle();
		data.putString("PARAM_ARTICLEID", articleId);
		data.putInt("PARAM_DURATION", duration);
		data.putInt("PARAM_POSITION", position);
		data.putBoolean("PARAM_STATUS", isPlaying);
		Message msg = Message.obtain(null, 16);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * PARAM_NO_DETAILS is the only data sent with an error; there is no message text.
	 */
	public static Message statusError(Messenger replyTo, boolean detailsNotFound) {
		Bundle data = new Bundle();
		data.putBoolean("PARAM_NO_DETAILS", detailsNotFound);
		Message msg = Message.obtain(null, 17);
		msg.setData(data);
		msg.replyTo = replyTo;
		return msg;
	}
}
