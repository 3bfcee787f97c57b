package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * Tells the note list (local broadcast "noteEvent") that a note was created or changed (UPDATE)
 * or deleted (DELETE); the kind follows the upload's method.
 */
public class NoteEvent {

	public enum NoteEventType {
		NONE,
		UPDATE,
		DELETE
	}

	private final NoteHandler note;
	private final NoteEventType type;

	/**
	 * A null queue item, or a method other than DELETE, POST, PATCH or PUT, gives NONE; the event
	 * can still be sent with that type.
	 */
	public NoteEvent(NoteHandler note, AsyncDataUploader.QueueItem queueItem) {
		this.note = note;
		String method = (queueItem != null) ? queueItem.method : null;
		if ("DELETE".equals(method)) {
			this.type = NoteEventType.DELETE;
		} else if ("POST".equals(method) || "PATCH".equals(method) || "PUT".equals(method)) {
			this.type = NoteEventType.UPDATE;
		} else {
			this.type = NoteEventType.NONE;
		}
	}

	public void send() {
		// Receivers match on the action "noteEvent"; the type and the note travel as extras.
		Intent intent = new Intent("noteEvent");
		intent.putExtra("noteEventType", type);
		intent.putExtra("noteEventNote", note);
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
	}
}
