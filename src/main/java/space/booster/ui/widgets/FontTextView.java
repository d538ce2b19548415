/*
 * Sets a TextView's typeface from an asset path given by the first attribute of the FontTextView
 * styleable. The constructors with attributes read the name and pass it to applyFont; the
 * context-only one passes null, so it keeps the default typeface. A static cache private to this
 * class keeps one Typeface per path.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.HashMap;

import space.booster.R;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        applyFont(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    private String getFontNameFromAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        // Read the string before recycle; the array must not be used after it.
        String fontName = ta.getString(0);
        ta.recycle();
        return fontName;
    }

    private void applyFont(Context context, String fontName) {
        if (fontName != null && fontName.length() >= 1) {
            Typeface customFont = getTypeface(fontName, context);
            setTypeface(customFont);
        }
    }

    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    private Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                // Load failures yield null and leave the cache untouched, so every later request
                // for that path retries the load.
                return null;
            }

            fontCache.put(fontName, typeface);
        }
        return typeface;
    }
}
