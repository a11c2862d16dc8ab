/*
 * Serves the click captcha under the /captcha route: random streams a new image, keys returns the
 * characters in the order they must be clicked, reset drops the stored answer and validate checks
 * the clicked points. Each method builds its own FastOutCaptchaOfClick through the overrides
 * registry, and all state lives in the session.
 */
package com.bratalin.captcha.action;

import com.bratalin.captcha.out.FastOutCaptchaOfClick;
import com.bratalin.core.FastAction;
import com.bratalin.core.BrataLin;

import java.util.List;

public class FastCaptchaAction extends FastAction {
    @Override
    protected String getRoute() {
        return "/captcha";
    }

    /**
     * 获取验证码请求
     */
    public void random() {
        response(BrataLin.getOverrides().newInstance(FastOutCaptchaOfClick.class));
    }

    public void keys() {
        List<String> contents = BrataLin.getOverrides().
                newInstance(FastOutCaptchaOfClick.class).getContents(this);
        if (contents != null && !contents.isEmpty()) {
            responseJson(0, "获取成功！", contents);
        }
        responseJson(-1, "获取失败！暂无验证码！");
    }

    public void reset() {
        BrataLin.getOverrides().
                newInstance(FastOutCaptchaOfClick.class).resetCaptcha(this);
        responseJson(0, "重置成功！");
    }

    /**
     * Each "point" entry is an "x,y" pair, one per character, in the order keys returned. A failed
     * check also discards the stored rectangles, so a new image must be drawn before validation
     * can pass.
     */
    public void validate() {
        List<String> point = getParamToList("point");
        FastOutCaptchaOfClick captchaOfClick = BrataLin.getOverrides().
                newInstance(FastOutCaptchaOfClick.class);
        if (captchaOfClick.validateCaptcha(this,point)) {
            responseJson(0, "验证成功！");
        }
        captchaOfClick.resetCaptcha(this);
        responseJson(-1, "验证失败！");
    }
}
