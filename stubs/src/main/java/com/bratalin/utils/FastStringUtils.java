// Stand-in for the BrataLin host framework: string helpers that the captcha plug-in calls.
package com.bratalin.utils;

import java.util.UUID;

public class FastStringUtils {

    public static String buildUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
