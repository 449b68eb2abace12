/*
 * Builds android.os.Message objects for the audio service protocol, one factory per message type.
 * Each method obtains a pooled Message carrying the matching StreamAudio code and sets replyTo to
 * the given Messenger, so the receiver has a channel to answer on. Types that carry data also get
 * a fresh Bundle filled under the StreamAudio PARAM keys. No Handler target is set, so the
 * messages are meant to be sent through a Messenger.
 */
package com.alsatro.simple;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

// Message codes and bundle keys shared with the audio service
public class AudioMessageBuilder {
	
	/**
	 * Unlike register, this carries data: the showNotification flag in its bundle.
	 */
	public static Message unregister(Messenger messenger, boolean showNotification) {
		Bundle data = new Bundle();
		data.putBoolean(StreamAudio.PARAM_SHOWNOTIFICATION, showNotification);
		Message msg = Message.obtain(null, StreamAudio.MSG_UNREGISTER_CLIENT);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message register(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_REGISTER_CLIENT);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message pause(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_PAUSE);
		msg.replyTo = messenger;
		return msg;
	}

	public static Message resume(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_RESUME);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message complete(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_COMPLETE);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message ttsComplete(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_TTS_COMPLETE);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * duration is sent as a plain int; no unit conversion happens here, so sender and receiver
	 * must agree on the unit.
	 */
	public static Message audioReady(Messenger messenger, int duration) {
		Bundle data = new Bundle();
		data.putInt(StreamAudio.PARAM_DURATION, duration);
		Message msg = Message.obtain(null, StreamAudio.MSG_AUDIO_READY);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message ttsReady(Messenger messenger) {
		Message msg = Message.obtain(null, StreamAudio.MSG_TTS_READY);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message statusPosition(Messenger messenger, int currentPosition) {
		Bundle data = new Bundle();
		data.putInt(StreamAudio.PARAM_POSITION, currentPosition);
		Message msg = Message.obtain(null, StreamAudio.MSG_STATUS_POSITION);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	public static Message statusPlaying(Messenger messenger, boolean isPlaying) {
		Bundle data = new Bundle();
		data.putBoolean(StreamAudio.PARAM_STATUS, isPlaying);
		Message msg = Message.obtain(null, StreamAudio.MSG_STATUS_PLAYING);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * Shares MSG_STOP with the three-argument form but carries no bundle. A receiver reading
	 * PARAM_POSITION or PARAM_DURATION gets Bundle's default of 0.
	 */
	public static Message stop(Messenger messenger) {	
		Message msg = Message.obtain(null, StreamAudio.MSG_STOP);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * Uses the same PARAM_POSITION and PARAM_DURATION keys as statusCurrent, so a receiver can
	 * read both values the same way from either message.
	 */
	public static Message stop(Messenger messenger, int position, int duration) {	
		Bundle data = new Bundle();
		data.putInt(StreamAudio.PARAM_DURATION, duration);
		data.putInt(StreamAudio.PARAM_POSITION, position);
		Message msg = Message.obtain(null, StreamAudio.MSG_STOP);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * ids travels as one string; any splitting into separate ids is left to the receiver.
	 */
	public static Message playTtsQueue(Messenger messenger, String ids) {
		Bundle data = new Bundle();
		data.putString(StreamAudio.PARAM_IDS, ids);
		Message msg = Message.obtain(null, StreamAudio.MSG_PLAY_TTS_QUEUE);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}

	/**
	 * Packs a full playback snapshot into one message: article id, position, duration and playing
	 * flag. It uses the same keys as the separate position and playing status messages.
	 */
	public static Message statusCurrent(Messenger messenger, boolean isPlaying, String articleId, int position, int duration) {
		Bundle data = new Bundle();
		data.putString(StreamAudio.PARAM_ARTICLEID, articleId);
		data.putInt(StreamAudio.PARAM_DURATION, duration);
		data.putInt(StreamAudio.PARAM_POSITION, position);
		data.putBoolean(StreamAudio.PARAM_STATUS, isPlaying);
		Message msg = Message.obtain(null, StreamAudio.MSG_STATUS_CURRENT);
		msg.setData(data);
		msg.replyTo = messenger;
		return msg;
	}
	
	/**
	 * The only data sent is the detailsNotFound flag under PARAM_NO_DETAILS; no error text or code
	 * goes with it.
	 */
	public static Message statusError(Messenger replyTo, boolean detailsNotFound) {
		Bundle data = new Bundle();
		data.putBoolean(StreamAudio.PARAM_NO_DETAILS, detailsNotFound);
		Message msg = Message.obtain(null, StreamAudio.MSG_STATUS_ERROR);
		msg.setData(data);
		msg.replyTo = replyTo;
		return msg;
	}
}
