// Stand-in for the BrataLin host framework: the base of the actions that FastServer routes to.
package com.bratalin.core;

import com.bratalin.out.FastOut;
import com.bratalin.servlet.http.FastHttpServletResponse;
import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FastAction {

    HttpServletRequest request;
    FastHttpServletResponse response;
    /** What response() or responseJson() gave; the host writes it once the action method has ended. */
    FastOut<?> out;
    String json;

    /** Thrown by response() and responseJson() to end the action method there. */
    static final class End extends RuntimeException {
        End() {
            super(null, null, false, false);
        }
    }

    protected abstract String getRoute();

    public String getParam(String name, String defaultValue) {
        String value = request.getParameter(name);
        return value == null ? defaultValue : value;
    }

    public List<String> getParamToList(String name) {
        String[] values = request.getParameterValues(name);
        return values == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(values));
    }

    public Object getSession(String name) {
        return request.getSession().getAttribute(name);
    }

    public void setSession(String name, Object value) {
        request.getSession().setAttribute(name, value);
    }

    public void removeSession(String name) {
        request.getSession().removeAttribute(name);
    }

    public FastHttpServletResponse getResponse() {
        return response;
    }

    public void response(FastOut<?> out) {
        this.out = out;
        throw new End();
    }

    public void responseJson(int code, String msg) {
        responseJson(code, msg, null);
    }

    public void responseJson(int code, String msg, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        json = new Gson().toJson(body);
        throw new End();
    }
}
