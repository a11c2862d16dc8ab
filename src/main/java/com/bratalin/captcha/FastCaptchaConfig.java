/*
 * Holds the font and background image URLs, plus a simple-mode switch, that FastCaptchaOfClick
 * reads through BrataLin.getConfig when it draws a click captcha. The constructor preloads two
 * fonts and fifteen backgrounds from the classpath root, and a separate font used only in simple
 * mode. The add methods and setters return this so calls can be chained.
 */
package com.bratalin.captcha;

import com.bratalin.interfaces.IFastConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FastCaptchaConfig  implements IFastConfig {

    /**
     * Field initializers run before this body, so the lists already exist here. Class.getResource
     * returns null for a missing resource, and such a null is added as is.
     */
    public FastCaptchaConfig() {
        for (int i = 1; i <= 2; i++) {
            addCaptchaFont(FastCaptchaConfig.class.getResource("/font_family_" + i + ".ttf"));
        }
        for (int i = 1; i <= 15; i++) {
            addCaptchaBackgroundImage(FastCaptchaConfig.class.getResource("/img_bg_" + i + ".jpeg"));
        }
        simpleFontURL = FastCaptchaConfig.class.getResource("/font_family_simple.ttf");
    }

    private final List<URL> captchaBackgroundImages = new ArrayList<URL>(16);
    private final List<URL> captchaFonts = new ArrayList<URL>(16);
    private boolean simple = false;

    private URL simpleFontURL;

    /**
     * Returns the live list, not a copy, so callers can change what outCaptcha picks from.
     */
    public List<URL> getCaptchaBackgroundImages() {
        return captchaBackgroundImages;
    }


    public List<URL> getCaptchaFonts() {
        return captchaFonts;
    }

    public FastCaptchaConfig addCaptchaBackgroundImage(URL imageURL) {
        captchaBackgroundImages.add(imageURL);
        return this;
    }
    /**
     * A relative path resolves against the process working directory. The checked
     * MalformedURLException is rethrown unchecked, unlike the String overload of addCaptchaFont,
     * which declares it.
     */
    public FastCaptchaConfig addCaptchaBackgroundImage(String imagePath) {
        try {
            captchaBackgroundImages.add(new File(imagePath).toURI().toURL());
            return this;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public FastCaptchaConfig addCaptchaFont(URL fontURL) {
        captchaFonts.add(fontURL);
        return this;
    }
    public FastCaptchaConfig addCaptchaFont(String fontPath) throws MalformedURLException {
        captchaFonts.add(new File(fontPath).toURI().toURL());
        return this;
    }

    public boolean isSimple() {
        return simple;
    }

    public FastCaptchaConfig setSimple(boolean simple) {
        this.simple = simple;
        return this;
    }

    public URL getSimpleFontURL() {
        return simpleFontURL;
    }

    public FastCaptchaConfig setSimpleFontURL(URL simpleFontURL) {
        this.simpleFontURL = simpleFontURL;
        return this;
    }
}
