/*
 * Stand-in for Google Analytics' HitBuilders: screen view and event hits as parameter maps.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String type) {
            params.put("t", type);
        }

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String dimension) {
            // Keys here have no leading ampersand, unlike Google Analytics, whose builders key
            // custom dimensions as "&cd" followed by the index.
            params.put("cd" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            params.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }
    }
}
