// Stand-in for the host platform: locale change event (common).
package com.garvozo.ignition.common;

public class LocaleChangeEvent {
}
