package ba.bsmart.thermotec;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replace Robolectric's ShadowTabHost and its TabSpec, which keeps the tab indicators out of the TabWidget, so
 * that the framework's own TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
