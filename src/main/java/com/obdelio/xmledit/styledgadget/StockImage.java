package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 *  A convenience class to get stock pictograms (dynamic colors), falling
 *  back to a placeholder image when the requested one is not found.
 */
public final class StockImage {
    /**
     * Only static methods are offered, so no instance is ever built.
     */
    private StockImage() {}

    public static Image get(String base) {
        return get(base, null, null);
    }

    public static Image get(String base, Color shadowColor) {
        return get(base, shadowColor, null);
    }

    public static Image get(String base,
                            Color shadowColor, Color otherShadowColor) {
        // The shadow colors tint the stock image at load time.
        BufferedImage image = ImageResource.get(StockImage.class,
                                                base + ".png",
                                                shadowColor,
                                                otherShadowColor);
        // A missing resource gives the fallback image in place of null. This holds as long as the
        // fallback itself loads.
        if (image == null) {
            image = ImageResource.get(StockImage.class, "no-image-small.png");
        }

        return image;
    }
}
