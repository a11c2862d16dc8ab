// Stand-in for the BrataLin host framework: the servlet response as actions see it.
package com.bratalin.servlet.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class FastHttpServletResponse extends HttpServletResponseWrapper {

    public FastHttpServletResponse(HttpServletResponse response) {
        super(response);
    }
}
