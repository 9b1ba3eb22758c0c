/*
 * Holds the language, region code and voice name used to open an engine channel, and is created
 * through Builder. build replaces any null field with an empty string, so the getters return no
 * nulls after build.
 */
package com.garvozo.services.tts.cere;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class CereRendererProps {
    private String language;
    private String regionCode;
    private String voiceName;

    private CereRendererProps() {
    }

    public static CereRendererProps.Builder newBuilder() {
        return new Builder();
    }

    public String getLanguage() {
        return language;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and build returns it, so setters called after
         * build change an object that was already returned.
         */
        private final CereRendererProps props;

        public Builder() {
            props = new CereRendererProps();
        }

        public CereRendererProps.Builder language(@Nullable String language) {
            props.language = language;
            return this;
        }

        public CereRendererProps.Builder regionCode(@Nullable String regionCode) {
            props.regionCode = regionCode;
            return this;
        }

        public CereRendererProps.Builder voiceName(@Nullable String voiceName) {
            props.voiceName = voiceName;
            return this;
        }

        public CereRendererProps build() {
            // Example: setting only voiceName("x") gives a language of "" and a region code of "".
            props.language = StringUtils.defaultString(props.language);
            props.regionCode = StringUtils.defaultString(props.regionCode);
            props.voiceName = StringUtils.defaultString(props.voiceName);
            return props;
        }
    }
}
