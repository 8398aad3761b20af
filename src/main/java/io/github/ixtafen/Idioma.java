package io.github.ixtafen;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** El idioma de la app: el que guardan los ajustes o, si no hay ninguno, el del sistema. */
final class Idioma {
    private Idioma() {}

    /** El contexto con el idioma de los ajustes; sin ninguno, el mismo base. */
    static Context envolver(Context base) {
        String etiqueta = new Ajustes(base).idioma();
        if (etiqueta.isEmpty()) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(etiqueta));
        return base.createConfigurationContext(config);
    }
}
