/*
 * Renders a JPEG click captcha of five random characters on a rotating background and keeps the
 * answer in the session. response sets no-cache headers and picks the characters. outCaptcha draws
 * each character with a shadow and records a hit rectangle around it, then shuffles the characters
 * to fix the click order. It stores the rectangles in that order under the captchaKey request
 * parameter (default BrataLin-Captcha) and the characters under captchaKey plus "Content".
 * getContents reads that order back, validateCaptcha compares clicked points with the rectangles,
 * and resetCaptcha removes the rectangles.
 */
package com.bratalin.captcha.out;

import com.bratalin.captcha.FastCaptchaConfig;
import com.bratalin.core.FastAction;
import com.bratalin.core.BrataLin;
import com.bratalin.out.FastOut;
import com.bratalin.servlet.http.FastHttpServletResponse;
import com.bratalin.utils.FastMD5Utils;
import com.bratalin.utils.FastNumberUtils;
import com.bratalin.utils.FastStringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * 代码示例：<img src="#captcha/random"/>
 */
public class FastOutCaptchaOfClick extends FastOut<FastOutCaptchaOfClick> {

    private final static String DEFAULT_CAPTCHA_KEY = "BrataLin-Captcha";

    private final static Color[] SHADOW_COLOR = new Color[]{Color.BLACK,
            Color.RED,
            Color.BLUE,
            Color.YELLOW,
            Color.GREEN,
            Color.MAGENTA};


    /**
     * Shared by all requests and only used while holding its own lock. Backgrounds are handed out
     * without repeats until each has been used once, then the set is cleared.
     */
    private final static Set<Integer> RANDOM_BACKGROUND_INDEX = new HashSet<>();

    private final static SecureRandom RANDOM = new SecureRandom();

    /**
     * Sets the inherited content type to JPEG, matching the "jpg" bytes that outCaptcha writes.
     */
    public FastOutCaptchaOfClick() {
        contentType = "image/jpeg";
    }

    @Override
    public void response(FastAction action) throws Exception {
        FastHttpServletResponse response = action.getResponse();
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        // An Expires value of 0, together with the no-cache headers, keeps browsers and proxies
        // from reusing an old image.
        response.setDateHeader("Expires", 0);
        response.setStatus(getStatus());

        response.setContentType(toContentType(action));

        // Five characters from randomChar; outCaptcha reorders this list in place.
        List<String> keys = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            keys.add(String.valueOf(randomChar()));
        }
        outCaptcha(action,keys);
    }

    /**
     * The session value under captchaKey must be a non-empty List of rectangles with exactly one
     * point per rectangle, and point i must fall inside rectangle i of the shuffled order. On
     * success the rectangles are replaced by an MD5 of a fresh UUID, also stored as validateCode,
     * so a second call with the same points fails the instanceof check.
     */
    public boolean validateCaptcha(FastAction action, List<String> points) {
        String captchaKey = action.getParam("captchaKey", DEFAULT_CAPTCHA_KEY);
        Object stored = action.getSession(captchaKey);
        // After a success the session holds the token, not rectangles.
        if (!(stored instanceof List)) {
            return false;
        }
        List<Rectangle> captcha = (List<Rectangle>) stored;
        if (captcha.isEmpty()) {
            return false;
        }
        if (points.size() != captcha.size()) {
            return false;
        }
        // Example: rectangle (95, 40, 35, 35) accepts x 95..129 and y 40..74, so "100,50" passes
        // and "130,50" fails.
        for (int i = 0; i < points.size(); i++) {
            String pointStr = points.get(i);
            String[] pointArray = pointStr.split(",");
            int x = FastNumberUtils.formatToInt(pointArray[0]);
            int y = FastNumberUtils.formatToInt(pointArray[1]);
            Rectangle rectangle = captcha.get(i);
            //判断是否在当前这个框内
            if (!rectangle.contains(x, y)) {
                return false;
            }
        }
        String value = FastMD5Utils.MD5(FastStringUtils.buildUUID());
        action.setSession(captchaKey, value);
        action.setSession("validateCode", value);
        return true;
    }

    /**
     * Returns the characters in the order they must be clicked, as stored by outCaptcha under
     * captchaKey plus "Content".
     */
    public List<String> getContents(FastAction action) {
        String captchaKey = action.getParam("captchaKey", DEFAULT_CAPTCHA_KEY);
        return (List<String>) action.getSession(captchaKey + "Content");
    }

    /**
     * Only the rectangle list is removed. The character list under captchaKey plus "Content"
     * stays, so keys can still return it while validateCaptcha fails until a new image is drawn.
     */
    public void resetCaptcha(FastAction action) {
        String captchaKey = action.getParam("captchaKey", DEFAULT_CAPTCHA_KEY);
        action.removeSession(captchaKey);
    }

    private void outCaptcha(FastAction action, List<String> contents) throws Exception {
        String captchaKey = action.getParam("captchaKey", DEFAULT_CAPTCHA_KEY);
        FastCaptchaConfig config = BrataLin.getConfig(FastCaptchaConfig.class);

        List<URL> captchaFonts = config.getCaptchaFonts();
        List<URL> captchaBackgroundImages = config.getCaptchaBackgroundImages();

        int backgroundIndex;
        // The lock makes the check, clear and pick steps one atomic sequence across requests. The
        // >= test also clears the set when the configured list has shrunk. An empty background
        // list makes nextInt(0) throw IllegalArgumentException.
        synchronized (RANDOM_BACKGROUND_INDEX) {
            if (RANDOM_BACKGROUND_INDEX.size() >= captchaBackgroundImages.size()) {
                RANDOM_BACKGROUND_INDEX.clear();
            }
            do {
                backgroundIndex = RANDOM.nextInt(captchaBackgroundImages.size());
            } while (RANDOM_BACKGROUND_INDEX.contains(backgroundIndex));
            RANDOM_BACKGROUND_INDEX.add(backgroundIndex);
        }

        URL backgroundImg = captchaBackgroundImages.get(backgroundIndex);
        // Keyed by character, so a repeated character collapses into one entry: it is drawn once,
        // and both of its places in the click order get the same rectangle.
        Map<String, URL> stringFont = new HashMap<>(contents.size());
        //写入随机字体
        for (String string : contents) {
            if (config.isSimple()) {
                stringFont.put(string, config.getSimpleFontURL());
            } else {
                stringFont.put(string, captchaFonts.get(RANDOM.nextInt(captchaFonts.size())));
            }
        }
        Image backgroundImgIO = ImageIO.read(backgroundImg);
        int imgIOWidth = backgroundImgIO.getWidth(null);
        int imgIOHeight = backgroundImgIO.getHeight(null);

        BufferedImage bufferedImage = new BufferedImage(imgIOWidth, imgIOHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();
        antialiasing(graphics2D);
        // The background is drawn at its own size, so the output image has the background's
        // dimensions.
        graphics2D.drawImage(backgroundImgIO.getScaledInstance(imgIOWidth, imgIOHeight, BufferedImage.SCALE_SMOOTH), 0, 0, null);

        int directionType = RANDOM.nextInt(2); //  0 横向 1 纵向

        int index = 0;

        // Worked example for a 300x150 background and five distinct characters: margin 30,
        // avgHSpace 60, avgVSpace 30, fontSize 150 / 7.5 = 20.
        float margin = Math.min(imgIOHeight, imgIOWidth) * 0.2f;

        float avgHSpace = imgIOWidth / (float) stringFont.size();
        float avgVSpace = imgIOHeight / (float) stringFont.size();

        float fontSize = Math.min(imgIOHeight, imgIOWidth) / (contents.size() * 1.5f);
        int shadowSize = 5;
        int span = 5;

        Map<String, Rectangle> stringRectangle = new HashMap<>(contents.size());
        // HashMap iteration order, not the order of contents, decides which slot (index) each
        // character takes along the chosen axis.
        for (Map.Entry<String, URL> stringURLEntry : stringFont.entrySet()) {
            String content = stringURLEntry.getKey();
            Font font = getFont(fontSize, stringURLEntry.getValue());
            graphics2D.setFont(font);
            FontMetrics fontMetrics = graphics2D.getFontMetrics();
            Rectangle2D contentBound = fontMetrics.getStringBounds(content, graphics2D);
            float x, y;

            // Horizontal layout: x steps by avgHSpace, and y is a baseline taken from
            // FastNumberUtils.random plus the ascent. Vertical layout: the baseline steps by
            // avgVSpace, and x is random. In both cases y is a baseline, not a top edge.
            if (directionType == 0) {
                x = index * avgHSpace;
                y = (float) FastNumberUtils.random(fontMetrics.getAscent(), imgIOHeight - contentBound.getHeight()) + fontMetrics.getAscent();
            } else {
                y = index * avgVSpace + fontMetrics.getAscent();
                x = (float) FastNumberUtils.random(0, imgIOWidth - contentBound.getWidth());
            }

            // Pushes the first slot away from the edge: in the 300x150 example, x = 0 at index 0
            // becomes 30.
            x = Math.max(x, margin);
            y = Math.max(y, margin);

            if (config.isSimple()) {
                graphics2D.setColor(Color.WHITE);
            } else {
                graphics2D.setColor(SHADOW_COLOR[RANDOM.nextInt(SHADOW_COLOR.length)]);
            }
            // The shadow is drawn first, offset by shadowSize down and right, so the main glyph
            // drawn next sits on top of it.
            graphics2D.drawString(content, x + shadowSize, y + shadowSize);

            Color color1 = randomColor();
            Color color2 = randomColor();
            if (config.isSimple()) {
                graphics2D.setColor(Color.BLACK);
            } else {
                // GradientPaint points are in image coordinates, not relative to the glyph, and
                // cyclic true repeats the two colours beyond them.
                GradientPaint paint = new GradientPaint(20, 20,
                        color1, (float) (contentBound.getWidth() * 0.6), (float) (contentBound.getHeight() * 0.7),
                        color2, true);
                graphics2D.setPaint(paint);
            }
            graphics2D.drawString(content, x, y);

            // The box starts span pixels left of x and above the glyph top (baseline minus ascent)
            // and ends at the shadow's right and bottom edges. For example, with x = 30 and a text
            // width of 20 it covers x 25..54.
            stringRectangle.put(content, new Rectangle((int) x - span, (int) y - fontMetrics.getAscent() - span,
                    (int) contentBound.getWidth() + shadowSize + span,
                    (int) contentBound.getHeight() + shadowSize + span));
            index++;
        }
        //混淆返回的验证信息
        Collections.shuffle(contents, RANDOM);
        List<Rectangle> responseContent = new ArrayList<Rectangle>(contents.size());
        for (String key : contents) {
            responseContent.add(stringRectangle.get(key));
        }
        // The session is written before the image bytes, so the answer exists by the time the
        // client receives the image.
        action.setSession(captchaKey, responseContent);
        action.setSession(captchaKey + "Content", contents);
        // Try-with-resources closes the response stream once the JPEG is written.
        try(OutputStream outputStream = action.getResponse().getOutputStream()){
            ImageIO.write(bufferedImage, "jpg", outputStream);
            outputStream.flush();
        }
    }

    private void antialiasing(Graphics2D g2d) {
        //抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
    }


    /**
     * The font file is opened and parsed on every call. fontSize is boxed as a Double for
     * TextAttribute.SIZE, and the stream is closed after the font is derived.
     */
    private Font getFont(double fontSize, URL fontURL) throws IOException, FontFormatException {

        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.SIZE, fontSize);
        attrs.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        // nextInt(10) is even for 5 of its 10 values, so about half the characters are oblique.
        if (RANDOM.nextInt(10) % 2 == 0) {
            attrs.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        try (InputStream fontStream = fontURL.openStream()) {
            Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
            return font.deriveFont(attrs);
        }
    }

    /**
     * Builds a two-byte GBK sequence, with the first byte in 176..214 and the second in 161..253,
     * and returns the first char decoded from it.
     */
    private char randomChar() {
        String str = "";
        int highPos = 176 + Math.abs(RANDOM.nextInt(39));
        int lowPos = 161 + Math.abs(RANDOM.nextInt(93));
        byte[] b = new byte[2];
        b[0] = Integer.valueOf(highPos).byteValue();
        b[1] = Integer.valueOf(lowPos).byteValue();
        try {
            str = new String(b, "GBK");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str.charAt(0);
    }


    /**
     * nextInt(255) yields 0..254 per channel. Alpha 255 keeps the gradient colours opaque.
     */
    private Color randomColor() {
        int r = RANDOM.nextInt(255);
        int g = RANDOM.nextInt(255);
        int b = RANDOM.nextInt(255);
        return new Color(r, g, b, 255);
    }
}
