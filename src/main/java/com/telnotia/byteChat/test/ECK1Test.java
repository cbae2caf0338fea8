/*
 * Declares an empty test class with no fields or methods.
 */
package com.telnotia.byteChat.test;

public class ECK1Test {
}
