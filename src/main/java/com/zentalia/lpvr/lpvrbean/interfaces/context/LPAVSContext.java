package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of the AVS "context" array: a header naming the state, plus the payload of the
 * subclass.
 */
public class LPAVSContext {
    private Header header = new Header();

    public Header getHeader() {
        return header;
    }

    public static class Header {
        private String namespace;
        private String name;

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
