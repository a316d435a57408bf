/*
 * Checks that toString prints title, image URL, package, downloads and rate in that order, and
 * prints "null" for each field the no-argument constructor leaves unset.
 */
package com.sms.common.thememodule.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmsThemeInfoTest {
    @Test
    public void describesItsFields() {
        SmsThemeInfo info = new SmsThemeInfo("Neon", "http://img.example/neon.png", "com.example.neon", "1000+", "4.5");
        assertEquals("title: Neon, imgUrl: http://img.example/neon.png, pkg: com.example.neon, downloads: 1000+, rate: 4.5",
                info.toString());
        assertEquals("title: null, imgUrl: null, pkg: null, downloads: null, rate: null", new SmsThemeInfo().toString());
    }
}
