package com.valdador.cuf.common.utils;

import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import org.springframework.stereotype.Service;

/**
 * Translates the components' message keys.
 */
@Service
public class TranslatorService {

    private final Translator translator = Translators.get(TranslatorService.class);

    /** Translates the key made of a component id and a key suffix, e.g. ".archive-modification-comment". */
    public String translate(String componentId, String keySuffix) {
        return translate(componentId + keySuffix);
    }

    public String translate(String key) {
        return translator.getMessage(key);
    }
}
