/*
 * Builds a clickable, focusable tile that holds an icon and a text label, inflated from the
 * glyph_button layout into this RelativeLayout.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvitix.bgppdv.R;

public class GlyphButton extends RelativeLayout {
    public GlyphButton(Context context, int tag, int icon, int text, int color) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.glyph_button, this);
        // The int tag is stored as an Integer. An icon id of 0 leaves the image unset, and text
        // must be a string resource id, not a literal.
        this.setTag(tag);
        ImageView imageview = findViewById(R.id.imageView4);

        imageview.setMaxWidth(64);
        imageview.setMaxHeight(64);
        if(icon != 0)
            imageview.setImageResource(icon);

        ((TextView)findViewById(R.id.textView22)).setText(text);

        setFocusable(true);
        setClickable(true);

    }
}
