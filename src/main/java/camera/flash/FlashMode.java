/*
 * Maps each flash mode to a lowercase name that toString returns. fromValue matches that name
 * exactly and returns null for unknown or null names.
 */
package camera.flash;

public enum FlashMode
{
    off("off"),
    auto("auto"),
    always("always"),
    torch("torch");

    private final String value;

    FlashMode(String value)
    {
        this.value = value;
    }

    public static FlashMode fromValue(final String name)
    {
        for (FlashMode v : values())
        {
            if (v.value.equals(name))
                return v;
        }
        return null;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
