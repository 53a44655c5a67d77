/*
 * A text view that takes its typeface from a font file in the app's assets under fonts/, named by
 * the first attribute of its FontTextView styleable in XML.
 */
package com.valvoza.soh.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.valvoza.soh.R;

public class FontTextView extends androidx.appcompat.widget.AppCompatTextView {

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView);
            final String fontName = a.getString(0);
            // The font load is skipped in the layout editor's preview and when the attribute is
            // absent, which keeps the default typeface. The code-only constructor passes null, so
            // it always keeps the default.
            if (fontName != null && !isInEditMode()) {
                AssetManager assetManager = getContext().getAssets();
                setTypeface(Typeface.createFromAsset(assetManager, "fonts/" + fontName));
            }
            a.recycle();
        }
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FontTextView(Context context) {
        super(context);
        init(null);
    }
}
