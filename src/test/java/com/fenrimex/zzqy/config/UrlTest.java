/*
 * Checks that Url's static HOUZUI field picks the server behind every address: empty gives the
 * default server, "ft2" an HTTPS test server, and an unrecognised value an empty base.
 */
package com.fenrimex.zzqy.config;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class UrlTest {

    /**
     * HOUZUI is static and shared across tests, so it is reset to keep later tests on the default
     * server.
     */
    @After
    public void restoreHouzui() {
        Url.HOUZUI = "";
    }

    @Test
    public void addressesFollowHouzui() {
        Url.HOUZUI = "";
        assertEquals("http://prod.example", Url.getIp());
        assertEquals("http://prod.example/hyceweb/mhtml/page/index.html", Url.getLoadUrl());
        assertEquals("http://prod.example/hyce/file/uploadFileImg.do", Url.uploadUrl());
        assertEquals("http://prod.example/hyce/file/version.do", Url.getUpdateUrl());

        Url.HOUZUI = "ft2";
        assertEquals("https://sit.example/hyce/file/uploadFileImg.do", Url.uploadUrl());

        Url.HOUZUI = "unknown";
        assertEquals("", Url.getIp());
    }
}
