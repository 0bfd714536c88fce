/*
 * Robolectric picks a shadow by class. Shadows without @Implementation methods therefore leave
 * every call on those classes to the real code, while the two static shadows at the end give fixed
 * answers to system calls. The activity shadows form a chain (Activity, then ActivityGroup, then
 * TabActivity), so each tab-related activity type keeps the getParent override.
 */
package com.dranolia.healthbracelets.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Test-scope host setup, registered in robolectric.properties: these shadows replace Robolectric's
 * fakes of TabHost, TabSpec, TabActivity and ActivityGroup with the real framework code, so that
 * LocalActivityManager starts the tab activities, give an embedded activity its real parent, and
 * stand in for the system services that Robolectric lacks.
 */
public class HostShadows {

	/** getParent() answers the activity's real parent, the tab host activity that embeds it. */
	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's private mParent field, which is null for an activity that no
			// group embeds.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * Extends ActivityShadow so that activities of this class also answer getParent from mParent.
	 */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Robolectric has no media provider to scan a file handed to another app: it keeps its file URI. */
	@Implements(MediaStore.class)
	public static class MediaStoreShadow {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			// The URI handed out is the file URI itself, which is the value the share test expects
			// in EXTRA_STREAM.
			return Uri.fromFile(file);
		}
	}

	/** Robolectric has no system context for this check: no intent here is for an SDK sandbox. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
