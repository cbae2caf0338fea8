/*
 * Holds one pending JSON value for JsonGenerator: its type, remaining depth, target child count,
 * and the serialized text of the children finished so far.
 */
package com.telnotia.byteChat.test;

import java.util.ArrayList;

public class JsonGenStackItem {
    public int nChild;
    public String type;
    public int nDepth;
    public ArrayList<String> genChildren;

    public JsonGenStackItem(int nChild,String type,int nDepth) {
        this.nChild=nChild;
        this.type=type;
        this.nDepth=nDepth;
        genChildren = new ArrayList<>();
    }
    public JsonGenStackItem( ) {
        genChildren = new ArrayList<>();
    }
}
