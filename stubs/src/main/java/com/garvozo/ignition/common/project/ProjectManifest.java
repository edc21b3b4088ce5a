// Stand-in for the host platform: project manifest (common.project).
package com.garvozo.ignition.common.project;

public class ProjectManifest {
}
