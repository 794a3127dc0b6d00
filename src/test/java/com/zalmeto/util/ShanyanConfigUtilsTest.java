/*
 * Builds the one-key login UI config in both nav-bar modes, which fails if any string or drawable
 * it reads is missing, then checks that each R field the code reads resolves to the resource of
 * that type and name.
 */
package com.zalmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.facebook.react.bridge.PromiseImpl;
import com.zalmeto.MainApplication;
import com.zalmeto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShanyanConfigUtilsTest {

    @Test
    public void getCConfigFindsEveryResourceItReads() throws Exception {
        Context context = MainApplication.getInstance();
        // with and without the nav bar; a missing string or drawable throws NotFoundException
        assertNotNull(ShanyanConfigUtils.getCConfig(context, true, new PromiseImpl(null, null), "1"));
        assertNotNull(ShanyanConfigUtils.getCConfig(context, true, new PromiseImpl(null, null), "0"));
        // each of R's ids names the resource the code means by it
        String[][] used = {{"string", "ZKGJ001239"}, {"string", "ZKGJ027438"}, {"string", "ZKGJ027447"},
                {"string", "ZKGJ028638"}, {"string", "ZKGJ028639"}, {"drawable", "shanyan_btn_bg"}, {"drawable", "shanyan_logo"}};
        for (String[] r : used) {
            // Reads the field from the nested R class by reflection, e.g. R$string.ZKGJ001239, as
            // a static int id.
            int id = Class.forName(R.class.getName() + "$" + r[0]).getField(r[1]).getInt(null);
            // getResourceName returns "package:type/name"; cutting up to the colon leaves
            // "type/name" to compare, e.g. "string/ZKGJ001239".
            assertEquals(r[0] + "/" + r[1], context.getResources().getResourceName(id).replaceFirst(".*:", ""));
        }
    }
}
