package app.view.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import res.LayoutIds;
import res.ViewIds;

/**
 * View binding for LayoutIds.settingsForm. bind() requires nine children and a LinearLayout root.
 */
public final class SettingsFormBinding implements ViewBinding {
    public final RadioGroup choiceGroup;
    public final RadioButton firstRadio;
    public final TextView labelText;
    public final EditText nameEdit;
    public final EditText noteEdit;
    public final LinearLayout optionLayout;
    private final LinearLayout rootView;
    public final RadioButton secondRadio;
    public final MaterialButton submitButton;
    public final EditText valueEdit;

    /**
     * The parameters follow the lookup order in bind(). Three EditTexts and two RadioButtons are
     * positional, so a reordering compiles and binds the wrong views.
     */
    private SettingsFormBinding(LinearLayout linearLayout, EditText editText, TextView textView, EditText editText2, LinearLayout linearLayout2, EditText editText3, RadioButton radioButton, RadioButton radioButton2, RadioGroup radioGroup, MaterialButton materialButton) {
        this.rootView = linearLayout;
        this.nameEdit = editText;
        this.labelText = textView;
        this.valueEdit = editText2;
        this.optionLayout = linearLayout2;
        this.noteEdit = editText3;
        this.firstRadio = radioButton;
        this.secondRadio = radioButton2;
        this.choiceGroup = radioGroup;
        this.submitButton = materialButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static SettingsFormBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static SettingsFormBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // The view is inflated unattached and added only when attachToParent is true, which needs a non-null
        // viewGroup.
        View inflate = layoutInflater.inflate(LayoutIds.settingsForm, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static SettingsFormBinding bind(View view) {
        // nameEdit is filled from ViewIds.inputText, the same ID FormBinding uses for inputText.
        // If it is missing, the message reports that resource name.
        int i = ViewIds.inputText;
        EditText editText = (EditText) ViewBindings.findChildViewById(view, i);
        if (editText != null) {
            i = ViewIds.labelText;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, i);
            if (textView != null) {
                i = ViewIds.valueEdit;
                EditText editText2 = (EditText) ViewBindings.findChildViewById(view, i);
                if (editText2 != null) {
                    i = ViewIds.optionLayout;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, i);
                    if (linearLayout != null) {
                        i = ViewIds.noteEdit;
                        EditText editText3 = (EditText) ViewBindings.findChildViewById(view, i);
                        if (editText3 != null) {
                            // Both radio buttons are looked up before choiceGroup, so a missing
                            // radio is reported even when the group is missing too.
                            i = ViewIds.firstRadio;
                            RadioButton radioButton = (RadioButton) ViewBindings.findChildViewById(view, i);
                            if (radioButton != null) {
                                i = ViewIds.secondRadio;
                                RadioButton radioButton2 = (RadioButton) ViewBindings.findChildViewById(view, i);
                                if (radioButton2 != null) {
                                    i = ViewIds.choiceGroup;
                                    RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(view, i);
                                    if (radioGroup != null) {
                                        i = ViewIds.submitButton;
                                        MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(view, i);
                                        if (materialButton != null) {
                                            // The cast throws ClassCastException if the root is
                                            // not a LinearLayout, and each argument must stay in
                                            // its lookup position.
                                            return new SettingsFormBinding((LinearLayout) view, editText, textView, editText2, linearLayout, editText3, radioButton, radioButton2, radioGroup, materialButton);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
