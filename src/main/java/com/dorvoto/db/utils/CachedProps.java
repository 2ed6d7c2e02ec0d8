/*
 * Derives display settings from a project's Property list. On first use, getProperty builds a
 * name-to-value map from the list. Each getter reads one key, applies a default and keeps the
 * result in a field, so later calls skip the lookup. Neither the map nor the cached values are
 * rebuilt, so changes made to the list after first use are not seen.
 */
package com.dorvoto.db.utils;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import com.dorvoto.db.entities.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CachedProps {

    private static int[] NOT_SET = new int[4];

    private String frameColor;
    private Orientation orientation;
    private DeviceFrame frame;
    private Map<String, String> props;
    private Collection<Property> list;
    private Boolean showHotspotHints;

    public CachedProps(Collection<Property> props) {

        this.list = props;
    }

    public DeviceFrame getDeviceFrame() {

        if (frame == null) {

            final String name = getProperty("ui-prj-frame");
            // Desktop is used when the property is absent; otherwise findByName decides the frame.
            frame = DeviceFrame.DESKTOP;

            if (name != null) {

                frame = DeviceFrame.findByName(name);
            }
        }

        return frame;
    }

    public String getFrameColor() {

        if (frameColor == null) {

            frameColor = "black";

            final String color = getProperty("ui-prj-frame-color");
            if (color != null) {

                frameColor = color;
            }
        }

        return frameColor;
    }

    public Orientation getOrientation() {

        if (orientation == null) {

            final String orientation = getProperty("ui-prj-orientation");
            this.orientation = Orientation.PORTRAIT;

            // Any value other than exactly "landscape", including null or "Landscape", gives
            // portrait.
            if ("landscape".equals(orientation)) {

                this.orientation = Orientation.LANDSCAPE;
            }
        }

        return orientation;
    }

    public String getProperty(String name) {

        if (list != null
                && props == null) {

            final Map<String, String> plist = new HashMap<String, String>();

            // If names repeat, the last value in iteration order wins.
            for (final Property p : list) {

                plist.put(p.name, p.value);
            }

            props = plist;
        }

        // With a null list, props stays null, so every lookup returns null and each getter falls
        // back to its default.
        return props == null ? null : props.get(name);
    }

    public boolean showHotspotHints() {

        if (showHotspotHints == null) {

            showHotspotHints = true;

            final String prop = getProperty("ui-prj-show-hints");

            if (prop != null) {
                // Hints stay on unless the value is exactly "1"; for example, "0" or "true" both
                // give true.
                showHotspotHints = !"1".equals(prop);
            }
        }

        return showHotspotHints;
    }
}
