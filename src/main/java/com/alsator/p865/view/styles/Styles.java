/*
 * Shared static helpers for views. They hand out ids from a counter and decode bitmaps downsampled
 * to a target size. They convert sp and dp to pixels and lazily load typefaces from assets. They
 * also supply fixed sizes and colors, two overridable theme colors and a string join.
 * Display-metric and font methods call MainActivity.getSharedActivity(), so they need that
 * activity available before use. Typefaces and theme colors are kept in static fields shared by
 * all callers.
 */
package com.alsator.p865.view.styles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.alsator.p865.MainActivity;
import com.alsator.p865.view.controls.CustomView;

import java.io.File;
import java.util.Locale;

public final class Styles
{
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private static int _id;

    public static int getUniqueId()
    {
        // Pre-increment gives each call the next integer: 1, 2, 3, and so on.
        return ++Styles._id;
    }

    /**
     * Doubles the sample size while both halved dimensions stay above the request. For 4000x3000
     * with a 500x500 request, the halves are 2000 and 1500. The size goes 1 to 2 (1000 and 750 >
     * 500) to 4, then stops because 1500/4 = 375 is not > 500. The decoded image is 1000x750,
     * never smaller than requested. An image already within the request gives 1.
     */
    public static int calculateInSampleSize(final int width, final int height, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while((halfHeight / inSampleSize) > reqHeight
              && (halfWidth / inSampleSize) > reqWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public static Bitmap getBitmapFromData(final byte[] data, final CustomView.Size size)
    {
        // Data must be non-null, since getBitmap reads data.length when no file is given.
        return getBitmap(null, data, size);
    }

    public static Bitmap getBitmapFromFile(final String filePath, final CustomView.Size size)
    {
        if(filePath == null)
            return null;

        return getBitmapFromFile(new File(filePath), size);
    }

    public static Bitmap getBitmapFromFile(final File file, final CustomView.Size size)
    {
        return getBitmap(file, null, size);
    }

    /**
     * A non-null file takes precedence over data. A missing file returns null, and size must be
     * non-null. The first pass with inJustDecodeBounds only fills outWidth and outHeight without
     * allocating pixels. Those dimensions pick the sample size.
     */
    public static Bitmap getBitmap(final File file, final byte[] data, final CustomView.Size size)
    {
        if(file != null && !file.exists())
            return null;

        // Get dimensions of image file
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if(file != null)
        {
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        else
        {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        // Calculate correct sample size
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, size.width, size.height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the reduced size. It returns null if the file or
        // bytes cannot be decoded.
        if(file != null)
        {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        else
        {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

    }

    public static float ConvertSPToPX(final float sizeInSP)
    {
        // Uses scaledDensity, so results follow the user's font scale. For example, 15sp at
        // scaledDensity 2.0 gives 30px.
        return sizeInSP * MainActivity.getSharedActivity().getResources().getDisplayMetrics().scaledDensity;
    }

    public static int ConvertDPToPX(final float sizeInDP)
    {
        // Rounds up: 1dp at density 1.5 is 1.5, which becomes 2px. Any positive dp therefore gives
        // at least 1px.
        return (int)Math.ceil(sizeInDP * MainActivity.getSharedActivity().getResources().getDisplayMetrics().density);
    }

    public static Locale locale()
    {
        return Locale.US;
    }

    public static float disabledButtonAlpha()
    {
        return 0.3f;
    }

    public static Typeface fontDefault()
    {
        // Created on the first call and reused afterwards.
        if(Styles._fontDefault == null)
        {
            Styles._fontDefault = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Normal.ttf");
        }

        return Styles._fontDefault;
    }

    public static Typeface fontMedium()
    {
        if(Styles._fontMedium == null)
        {
            Styles._fontMedium = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Normal.ttf");
        }

        return Styles._fontMedium;
    }

    public static Typeface fontBold()
    {
        if(Styles._fontBold == null)
        {
            Styles._fontBold = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Bold.ttf");
        }

        return Styles._fontBold;
    }

    public static Typeface fontUltraLight()
    {
        // Not cached, so each call creates a new Typeface from the asset.
        return Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                "fonts/AudiTypeScreen-Normal.ttf");
    }

    /**
     * Shared by fontMedium, fontName1 and fontName2. Whichever of them runs first fills it for all
     * three.
     */
    private static Typeface _fontMedium;

    private static Typeface _fontBold;

    /**
     * Used only by fontName3.
     */
    private static Typeface _fontLight;

    private static Typeface _fontDefault;

    public static Typeface fontName1()
    {
        if(Styles._fontMedium == null)
        {
            Styles._fontMedium = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Normal.ttf");
        }

        return Styles._fontMedium;
    }

    public static Typeface fontName2()
    {
        if(Styles._fontMedium == null)
        {
            Styles._fontMedium = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Normal.ttf");
        }

        return Styles._fontMedium;
    }

    public static Typeface fontName3()
    {
        if(Styles._fontLight == null)
        {
            Styles._fontLight = Typeface.createFromAsset(MainActivity.getSharedActivity().getAssets(),
                    "fonts/AudiTypeScreen-Normal.ttf");
        }

        return Styles._fontLight;
    }

    public static float fontSizeSmall()
    {
        // Font sizes are returned in pixels and change with the device's scaledDensity and font
        // scale.
        return Styles.ConvertSPToPX(13);
    }

    public static float fontSizeDefault()
    {
        return Styles.ConvertSPToPX(15);
    }

    public static float fontSize1()
    {
        return Styles.ConvertSPToPX(20);
    }

    public static float fontSize2()
    {
        return Styles.ConvertSPToPX(18);
    }

    public static float fontSize3()
    {
        return Styles.ConvertSPToPX(14);
    }

    public static float fontSize4()
    {
        return Styles.ConvertSPToPX(12);
    }

    public static int marginDefault()
    {
        return ConvertDPToPX(10);
    }

    public static int marginSeparator()
    {
        return ConvertDPToPX(1);
    }

    public static int colorBackgroundWindow()
    {
        return Styles.colorWhite();
    }

    public static int colorBackgroundDefault()
    {
        return Styles.colorWhite();
    }

    public static int colorWhite()
    {
        return Color.WHITE;
    }

    public static int colorBackgroundAlternative1()
    {
        return Color.rgb(227, 227, 227);
    }

    public static int colorTextDefault()
    {
        return Color.rgb(51, 51, 51);
    }

    public static int colorTextAlternative1()
    {
        return Color.rgb(170, 170, 170);
    }

    public static int colorDefaultLight()
    {
        return Color.rgb(0, 25, 43);
    }

    public static int colorDefaultDark()
    {
        return Color.rgb(22, 22, 22);
    }

    public static int colorDefault()
    {
        return Color.rgb(119, 118, 119);
    }

    public static int color1Default()
    {
        // The fixed default, unaffected by setColor1.
        return ColorDefault1;
    }

    public static int color1()
    {
        // 0 means unset, so a stored color whose int value is 0 (fully transparent black) reads
        // back as the default.
        if(Styles._color1 == 0)
            return ColorDefault1;

        return Styles._color1;
    }

    public static void setColor1(final int color)
    {
        Styles._color1 = color;
    }

    public static int color2Default()
    {
        return ColorDefault2;
    }
    public static int color2()
    {
        if(Styles._color2 == 0)
            return ColorDefault2;

        return Styles._color2;
    }

    public static void setColor2(final int color)
    {
        Styles._color2 = color;
    }

    public static int colorSeparator()
    {
        return Color.rgb(236, 240, 242);
    }

    public static int colorButtons()
    {
        // Follows color2, so setColor2 also changes button color.
        return Styles.color2();
    }

    public static int colorGray()
    {
        return Color.rgb(224, 224, 224);
    }

    public static int colorGray2()
    {
        return Color.rgb(209, 209, 209);
    }

    public static int heightDefault1()
    {
        return ConvertDPToPX(45);
    }

    /**
     * Null or empty parts are skipped, and the separator goes only between kept parts. For
     * example, stringJoin(", ", "a", null, "", "b") gives "a, b". No usable parts give "".
     */
    public static String stringJoin(final String joinString, final String...parts)
    {
        final StringBuffer stringBuffer = new StringBuffer();

        for(int i = 0; i < parts.length; i++)
        {
            final String string = parts[i];

            if(string == null || string.length() == 0)
                continue;

            if(stringBuffer.length() > 0)
                stringBuffer.append(joinString);

            stringBuffer.append(string);
        }

        return stringBuffer.toString();
    }

    /**
     * Opaque black has a non-zero int value, so the default stays distinct from the unset marker
     * 0.
     */
    private static final int ColorDefault1 = Color.rgb(0, 0, 0);
    private static final int ColorDefault2 = Color.rgb(187, 10, 48);
    /**
     * Both start at 0, meaning no override, until their setters are called.
     */
    private static int _color1, _color2;
}
