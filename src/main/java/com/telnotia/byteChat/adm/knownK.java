/*
 * Public and mutable, so the address list can be replaced at run time.
 */
package com.telnotia.byteChat.adm;

/** Where the admin server is found; known_domains[0] is the one in use. */
public class knownK {
    public static String[] known_domains = {"http://127.0.0.1:8585"};
}
