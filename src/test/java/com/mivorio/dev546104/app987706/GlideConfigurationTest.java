/*
 * Checks that Glide, once built for the application, holds PREFER_ARGB_8888 in its private
 * decodeFormat field.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is found by its name through reflection, so if Glide renames it this test
        // fails when it runs, not when it compiles.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
