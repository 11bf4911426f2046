package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.StringUtil;

/**
 * Computes column widths in pixels, proportional to given width ratios.
 */
public final class ResizeColumnHelper {
    private ResizeColumnHelper() {
    }

    /**
     * Tokens are: focus index, column count, that many pixel widths, then that many ratios. Any
     * malformed or negative value gives null. Example: "0 3 10 20 30 1 1 1" with pixelWidth 100
     * gives 34, 33, 33.
     */
    public static int[] toProportionalWidths(String s, int pixelWidth) {
        String[] tmps = StringUtil.split(s);
        // Six tokens is the minimum: two header values plus two widths and two ratios for two
        // columns.
        if (tmps.length < 4 + 2) {
            return null;
        }

        int focusIndex;
        int widthCount;

        int[] pixelWidths;
        int[] widthRatios;

        try {
            int i = 0;

            focusIndex = Integer.parseInt(tmps[i++]);
            if (focusIndex < 0) {
                return null;
            }

            widthCount = Integer.parseInt(tmps[i++]);
            if (widthCount < 2 || tmps.length != (i + 2 * widthCount) ||
                focusIndex >= widthCount) {
                return null;
            }

            // Pixel widths.
            pixelWidths = new int[widthCount];
            for (int k = 0; k < widthCount; ++k) {
                pixelWidths[k] = Integer.parseInt(tmps[i++]);
                if (pixelWidths[k] < 0) {
                    return null;
                }
            }

            widthRatios = new int[widthCount];
            for (int k = 0; k < widthCount; ++k) {
                widthRatios[k] = Integer.parseInt(tmps[i++]);
                if (widthRatios[k] < 0) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // If the pixel width of the focus column is smaller than its ratio,
        // the following column becomes the one which receives the remainder.
        if (pixelWidths[focusIndex] < widthRatios[focusIndex] &&
            focusIndex + 1 < widthCount) {
            ++focusIndex;
        }

        int totalRatios = 0;
        for (int i = 0; i < widthCount; ++i) {
            totalRatios += widthRatios[i];
        }
        if (totalRatios == 0) {
            return null;
        }

        int[] tableWidths = new int[widthCount];

        int assignedWidth = 0;
        for (int i = 0; i < widthCount; ++i) {
            if (i != focusIndex) {
                // Integer division truncates; the lost pixels go to the focus column below.
                tableWidths[i] = pixelWidth * widthRatios[i] / totalRatios;

                assignedWidth += tableWidths[i];
            }
        }

        // The focus column gets the remainder, so that the sum of column
        // widths equals exactly pixelWidth.
        tableWidths[focusIndex] = pixelWidth - assignedWidth;

        return tableWidths;
    }
}
