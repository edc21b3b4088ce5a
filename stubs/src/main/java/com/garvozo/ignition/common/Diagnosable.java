// Stand-in for the host platform: something that reports diagnostics into a sample.
package com.garvozo.ignition.common;

public interface Diagnosable {
    void sampleDiagnostics(DiagnosticsSample sample);
}
