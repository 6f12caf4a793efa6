/*
 * Maps a stored language index to a Locale and builds a Context whose resources use it.
 * wrapContext gets the locale through getLocale, sets it on the resources' Configuration and as
 * the JVM default (and as the LocaleList default on Android N and later), then returns a
 * configuration context. The locale constants pair a language code with the country code from
 * App.Companion, read when the class is initialized.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.melnovio.meow.netproxy.App;

import java.util.Locale;

public class LocaleManager {
    public static final Locale ENGLISH = new Locale("en", App.Companion.getCountryCode());
    public static final Locale FRENCH = new Locale("fr", App.Companion.getCountryCode());
    public static final Locale PERSIAN = new Locale("fa", App.Companion.getCountryCode());
    public static final Locale INDONESIAN = new Locale("in", App.Companion.getCountryCode());
    public static final Locale HINDI = new Locale("hi", App.Companion.getCountryCode());
    public static final Locale SPANISH = new Locale("es", App.Companion.getCountryCode());
    public static final Locale THAI = new Locale("th", App.Companion.getCountryCode());
    public static final Locale ARABIC = new Locale("ar", App.Companion.getCountryCode());
    public static final Locale RUSSIAN = new Locale("ru", App.Companion.getCountryCode());
    public static final Locale PORTUGUESE = new Locale("pt", App.Companion.getCountryCode());

    static {
        new Locale("zh", App.Companion.getCountryCode());
    }

    public static Context wrapContext(Context context) {
        Resources res = context.getResources();
        Locale locale = getLocale(context);
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        config.locale = locale;
        // LocaleList exists only from API level 24 (N), so older versions get just the single
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        }
        context.createConfigurationContext(config);
        // Also changes the process-wide default, which getLocale's index 0 reads on versions
        // before N.
        Locale.setDefault(locale);
        return context.createConfigurationContext(config);
    }

    public static Locale getLocale(Context context) {
        // The index comes from ConnectTimeoutHelper.getLanguageIndex; any value without a case,
        // including negative values and values above 15, falls back to ENGLISH.
        int x = ConnectTimeoutHelper.getLanguageIndex(context);
        context.getResources().getConfiguration().locale.getCountry();
        switch (x) {
            // Index 0 follows the system: the first system locale on N and later, otherwise the
            // JVM default, which an earlier wrapContext call may already have changed.
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Resources.getSystem().getConfiguration().getLocales().get(0);
                }
                return Locale.getDefault();
            // Indexes 1 and 2 both give Locale.CHINESE, which, unlike the custom constants, has no
            // country part.
            case 1:
                return Locale.CHINESE;
            case 2:
                return  Locale.CHINESE;
            case 3:
                return ENGLISH;
            case 4:
                return SPANISH;
            case 5:
                return THAI;
            case 6:
                return Locale.JAPAN;
            case 7:
                return Locale.KOREA;
            case 8:
                return ARABIC;
            case 9:
                return RUSSIAN;
            case 10:
                return Locale.GERMAN;
            case 11:
                return PORTUGUESE;
            case 12:
                return FRENCH;
            case 13:
                return HINDI;
            case 14:
                return INDONESIAN;
            case 15:
                return PERSIAN;
            default:
                return ENGLISH;
        }
    }
}
