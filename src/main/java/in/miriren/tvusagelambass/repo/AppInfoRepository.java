package in.miriren.tvusagelambass.repo;

import android.graphics.drawable.Drawable;

import java.util.List;

public interface AppInfoRepository {
    /**
     * The apps that the TV can launch.
     */
    List<String> getAllPackageList();

    /**
     * The key android_tv is the whole TV and is named so.
     */
    String getAppName(String packageName);

    Drawable getAppIcon(String packageName);

    boolean isAppInstalled(String packageName);
}
