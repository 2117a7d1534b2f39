/*
 * Gives TabHost and TabHost.TabSpec shadows that add no behaviour beyond ShadowViewGroup, so tests
 * drive the framework's own tab code.
 */
package com.talvora.sdk;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow, which keeps tab specs to itself, so the real TabHost runs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
