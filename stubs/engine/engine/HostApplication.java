/*
 * Unlike a device, onCreate marks the Play services advertising-id action as one that cannot be
 * bound. It also creates every declared provider except FileProvider subclasses.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;

/**
 * Host stand-in: the device's part of starting the app's process, which Robolectric leaves out.
 * Named as the application in robolectric.properties. As Android does before the application's
 * onCreate, each content provider the manifest declares is created under its authority (so the
 * libraries that start themselves from their provider do), except FileProvider, which Robolectric
 * creates on first use; the device has no Play services, so their advertising-id service cannot be
 * bound.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // A package with no providers gives a null array, which is treated as empty.
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
                // FileProvider keeps the paths of the first data folder it saw in a static cache, while
                // Robolectric gives each test a data folder of its own: it is created on first use instead.
                if (!FileProvider.class.isAssignableFrom(type)) {
                    Robolectric.buildContentProvider(type).create(provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the manifest's providers could not be created", e);
        }
        super.onCreate();
    }
}
