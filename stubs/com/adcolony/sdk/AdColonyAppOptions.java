// Stand-in for AdColony's SDK (a mediation network, which can't be had here): the app options keep
// the privacy frameworks and child-directed flag set on them.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    private final Map<String, Boolean> privacyFrameworksRequired = new HashMap<>();
    private boolean childDirectedApp = false;

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyFrameworksRequired.put(framework, required);
        return this;
    }

    public boolean getPrivacyFrameworkRequired(String framework) {
        return Boolean.TRUE.equals(privacyFrameworksRequired.get(framework));
    }

    public AdColonyAppOptions setIsChildDirectedApp(boolean childDirected) {
        childDirectedApp = childDirected;
        return this;
    }

    public boolean getIsChildDirectedApp() {
        return childDirectedApp;
    }
}
