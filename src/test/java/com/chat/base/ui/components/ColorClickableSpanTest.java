/*
 * Checks that a colour clickable span set over the first six characters of a label draws that text
 * red with no underline, passes a click on the view to its listener, and gives back the content it
 * was built with.
 */
package com.chat.base.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorClickableSpanTest {
    @Test
    public void paintsItsColourAndUnderlineChoiceAndHandsClicksToItsListener() {
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        NormalClickableContent content = new NormalClickableContent();
        List<View> clicked = new ArrayList<>();
        SpannableString label = new SpannableString("@Alice hi");
        label.setSpan(new ColorClickableSpan(false, Color.RED, content, clicked::add), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(label);

        // Reads the span back from the text the view now holds, so the checks run on what the view
        // shows.
        ColorClickableSpan span = ((Spanned) text.getText()).getSpans(0, 6, ColorClickableSpan.class)[0];
        TextPaint paint = new TextPaint();
        // The paint starts underlined, so a false underline after drawing shows the span cleared
        // it.
        paint.setUnderlineText(true);
        span.updateDrawState(paint);
        span.onClick(text);

        assertEquals(Color.RED, paint.getColor());
        assertFalse(paint.isUnderlineText());
        // The listener gets the exact view that was clicked.
        assertEquals(List.of(text), clicked);
        assertSame(content, span.getContent());
    }
}
