// Stand-in for the host platform: project listener (common.project).
package com.garvozo.ignition.common.project;

public interface ProjectListener {
}
