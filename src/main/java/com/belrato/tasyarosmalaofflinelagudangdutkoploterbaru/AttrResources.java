package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Attribute sets of the app's custom views. AspectRatioImageView reads index 0 adjust,
 * 1 heightRatio, 2 targetViewId and 3 widthRatio.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        /**
         * Same array as the generated styleable; the indexes follow the attribute order listed
         * above.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
