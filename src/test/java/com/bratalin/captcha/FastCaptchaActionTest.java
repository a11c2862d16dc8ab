/*
 * Drives the captcha action's random, keys, validate and reset routes over real HTTP against one
 * Jetty server started on a free port for the whole class. Every request goes through call, which
 * keeps the session cookie the server sets so that later requests in the same test share one
 * session; the cookie field starts null in each test because JUnit makes a new test instance per
 * method. session looks up that cookie's session inside Jetty so a test can read the stored answer
 * or plant its own, and clicks turns a stored answer into the right request. The config test
 * changes settings that outlive it, so it restores them in finally.
 */
package com.bratalin.captcha;

import com.bratalin.captcha.action.FastCaptchaAction;
import com.bratalin.core.BrataLin;
import com.bratalin.core.FastServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The routes over HTTP, with the host started in-process; each test is one cookie session.
 */
class FastCaptchaActionTest {

    /**
     * Session attribute the action uses when a request names no captchaKey, as the checks after a
     * plain random call show.
     */
    private static final String KEY = "BrataLin-Captcha";

    private static Server server;

    private String cookie;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which call reads back from the first connector.
        server = FastServer.start(0, FastCaptchaAction.class.getName());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private InputStream call(String route) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/captcha/" + route).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Checking the status before reading headers makes an unknown route fail here, not later
        // while parsing.
        assertEquals(200, connection.getResponseCode());
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Keeps only the name=value pair and drops attributes such as Path; the cookie is
            // replaced only when the server sends a new one.
            cookie = setCookie.split(";")[0];
        }
        return connection.getInputStream();
    }

    private JsonObject json(String route) throws Exception {
        try (Reader reader = new InputStreamReader(call(route), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private int code(String route) throws Exception {
        return json(route).get("code").getAsInt();
    }

    private BufferedImage image(String route) throws Exception {
        try (InputStream in = call(route)) {
            return ImageIO.read(in);
        }
    }

    private HttpSession session() {
        SessionHandler sessions = server.getChildHandlerByClass(SessionHandler.class);
        // The text after the first '=' is the cookie value; getId takes the node suffix off it to
        // get the key the handler stores sessions under. This fails with a null cookie, so a test
        // must have made a request first.
        return sessions.getSession(sessions.getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1)));
    }

    /** The centre of each stored rectangle, in the stored order, as point parameters. */
    private String clicks(String captchaKey) {
        StringBuilder query = new StringBuilder("validate?captchaKey=" + captchaKey);
        // Until a validate succeeds, the answer is a list of rectangles in click order; after a
        // success it is a String, and this cast fails.
        for (Object rectangle : (List<?>) session().getAttribute(captchaKey)) {
            Rectangle r = (Rectangle) rectangle;
            // The centre is cut to an int; Rectangle(50, 50, 10, 10) gives point=55,55.
            query.append("&point=").append((int) r.getCenterX()).append(',').append((int) r.getCenterY());
        }
        return query.toString();
    }

    @Test
    void randomServesAJpegWhoseCharactersKeysLists() throws Exception {
        // The first request creates the session and sets the cookie.
        BufferedImage image = image("random");
        assertEquals(300, image.getWidth());
        assertEquals(150, image.getHeight());
        JsonObject keys = json("keys");
        assertEquals(0, keys.get("code").getAsInt());
        assertEquals(5, keys.getAsJsonArray("data").size());
    }

    @Test
    void keysWithoutCaptchaFails() throws Exception {
        // No earlier request in this test, so the session is new and holds no captcha.
        JsonObject keys = json("keys");
        assertEquals(-1, keys.get("code").getAsInt());
        assertEquals("获取失败！暂无验证码！", keys.get("msg").getAsString());
    }

    @Test
    void wrongClicksFailAndDropTheCaptcha() throws Exception {
        image("random");
        assertEquals(-1, code("validate?point=-9,-9&point=-9,-9&point=-9,-9&point=-9,-9&point=-9,-9"));
        // A failed attempt removes the answer, so it cannot be guessed again.
        assertNull(session().getAttribute(KEY));
    }

    @Test
    void resetDropsTheAnswer() throws Exception {
        image("random");
        // The right answer is taken before reset, so the -1 below can only come from reset
        // removing it.
        String rightClicks = clicks(KEY);
        assertEquals(0, code("reset"));
        assertEquals(-1, code(rightClicks));
    }

    /** Validates the points against two rectangles that the test stores itself. */
    private int validateAgainstStoredRectangles(String points) throws Exception {
        // Stored anew on each call because a failed validate removes it; 5,5 lies in the first
        // rectangle and 55,55 in the second.
        session().setAttribute(KEY, new ArrayList<>(Arrays.asList(new Rectangle(0, 0, 10, 10), new Rectangle(50, 50, 10, 10))));
        return code("validate?" + points);
    }

    @Test
    void validateChecksEachPointAgainstItsRectangleInOrder() throws Exception {
        // Nothing is stored yet, so any point fails.
        assertEquals(-1, code("validate?point=5,5"));
        // One point for two rectangles fails.
        assertEquals(-1, validateAgainstStoredRectangles("point=5,5"));
        // The right points in the wrong order fail.
        assertEquals(-1, validateAgainstStoredRectangles("point=55,55&point=5,5"));
        assertEquals(0, validateAgainstStoredRectangles("point=5,5&point=55,55"));
        // The answer is now a one-time token, also under validateCode.
        assertInstanceOf(String.class, session().getAttribute(KEY));
        assertEquals(session().getAttribute(KEY), session().getAttribute("validateCode"));
        // The answer is now a token, not rectangles, so the same points fail a second time.
        assertEquals(-1, code("validate?point=5,5&point=55,55"));
    }

    @Test
    void captchaKeyKeepsCaptchasApart() throws Exception {
        image("random?captchaKey=a");
        image("random?captchaKey=b");
        // Both captchas were made under their own keys, so reset of a leaves b in place and
        // nothing was ever stored under KEY.
        assertEquals(0, code("reset?captchaKey=a"));
        assertNull(session().getAttribute("a"));
        assertNull(session().getAttribute(KEY));
        assertEquals(0, code(clicks("b")));
    }

    @Test
    void nextImageUsesBackgroundAddedByPathAndSimpleMode(@TempDir File dir) throws Exception {
        File background = new File(dir, "bg.jpeg");
        // An all-black 240x120 background, so the served image must take that size instead of
        // 300x150.
        ImageIO.write(new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB), "jpeg", background);
        FastCaptchaConfig config = BrataLin.getConfig(FastCaptchaConfig.class);
        // Copies are needed because clear() on these getters empties the config's own lists, which
        // the finally block refills.
        List<URL> backgrounds = new ArrayList<>(config.getCaptchaBackgroundImages());
        List<URL> fonts = new ArrayList<>(config.getCaptchaFonts());
        try {
            config.getCaptchaBackgroundImages().clear();
            config.addCaptchaBackgroundImage(background.getPath());
            // Simple mode draws with the simple font alone, so no other font is needed.
            config.getCaptchaFonts().clear();
            config.setSimple(true);
            BufferedImage image = image("random");
            assertEquals(240, image.getWidth());
            assertEquals(120, image.getHeight());
            assertNotNull(session().getAttribute(KEY));
        } finally {
            config.getCaptchaBackgroundImages().clear();
            config.getCaptchaBackgroundImages().addAll(backgrounds);
            config.getCaptchaFonts().addAll(fonts);
            config.setSimple(false);
        }
    }
}
