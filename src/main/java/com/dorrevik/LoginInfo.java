package com.dorrevik;

/**
 * 用户信息
 */
public class LoginInfo {
}
