/*
 * Two focus modes, each tied to a text label that toString returns and fromLabel maps back; an
 * unknown or null label yields null.
 */
package camera.focus;

public enum FocusMode {
    auto("auto"),
    locked("locked");

    private final String label;

    FocusMode(String label) {
        this.label = label;
    }

    public static FocusMode fromLabel(String labelValue) {
        for (FocusMode mode : values()) {
            if (mode.label.equals(labelValue)) return mode;
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
