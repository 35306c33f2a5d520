// Stand-in for the Instreamatic Adman SDK (com.instreamatic.adman): what Adman tells its listeners.
package com.instreamatic.adman.event;

public class AdmanEvent {
    public enum Type {
        READY, STARTED, COMPLETED, FAILED, NONE
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    private final Type _type;

    public AdmanEvent(Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }
}
