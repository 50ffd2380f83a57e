/*
 * Robolectric tests of two start-up helpers. The first is TypefaceUtils.replaceFontFromAsset,
 * which swaps a static Typeface field for a font read from assets. The second is SplashActivity
 * stopping when Play services are reported missing. The font test builds its own asset package and
 * context, and then restores Typeface.SANS_SERIF, because the change is global to the JVM and
 * would reach later tests. The second test switches Play services off through the
 * playservices.available system property and clears the property afterwards for the same reason.
 */
package com.landadex.enel.carsharing.util;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.landadex.enel.carsharing.AppTestSupport;
import com.landadex.enel.carsharing.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An asset font replaces a Typeface field, and the start stops at the Play services check.
 */
@RunWith(RobolectricTestRunner.class)
public class FontAndPlayServicesTest extends AppTestSupport {

    @Test
    public void assetFontReplacesTheTypefaceField() throws Exception {
        // The app ships no font, so the test puts one into an asset package of its own.
        File fonts = File.createTempFile("fonts", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fonts));
             InputStream font = getClass().getResourceAsStream("/fonts/Roboto-Bold.ttf")) {
            // The entry lives under assets/ so that, once the zip is added as an asset path, the
            // font opens by the name test-font.ttf.
            zip.putNextEntry(new ZipEntry("assets/test-font.ttf"));
            font.transferTo(zip);
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(fonts.getPath());
        // The overriding context makes replaceFontFromAsset read from the test's package instead
        // of the application's own assets.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        Typeface before = Typeface.SANS_SERIF;
        try {
            TypefaceUtils.replaceFontFromAsset(context, "SANS_SERIF", "test-font.ttf");
            assertNotNull(Typeface.SANS_SERIF);
            assertNotSame(before, Typeface.SANS_SERIF);
        } finally {
            // The field is static, so it is put back through reflection; without this, later tests
            // would get the replaced font.
            java.lang.reflect.Field field = Typeface.class.getDeclaredField("SANS_SERIF");
            field.setAccessible(true);
            field.set(null, before);
        }
    }

    @Test
    public void startStopsWithTheDialogWithoutPlayServices() {
        System.setProperty("playservices.available", "false");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // A shown dialog and no next activity mean the start goes no further than the Play
            // services check.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            System.clearProperty("playservices.available");
        }
    }
}
