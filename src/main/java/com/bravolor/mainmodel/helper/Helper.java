package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class Helper {

    private static final String TAG = "Helper";

    /**
     * A compressed (zlib) entry body to its UTF-8 text. Throws on a broken or truncated body.
     */
    public static String decompress(byte[] data) throws IOException {
        InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Analytics stand-in: there is no analytics service here, so the event is only logged.
     */
    public static void trackEvent(String category, String action, String label, int value){
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public static int getColorFromAttr(Context context, int attr){
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
