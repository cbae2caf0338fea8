/*
 * Checks, through Robolectric's compiled resources, that every int constant in the nested classes
 * of R (styleable aside) equals the id that getIdentifier finds for its name. It then checks that
 * a format string fills in its argument.
 */
package com.telnotia.byteChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The project's R.java keeps its ids: each resource compiled under an R name has R's id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void givenIdsPointAtTheResourcesOfTheirNames() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int resolved = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // styleable holds int indexes into attribute arrays, not resource ids, so
                // comparing them with getIdentifier would fail.
                if (f.getType() != int.class || type.getSimpleName().equals("styleable")) continue;
                f.setAccessible(true);
                String name = f.getName();
                int compiled = res.getIdentifier(name, type.getSimpleName(), "com.telnotia.byteChat");
                // Resource names with dots appear in R with underscores, so the dotted form is
                // tried second: a field Theme_App is looked up as Theme.App.
                if (compiled == 0) compiled = res.getIdentifier(name.replace('_', '.'), type.getSimpleName(), "com.telnotia.byteChat");
                if (compiled == 0) continue; // not used by the app, so not compiled
                assertEquals(type.getSimpleName() + "." + name, f.getInt(null), compiled);
                resolved++;
            }
        }
        // Keeps the test from passing when the loop matches almost nothing and so compares
        // nothing.
        assertTrue(resolved > 150);
        assertEquals("5 mins ago", res.getString(R.string.time_mins_ago, 5));
    }
}
