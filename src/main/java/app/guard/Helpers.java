/*
 * Stand-in for the helpers that would decode IntegrityChecker's masked strings. The expected
 * values stay masked in this build, so nothing here decodes them: xorDecode refuses, which
 * isHookFrameworkPresent already takes as "no hook found", and hookMarkers has no markers.
 */
package app.guard;

import java.util.Collections;
import java.util.List;

public final class Helpers {

    private Helpers() {}

    public static String xorDecode(byte[] masked) {
        throw new UnsupportedOperationException("masked strings are not decoded in this build");
    }

    public static List<String> hookMarkers() {
        return Collections.emptyList();
    }
}
