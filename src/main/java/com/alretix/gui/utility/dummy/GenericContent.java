package com.alretix.gui.utility.dummy;

import java.io.Serializable;

/**
 * Rows of a simple list screen (the old forwarding screen's country list).
 */
public class GenericContent {

    /** One row: an id (e.g. "+51"), its text, and a detail (e.g. the MCC). */
    public static class Item implements Serializable {
        public final String id;
        public final String content;
        public final String details;

        public Item(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
