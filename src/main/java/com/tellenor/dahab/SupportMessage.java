/*
 * A mutable support message record. Its text fields start empty and its three lists start empty.
 */
package com.tellenor.dahab;

import java.util.ArrayList;

public final class SupportMessage {
    public final int kind;
    public final String title;
    public final ArrayList items = new ArrayList();
    public String subject = "";
    public String sender = "";
    public String reference = "";
    public String notes = "";
    public final ArrayList attachments = new ArrayList();
    public final ArrayList replies = new ArrayList();

    /**
     * Sets kind 1 and copies the given items into the list; a null list leaves items empty.
     */
    public SupportMessage(String title, ArrayList items) {
        this(1, title);
        if (items != null) this.items.addAll(items);
    }

    public SupportMessage(int kind, String title) {
        this.kind = kind;
        // A null title is stored as an empty string, so title is never null.
        this.title = title == null ? "" : title;
    }
}
