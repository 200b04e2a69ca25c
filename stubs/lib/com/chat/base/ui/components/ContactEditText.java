// Stand-in for the chat input's mention-aware edit text: a plain AppCompatEditText.
package com.chat.base.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ContactEditText extends AppCompatEditText {
    public ContactEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
