/*
 * Holds the client identifier sent as the clientId field of photo uploads.
 */
package com.fenrimex.zzqy.config;

public class MyConstant {

    public static String clientId = "000000000000000000";
}
