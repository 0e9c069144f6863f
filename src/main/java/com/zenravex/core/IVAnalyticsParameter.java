package com.zenravex.core;

/**
 * A named value attached to an analytics event.
 */
public class IVAnalyticsParameter {

    public final IVParameterName name;
    public final Object value;

    public IVAnalyticsParameter(IVParameterName name, String value) {
        this(name, (Object) value);
    }

    public IVAnalyticsParameter(IVParameterName name, int value) {
        this(name, (Object) value);
    }

    public IVAnalyticsParameter(IVParameterName name, float value) {
        this(name, (Object) value);
    }

    /**
     * The public constructors limit value to a String, an Integer or a Float.
     */
    private IVAnalyticsParameter(IVParameterName name, Object value) {
        this.name = name;
        this.value = value;
    }
}
