// Stand-in for the BrataLin host framework: an answer that an action hands to response(), written by the host.
package com.bratalin.out;

import com.bratalin.core.FastAction;

public abstract class FastOut<T> {

    protected String contentType;

    public int getStatus() {
        return 200;
    }

    public String toContentType(FastAction action) {
        return contentType;
    }

    public abstract void response(FastAction action) throws Exception;
}
