// Stands in for the vendor theme service class android.app.ThemeManager, which a vendor system
// image hands out through Context.getSystemService("theme"). A stock framework registers no such
// service, so getSystemService("theme") gives null and no instance of this class exists.
package android.app;

public class ThemeManager {

    /** The style string of a vendor app theme; its third character is "1" for a light theme. */
    public String getAppThemeStyle(int themeId) {
        throw new UnsupportedOperationException("no vendor theme service");
    }
}
