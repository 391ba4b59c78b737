package com.melritia.libuic8.androidsvg;

/**
 * The preserveAspectRatio of an svg or image element: how a viewBox or bitmap is aligned in, and
 * scaled to, the viewport. "xMinYMin meet" is START.
 */
public class PreserveAspectRatio {
    public enum Alignment {
        none, xMinYMin, xMidYMin, xMaxYMin, xMinYMid, xMidYMid, xMaxYMid, xMinYMax, xMidYMax, xMaxYMax
    }

    public enum Scale { meet, slice }

    private final Alignment alignment;
    private final Scale scale;

    /** The default when the attribute is absent: "xMidYMid meet". */
    public static final PreserveAspectRatio LETTERBOX = new PreserveAspectRatio(Alignment.xMidYMid, Scale.meet);
    public static final PreserveAspectRatio START = new PreserveAspectRatio(Alignment.xMinYMin, Scale.meet);

    public PreserveAspectRatio(Alignment alignment, Scale scale) {
        this.alignment = alignment;
        this.scale = scale;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public Scale getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return alignment + " " + scale;
    }
}
