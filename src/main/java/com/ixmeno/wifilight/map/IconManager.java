/*
 * Builds and caches map pin bitmaps for each pair of spot type and access type. getIcon picks a
 * base pin by access type, using a second pin set when the spot type is known. It paints that pin
 * into a fresh ARGB bitmap, draws a signal-level image over it and, for known spot types, a spot
 * picture in the upper half. The merged bitmap is stored in a SparseArray under a numeric key, so
 * later calls for the same pair skip decoding and drawing. The two static helpers map a spot type
 * and a level number to drawable resource ids.
 */
package com.ixmeno.wifilight.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.ixmeno.wifilight.R;

public class IconManager {

    private final Resources resources;
    /**
     * Display density, used to scale the fixed 12 and 17 unit bottom margins in getIcon to pixels.
     */
    private final float scaleDensity;
    /**
     * Merged pins keyed by the number computed in getIcon. Entries are never removed here, so
     * every bitmap built stays referenced for the manager's lifetime.
     */
    private final SparseArray<Bitmap> oNetBitmaps = new SparseArray<>(300);
    private final Resources.Theme theme;

    public IconManager(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        scaleDensity = resources.getDisplayMetrics().density;
        this.theme = theme;
    }

    public BitmapDrawable getIcon(Point.EPointAccessType accessType, Point.EPointSpotType spotType) {
        int iSignalKey = 3;
        // Each enum gets its own decimal digit slot. PST_CAFE (1) with TYPE_OPEN (2) gives 100 +
        // 20 + 3 = 123. Access ordinals stay below 10, so distinct pairs never share a key.
        int nKey = spotType.ordinal() * 100 + accessType.ordinal() * 10 + iSignalKey;

        Bitmap oCachedBitmap = oNetBitmaps.get(nKey);

        if (oCachedBitmap == null) {
            Bitmap oImage;

            // The pin is gray for unknown access, orange for commercial, and green for private and
            // open. The "_h" set is used whenever the spot type is known.
            if (spotType == Point.EPointSpotType.PST_UNKNOWN) {
                if (accessType == Point.EPointAccessType.AT_UNKNOWN) {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_gray);
                } else if(accessType == Point.EPointAccessType.TYPE_COMMERCIAL) {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_orange);
                } else {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_green);
                }
            } else {
                if (accessType == Point.EPointAccessType.AT_UNKNOWN) {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_gray_h);
                } else if(accessType == Point.EPointAccessType.TYPE_COMMERCIAL) {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_orange_h);
                } else {
                    oImage = BitmapFactory.decodeResource(resources,
                            R.drawable.net_pin_green_h);
                }
            }

            // The canvas is sized to the base pin, so all overlay bounds below are in that pin's
            // pixels.
            Bitmap merged = Bitmap.createBitmap(oImage.getWidth(), oImage.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(merged);

            Drawable oBackground = new BitmapDrawable(resources, oImage);
            oBackground.setBounds(0, 0, oImage.getWidth() - 1, oImage.getHeight() - 1);
            oBackground.draw(canvas);

            // iSignalKey is fixed at 3 above, so the level-3 image is the one drawn.
            oImage = BitmapFactory.decodeResource(resources, getLevelImageId(iSignalKey));
            Drawable oIconPicture = new BitmapDrawable(resources, oImage);

            int w = merged.getWidth();
            int h = merged.getHeight();
            int w_img = oImage.getWidth();
            int h_img = oImage.getHeight();

            // h is shrunk by a bottom margin so the overlay is centered in the pin head, and
            // compound assignment truncates the float result to int. With density 2, a 100x120 pin
            // and a 40x40 level image, h = 96 and the bounds are (30, 28, 70, 68).
            if (spotType == Point.EPointSpotType.PST_UNKNOWN) {
                h -= 12 * scaleDensity;

                oIconPicture.setBounds((w - w_img) / 2, (h - h_img) / 2, (w + w_img) / 2, (h + h_img) / 2);
                oIconPicture.draw(canvas);
            } else {

                // Same example with a known spot: h = 120 - 34 = 86, h/2 = 43 and top = (43 - 40)
                // / 2 = 1. The level image then gets (30, 45, 70, 85) and the spot picture gets
                // (30, 2, 70, 42).
                h -= 17 * scaleDensity;

                int left = (w - w_img) / 2;
                int top = (h / 2 - h_img) / 2;
                int right = (w + w_img) / 2;
                int bottom = h - top;

                // signal level in the lower half, spot type picture in the upper half
                oIconPicture.setBounds(left, top + h / 2 + 1, right, bottom);
                oIconPicture.draw(canvas);

                oImage = BitmapFactory.decodeResource(resources, getSpotTypeImageId(spotType));
                // decodeResource returns null when the resource can't be decoded, and in that case
                // only the level image appears.
                if (oImage != null) {
                    Drawable oPictureType = new BitmapDrawable(resources, oImage);

                    // The spot picture is scaled into a box derived from the level image's size,
                    // not from its own size.
                    oPictureType.setBounds(left, top + 1, right, h / 2 - top);
                    oPictureType.draw(canvas);
                }
            }

            // The bitmap is cached before returning, so the next call with the same key takes the
            // else branch.
            oNetBitmaps.put(nKey, merged);

            return new BitmapDrawable(resources, merged);
        } else {
            // Every drawable for one key wraps this same Bitmap instance, so a change to its
            // pixels shows in every icon with that key.
            return new BitmapDrawable(resources, oCachedBitmap);
        }
    }

    /**
     * Returns the resource id of the spot picture. PST_UNKNOWN and any value without a case fall
     * back to poi_unknown, though getIcon only calls this for known types.
     */
    private static int getSpotTypeImageId(Point.EPointSpotType spotType) {
        switch (spotType) {
            case PST_CAFE: return R.drawable.poi_food;
            case PST_CINEMA: return  R.drawable.poi_movie;
            case PST_AIRPORT: return R.drawable.poi_airport;
            case PST_SHOP: return R.drawable.poi_shop;
            case PST_BAR: return R.drawable.poi_bar;
            case PST_BUSINESS: return R.drawable.poi_business;
            case PST_CONCERT: return R.drawable.poi_concert;
            case PST_FITNESS: return R.drawable.poi_fitness;
            case PST_HOME: return R.drawable.poi_home;
            case PST_HOTEL: return R.drawable.poi_hotel;
            case PST_LIBRARY: return R.drawable.poi_library;
            case PST_MUSEUM: return R.drawable.poi_museum;
            case PST_PARK: return R.drawable.poi_park;
            case PST_POST: return R.drawable.poi_post;
            case PST_RAILWAY: return R.drawable.poi_railway;
            case PST_SALON: return R.drawable.poi_salon;
            case PST_SCHOOL: return R.drawable.poi_school;
            case PST_BANK: return R.drawable.poi_bank;
            case PST_GLOBAL: return R.drawable.poi_global;
            case PST_UNKNOWN:
            default: return R.drawable.poi_unknown;
        }
    }

    /**
     * Levels 3, 2 and 1 have their own images, and any other value, including 0 and negatives,
     * maps to the level-0 image.
     */
    private static int getLevelImageId(int iSignalLevel) {
        switch (iSignalLevel) {
            case 3:
                return R.drawable.net_pin_level_3;
            case 2:
                return R.drawable.net_pin_level_2;
            case 1:
                return R.drawable.net_pin_level_1;
            default:
                return R.drawable.net_pin_level_0;
        }
    }
}
