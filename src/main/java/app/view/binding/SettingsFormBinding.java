/*
 * Binds the settings form layout: inflate creates the views, and bind collects nine required
 * children under a LinearLayout root: three edit fields, a label, an option layout, two radio
 * buttons, a radio group and a submit button. Each lookup must succeed before the next runs. The
 * first one that fails ends binding with a NullPointerException that names that ID.
 */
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
 * All view fields are public and final, while the root stays private behind getRoot.
 */
public final class SettingsFormBinding implements ViewBinding {
    public final RadioGroup choiceGroup;
    public final RadioButton firstRadio;
    public final TextView labelText;
    /**
     * nameEdit is found under ViewIds.inputText, the same ID that FormBinding uses for its
     * inputText field.
     */
    public final EditText nameEdit;
    public final EditText noteEdit;
    public final LinearLayout optionLayout;
    private final LinearLayout rootView;
    public final RadioButton secondRadio;
    public final MaterialButton submitButton;
    public final EditText valueEdit;

    private SettingsFormBinding(LinearLayout rootView, EditText nameEdit, TextView labelText, EditText valueEdit, LinearLayout optionLayout, EditText noteEdit, RadioButton firstRadio, RadioButton secondRadio, RadioGroup choiceGroup, MaterialButton submitButton) {
        this.rootView = rootView;
        this.nameEdit = nameEdit;
        this.labelText = labelText;
        this.valueEdit = valueEdit;
        this.optionLayout = optionLayout;
        this.noteEdit = noteEdit;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.choiceGroup = choiceGroup;
        this.submitButton = submitButton;
    }

    @Override // androidx.viewbinding.ViewBinding
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static SettingsFormBinding inflate(LayoutInflater layoutInflater) {
        // No parent and no attachment.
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
        // The lookup order is fixed: name, label, value, options, note, first radio, second radio,
        // group, button. id is reassigned before each step so that a failure reports that step's
        // ID.
        int id = ViewIds.inputText;
        EditText nameEdit = ViewBindings.findChildViewById(view, id);
        if (nameEdit != null) {
            id = ViewIds.labelText;
            TextView labelText = ViewBindings.findChildViewById(view, id);
            if (labelText != null) {
                id = ViewIds.valueEdit;
                EditText valueEdit = ViewBindings.findChildViewById(view, id);
                if (valueEdit != null) {
                    id = ViewIds.optionLayout;
                    LinearLayout optionLayout = ViewBindings.findChildViewById(view, id);
                    if (optionLayout != null) {
                        id = ViewIds.noteEdit;
                        EditText noteEdit = ViewBindings.findChildViewById(view, id);
                        if (noteEdit != null) {
                            id = ViewIds.firstRadio;
                            // The two radio buttons are looked up separately from the group, so
                            // each must be present somewhere in the tree below the root.
                            RadioButton firstRadio = ViewBindings.findChildViewById(view, id);
                            if (firstRadio != null) {
                                id = ViewIds.secondRadio;
                                RadioButton secondRadio = ViewBindings.findChildViewById(view, id);
                                if (secondRadio != null) {
                                    id = ViewIds.choiceGroup;
                                    RadioGroup choiceGroup = ViewBindings.findChildViewById(view, id);
                                    if (choiceGroup != null) {
                                        id = ViewIds.submitButton;
                                        MaterialButton submitButton = ViewBindings.findChildViewById(view, id);
                                        if (submitButton != null) {
                                            // All nine lookups returned views here, and the root
                                            // must also pass the cast to LinearLayout.
                                            return new SettingsFormBinding((LinearLayout) view, nameEdit, labelText, valueEdit, optionLayout, noteEdit, firstRadio, secondRadio, choiceGroup, submitButton);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if only secondRadio is missing, the first six lookups pass, id is
        // ViewIds.secondRadio, and the message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
