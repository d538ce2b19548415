package space.booster.models;

/**
 * A language the app can be shown in: its own name, its locale code and whether it is chosen.
 */
public class Language {

    private String name;
    private String locale;
    private boolean checked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
