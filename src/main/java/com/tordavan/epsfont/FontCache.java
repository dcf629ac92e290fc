package com.tordavan.epsfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache
{
    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();
    private static Hashtable<Integer, Typeface> typefaceDefault = new Hashtable<>();

    public static Typeface get(String name,String fontFilePath, int fontWeightHint ,Context context){
        if(context == null){return null;}

        // Weight is the hint times 100, so hint 4 gives 400 and hint 0 gives 0.
        int textWeight = fontWeightHint*100;


        Typeface tf = null;
        String keyName = null;
        if (name != null && name.length() > 0) {
            // keep only the file name, dropping any directory part
            String[] paths = name.split("[\\\\|/]");
            name = paths[paths.length-1];

            // The weight goes into the key so one file at different weights is cached separately;
            // hint 0 uses the bare file name.
            if(textWeight != 0)
                keyName = name + ":" + textWeight;
            else
                keyName = name;

            String assetPath = "Fonts/" + name;
            tf = fontCache.get(keyName);
            if (tf == null) {
                try {
                    tf = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (Exception ex) {}

                if (tf == null) {
                    try {
                        // If this throws, the method returns null instead of falling back to the
                        // default typeface.
                        tf = Typeface.createFromFile(fontFilePath);
                    } catch (Exception ex) {return null;}
                }

                if (tf != null) {
                    fontCache.put(keyName, tf);
                }
            }

        }

        if(tf == null){
            tf = typefaceDefault.get(fontWeightHint);
            if(tf == null) {
                if(textWeight != 0){
                    tf = Typeface.create(Typeface.DEFAULT,textWeight,false);
                }
                else
                    tf = Typeface.defaultFromStyle(Typeface.NORMAL);
                // Defaults are cached per hint, so each is built only once.
                typefaceDefault.put(fontWeightHint, tf);
            }
        }
        return tf;
    }
}
