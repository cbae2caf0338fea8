/*
 * Builds random JSON text with an explicit stack instead of recursion. The root is always an
 * object; each popped container either pushes itself back under one new child of random type, or,
 * once it has nChild children or no depth left, serializes itself and hands the text to the item
 * below it. Finishing the root leaves the stack empty and returns the whole document.
 */
package com.telnotia.byteChat.test;

import static com.telnotia.byteChat.utils.RandomNumberUtil.randomNumberBetween;
import static com.telnotia.byteChat.utils.RandomNumberUtil.randomNumberNdigit;

import java.util.Stack;

public class JsonGenerator {
    /**
     * Keys draw from letters and digits only, while string values draw from a similar set that
     * adds spaces.
     */
    private static String generateKey(int i) {
        return RandomStringGenerator.generateRandomStringCh(i, "asdfghjklmnbvcxzetyuiop098765432ASJFDHKLMNBVCXZWERTYUIOP");
    }
    private static String generateStringVal(int i) {
        return RandomStringGenerator.generateRandomStringCh(i, "asdfghjklmn bvcxzet yuiop098 765432AS JFDHKLMNBVC XZWER TYUIOP");
    }
    public static String generateRandomJson(int nDepth, int nChild){
        Stack<JsonGenStackItem> ob = new Stack<>();
        JsonGenStackItem jgs1 = new JsonGenStackItem(nChild,"obj",nDepth);
        ob.push(jgs1);
        String[] dataT = new String[]{"str","num","obj","arr"};
        while(!ob.empty()) {
            JsonGenStackItem top = ob.pop();
            // Depth 0 means no more nesting, so a container popped at depth 0 becomes [] or {} at
            // once.
            if(!(top.nDepth == 0)){
                // While fewer children exist than nChild, the else branch adds one; otherwise the
                // item is serialized. For generateRandomJson(1, 2) the root spawns a depth 0 child
                // such as [], collects it, spawns a second such as a string, then builds
                // {"k1":[],"k2":"..."} with random keys.
                if(!(top.nChild > top.genChildren.size())){
                    String json = "";
                    switch (top.type){
                        case "arr":{
                            json = "[";
                            for (String item:top.genChildren) {
                                json += item +",";
                            }
                            // Drops the trailing comma; with no children the text stays [ and
                            // becomes [].
                            if(json.endsWith(","))
                                json = json.substring(0,json.length() -1);
                            json = json + "]";
                            break;
                        }
                        case "num":{
                            json = String.valueOf(randomNumberNdigit(randomNumberBetween(3, 8)) );
                            break;
                        }
                        case "obj":{
                            json = "{";
                            for (String item:top.genChildren) {
                                json += "\"" + generateKey(randomNumberBetween(3,9)) + "\":" +item +",";
                            }
                            if(json.endsWith(","))
                                json = json.substring(0,json.length() -1);
                            json = json + "}";
                            break;
                        }
                        case "str":{
                            json = "\"" + generateStringVal(randomNumberBetween(9, 25)) + "\"";
                            break;
                        }
                    }
                    // Popping and re-pushing the parent appends this child's text while keeping
                    // the parent on the stack; an empty stack means the finished item was the
                    // root.
                    if(!ob.empty()){
                        JsonGenStackItem top2 = ob.pop();
                        top2.genChildren.add(json);
                        ob.push(top2);
                    } else {
                        //here it means, the item is last;
                        return json;
                    }
                } else {
                    // Scalars get depth 0 so they serialize on their next pop, and containers get
                    // one less than their parent, so for a positive nDepth nesting ends at depth
                    // 0. childCount is drawn from the top-level nChild, not the parent's.
                    int nth = randomNumberBetween(0, 4);
                    String type = dataT[nth];
                    int childDepth = top.nDepth -1;
                    int childCount = randomNumberBetween(1, nChild);
                    if(type.equals("str") || type.equals("num") ){
                        childDepth = 0;
                    }
                    // The parent goes back first so it sits directly under its new child and
                    // receives that child's text when it finishes.
                    ob.push(top);
                    JsonGenStackItem jgs = new JsonGenStackItem(childCount,type,childDepth);
                    ob.push(jgs);
                }
            } else {
                String json = "";
                switch (top.type){
                    case "arr":{
                        json = "[]";
                        break;
                    }
                    case "num":{
                        json = String.valueOf(randomNumberNdigit(randomNumberBetween(3, 8)));
                        break;
                    }
                    case "obj":{
                        json = "{}";
                        break;
                    }
                    case "str":{
                        json = "\"" + generateStringVal(randomNumberBetween(9, 25)) + "\"";
                        break;
                    }

                }
                if(!ob.empty()){
                    JsonGenStackItem top2 = ob.pop();
                    top2.genChildren.add(json);
                    ob.push(top2);
                } else {
                    //here it means, the item is last;
                    return json;
                }
            }
        }

        return "";
    }
}
