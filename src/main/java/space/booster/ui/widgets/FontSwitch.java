/*
 * Applies an asset typeface, named by the first FontTextView styleable attribute, to a
 * CompoundButton. The two constructors that take attributes read the name and call applyFont; the
 * context-only constructor applies no font. Loaded typefaces sit in a static cache private to this
 * class, keyed by asset path.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import java.util.HashMap;

import space.booster.R;

public class FontSwitch extends CompoundButton {

    public FontSwitch(Context context) {
        super(context);
    }

    public FontSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    public FontSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    private String getFontNameFromAttrs(Context context, AttributeSet attrs) {
        // Index 0 is read before recycle returns the TypedArray.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        String fontName = ta.getString(0);

        ta.recycle();

        return fontName;
    }

    private void applyFont(Context context, String fontName) {
        // Only a non-empty name changes the typeface.
        if (fontName != null && fontName.length() >= 1) {
            Typeface customFont = getTypeface(fontName, context);

            setTypeface(customFont);
        }
    }

    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    private Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                // Returns null without caching on a failed asset load, so a later lookup of the
                // same path retries.
                return null;
            }

            fontCache.put(fontName, typeface);
        }

        return typeface;
    }
}
