package com.telnotia.byteChat.utils;

/**
 * Process-wide holder of shared mutable fields; only getInstance is synchronized.
 */
public class OLvariables {
    // private instance variable 
    private static OLvariables instance;

    // define your variables here
    public String value;

    // public final static variables
    public static final String videoScrollS2E = "S2E";
    public static final String videoScrollE2S = "E2S";

    // set your variables here
    public String videoScrollDirection = videoScrollS2E;

    // private constructor
    private OLvariables() {
        // initialize your variables here
    }

    // public static method to get the instance
    public static synchronized OLvariables getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new OLvariables();
        }
        return instance;
    }

}
