package com.obdatro.rotoviewpdf;

/**
 * An interface for anyone who provides information about the rotation or compensation to be applied to a view.
 *
 */

public interface OrientationSource {

    /**
     * Return display rotation on one of 0,90,180,270. It request a value when
     * the orientation sensor is active and provides one, otherwise the display rotation
     * is returned.
     *
     * @return int
     */
    public int getDisplayRotation();

    /**
     * Gets the currently defined compensation, which is a small rotation applied to a view
     * to make its content feel stable.
     */
    public int getCompensation();

}
