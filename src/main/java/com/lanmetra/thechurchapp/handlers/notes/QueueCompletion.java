package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;

/**
 * What follows a note's finished upload: the note list hears of it (NoteEvent).
 */
public class QueueCompletion {

	private final NoteHandler note;
	private final AsyncDataUploader.QueueItem queueItem;

	public QueueCompletion(NoteHandler note, AsyncDataUploader.QueueItem queueItem) {
		this.note = note;
		this.queueItem = queueItem;
	}

	/**
	 * Sends the note event on every call; its type comes from the queue item's method.
	 */
	public void complete() {
		new NoteEvent(note, queueItem).send();
	}
}
