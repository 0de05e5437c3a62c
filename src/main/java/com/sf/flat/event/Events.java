package com.sf.flat.event;

public class Events {
    /**
     * Posted on RxBus by social.shareImage: type 1 shares to a chat, 2 to the timeline; callback is
     * the page function that gets the result.
     */
    public static class WXShareEvent {
        public int type;
        public String callback;

        public WXShareEvent(int type, String callback) {
            this.type = type;
            this.callback = callback;
        }
    }
}
