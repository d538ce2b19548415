/*
 * Gives an editable text field a typeface loaded from an app asset, whose path comes from the
 * first attribute of the FontTextView styleable. Each constructor reads that name, and applyFont
 * then loads it through a static cache keyed by path. One Typeface is built per path for the life
 * of the process and shared by every FontEditText.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.HashMap;

import space.booster.R;

public class FontEditText extends AppCompatEditText {

    public FontEditText(Context context) {
        super(context);

        String fontName = getFontNameFromAttrs(context, null);
        applyFont(context, fontName);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    public FontEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        String fontName = getFontNameFromAttrs(context, attrs);
        applyFont(context, fontName);
    }

    /**
     * Reads index 0, the first attribute the FontTextView styleable declares; the string is copied
     * out before recycle hands the TypedArray back.
     */
    private String getFontNameFromAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        String fontName = ta.getString(0);

        ta.recycle();

        return fontName;
    }

    private void applyFont(Context context, String fontName) {
        // A null or empty name leaves the typeface the superclass set.
        if (fontName != null && fontName.length() >= 1) {
            Typeface customFont = getTypeface(fontName, context);

            setTypeface(customFont);
        }
    }

    public static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    private Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                // A failed load is not cached, so the next view with this name tries again.
                return null;
            }

            fontCache.put(fontName, typeface);
        }

        return typeface;
    }
}
