// Stand-in for the JDK's Windows look and feel, which only JDKs on Windows hold: jide-oss's
// StyledLabel asks, each time it paints, whether it is the current look and feel (and then whether
// mnemonics are hidden). Elsewhere it is never installed, so that answer is "no".
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicLookAndFeel;

public class WindowsLookAndFeel extends BasicLookAndFeel {

    /** Whether mnemonics are hidden until Alt is pressed; they are shown. */
    public static boolean isMnemonicHidden() {
        return false;
    }

    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    public String getID() {
        return "Windows";
    }

    @Override
    public String getDescription() {
        return "The Windows look and feel (not supported on this system)";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        // Always false, even on Windows, where the JDK class answers true.
        return false;
    }
}
