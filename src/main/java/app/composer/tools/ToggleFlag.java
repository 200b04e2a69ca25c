/*
 * Mutable holder for one boolean, set at construction and changed through setEnabled.
 */
package app.composer.tools;

public final class ToggleFlag {
    private boolean enabled;

    public ToggleFlag(boolean initialValue) {
        enabled = initialValue;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }
}
