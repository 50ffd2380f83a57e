/*
 * Replaces one of Typeface's static fields with a font loaded from the app's assets, using
 * reflection. Any code that reads that field afterwards gets the custom font.
 */
package com.landadex.enel.carsharing.util;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public final class TypefaceUtils {

    /**
     * Load custom fonts from assets folder
     */
    public static void replaceFontFromAsset(Context context, String targetTypefaceFields, String fontAssetName) {
        replaceTypefaceField(
                targetTypefaceFields,
                Typeface.createFromAsset(context.getAssets(), fontAssetName));
    }

    /**
     * Replaces a static Typeface field by reflection
     */
    protected static void replaceTypefaceField(String targetTypefaceFields, Typeface typeface) {
        try {
            // A field name that Typeface does not declare raises NoSuchFieldException, which is
            // swallowed, so the fonts stay unchanged.
            Field staticField = Typeface.class.getDeclaredField(targetTypefaceFields);
            staticField.setAccessible(true);
            // The receiver is null because the field is static.
            staticField.set(null, typeface);

        } catch (NoSuchFieldException ignored) {

        } catch (IllegalAccessException ignored) {

        }
    }
}
