/*
 * Stand-in for the IM kit's conversation model (io.rong.imlib.model.Conversation): the kinds of
 * chat the app tells apart, with the names the web pages pass.
 */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE("private"), GROUP("group");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
