// Stand-in for JIDE Action Framework: the manager of a frame's dockable command bars (its tool bars).
package com.jidesoft.action;

public class DockableBarManager {
}
