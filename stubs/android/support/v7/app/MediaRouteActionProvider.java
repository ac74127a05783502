// Stand-in for mediarouter-v7's MediaRouteActionProvider: a plain "Cast" button for the menu.
// Tapping it stands in for the device chooser: it selects the one route, or unselects it when it
// is already selected.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        Button button = new Button(getContext());
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaRouter router = MediaRouter.getInstance(getContext());
                if (router.getSelectedRoute() != null) {
                    router.unselect(0);
                } else {
                    router.selectRoute(router.getRoutes().get(0));
                }
            }
        });
        return button;
    }
}
