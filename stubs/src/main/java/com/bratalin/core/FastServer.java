// Stand-in for the BrataLin host framework: embedded Jetty that calls route + "/" + method name
// on a new instance of the FastAction classes named to it, with one HTTP session per cookie.
package com.bratalin.core;

import com.bratalin.servlet.http.FastHttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class FastServer extends HttpServlet {

    private final Map<String, Class<? extends FastAction>> routes = new HashMap<>();

    /**
     * Arguments: the FastAction class names to serve. The port is the system property bratalin.port (8080).
     */
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("bratalin.port", 8080), args).join();
    }

    /** Port 0 takes a free port. */
    public static Server start(int port, String... actionClassNames) throws Exception {
        FastServer servlet = new FastServer();
        for (String name : actionClassNames) {
            Class<? extends FastAction> type = Class.forName(name).asSubclass(FastAction.class);
            servlet.routes.put(BrataLin.getOverrides().newInstance(type).getRoute(), type);
        }
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(servlet), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getRequestURI();
        int slash = path.lastIndexOf('/');
        Class<? extends FastAction> type = routes.get(path.substring(0, slash));
        Method method = null;
        for (Method candidate : type == null ? new Method[0] : type.getDeclaredMethods()) {
            if (candidate.getName().equals(path.substring(slash + 1)) && candidate.getParameterCount() == 0
                    && Modifier.isPublic(candidate.getModifiers())) {
                method = candidate;
            }
        }
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        FastAction action = BrataLin.getOverrides().newInstance(type);
        action.request = request;
        action.response = new FastHttpServletResponse(response);
        try {
            method.invoke(action);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof FastAction.End)) {
                throw new ServletException(e.getCause());
            }
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        if (action.out != null) {
            try {
                action.out.response(action);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else if (action.json != null) {
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(action.json);
        }
    }
}
