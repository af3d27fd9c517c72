package g.a.a;

import android.content.Context;

/**
 * Stand-in for the Crisp chat SDK (served by no registry here), under the name the app calls:
 * f = initialize, b = getInstance, g = setLocale, h = setWebsiteId. It keeps what it is given;
 * there is no chat widget.
 */
public final class a {
    private static a instance;
    private Context context;
    private String locale;
    private String websiteId;

    public static void f(Context context) {
        b().context = context.getApplicationContext();
    }

    public static a b() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    public void g(String locale) {
        this.locale = locale;
    }

    public void h(String websiteId) {
        this.websiteId = websiteId;
    }

}
