/*
 * Hands out one of four typefaces loaded from the app's font assets, chosen by the int constants
 * declared below. All four are created together on the first call and kept in static fields. Later
 * calls reuse them and only need the context on that first call.
 */
package dk.lorlelia.app.presentation.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtils {

    public final static int TYPEFORZABLACK = 0;
    public final static int TYPEFORZABOOK = 1;
    public final static int TYPEAVENIRNEXTREGULAR = 2;
    public final static int TYPEAVENIRNEXTBOLD = 3;

    // Fonts, loaded on first use
    private static Typeface typeForzaBlack;
    private static Typeface typeForzaBook;
    private static Typeface typeAvenirNextRegular;
    private static Typeface typeAvenirNextBold;

    public static Typeface getTypeface(int type, Context context){
        // The first font's null check stands for all four, since this block always loads them
        // together.
        if( typeForzaBlack == null ){
            typeForzaBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Forza-Black.ttf");
            typeForzaBook = Typeface.createFromAsset(context.getAssets(), "fonts/Forza-Book.ttf");
            typeAvenirNextRegular = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Regular.ttf");
            typeAvenirNextBold = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNext-Bold.ttf");
        }

        switch (type){
            case TYPEAVENIRNEXTBOLD:
                return typeAvenirNextBold;
            case TYPEAVENIRNEXTREGULAR:
                return typeAvenirNextRegular;
            case TYPEFORZABLACK:
                return typeForzaBlack;
            case TYPEFORZABOOK:
                return typeForzaBook;
            // Any unknown type, such as the -1 that callers pass for a missing attribute, gets the
            // same font as TYPEFORZABLACK.
            default:
                return typeForzaBlack;
        }

    }
}
