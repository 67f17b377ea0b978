/*
 * Reads the raw resource a in full and encodes it as a digit string. Each byte becomes exactly
 * three decimal digits, so the result is three times the byte count. Both public methods return a
 * fallback on any exception: "" for the text and -1 for the length.
 */
package ba.bsmart.thermotec.helper;

import android.content.Context;
import android.util.Log;

import ba.bsmart.thermotec.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class URLConvertor {

    /**
     * Zero-pads each value to three digits; for example, 7 gives "007" and 255 stays "255".
     */
    private static String converToSafe(List<Integer> bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.size(); i++) {
            sb.append(String.format("%03d", bytes.get(i)));
        }
        return sb.toString();
    }

    public static String getUrlSafeCert(Context c) {
        try {
            InputStream stream = c.getResources().openRawResource(R.raw.a);
            Log.d("BOCA", "Starting conversion" + String.valueOf(stream.available()));
            List<Integer> bytes = new ArrayList<>();
            // Reading stops once available() reports no more bytes, one byte per loop.
            while (stream.available() > 0) {
                int b = stream.read();
                bytes.add(b);
            }

            stream.close();

            return converToSafe(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reports the resource size as given by available(), or -1 if opening or reading fails.
     */
    public static int getCertByteLenght(Context c) {
        try {
            InputStream stream = c.getResources().openRawResource(R.raw.a);
            int returnval = stream.available();
            stream.close();

            return returnval;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
