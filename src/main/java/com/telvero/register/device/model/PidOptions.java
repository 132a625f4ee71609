/*
 * Read-only mapping of a PidOptions request; ver and Opts are both optional, so either getter can
 * return null.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * PID_OPTIONS: &lt;PidOptions ver&gt;&lt;Opts .../&gt;...; other children (Demo, CustOpts) are ignored.
 */
@Root(name = "PidOptions", strict = false)
public class PidOptions {

    @Attribute(required = false, name = "ver")
    private String ver;

    /**
     * Null when the request has no Opts element; callers must check before reading it.
     */
    @Element(required = false, name = "Opts")
    private Opts opts;

    public PidOptions() {
    }

    public String getVer() {
        return ver;
    }

    public Opts getOpts() {
        return opts;
    }
}
