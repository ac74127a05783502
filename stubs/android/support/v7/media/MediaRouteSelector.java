// Stand-in for mediarouter-v7's MediaRouteSelector: the control categories a route must offer.
// The stand-in device offers any category, so the selector is only kept.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{" + controlCategories + "}";
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
