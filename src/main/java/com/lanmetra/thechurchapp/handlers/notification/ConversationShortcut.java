/*
 * Turns a chat conversation's id, name, sender name and optional bitmap into a Person and a
 * long-lived dynamic shortcut. The same Person is set on the shortcut and returned by getPerson,
 * and createShortcut publishes the shortcut with the given intent.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Collections;

/**
 * A long-lived sharing shortcut for a chat conversation, so a chat push can be shown as a
 * conversation notification (Android 11+).
 */
public class ConversationShortcut {

    private final String id;
    private final String name;
    private final Person person;
    private final IconCompat icon;

    public ConversationShortcut(String id, String name, String senderName, Bitmap icon) {
        this.id = id;
        // A null conversation name falls back to "Message", and that name also becomes the sender
        // name when the sender name is null too.
        this.name = name != null ? name : "Message";
        this.icon = icon != null ? IconCompat.createWithBitmap(icon) : null;
        // The person is keyed by the conversation id, which is also the id the shortcut is
        // published under.
        this.person = new Person.Builder()
                .setName(senderName != null ? senderName : this.name)
                .setIcon(this.icon)
                .setKey(id)
                .build();
    }

    public Person getPerson() {
        return person;
    }

    /**
     * Publishes the conversation shortcut opening the given intent and returns its id.
     */
    public String createShortcut(Context context, Intent intent) {
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                .setShortLabel(name)
                .setLongLived(true)
                .setPerson(person)
                .setIntent(intent);
        if (icon != null) {
            builder.setIcon(icon);
        }
        // Publishing again with the same id updates that dynamic shortcut instead of adding a
        // second one.
        ShortcutManagerCompat.addDynamicShortcuts(context, Collections.singletonList(builder.build()));
        return id;
    }
}
