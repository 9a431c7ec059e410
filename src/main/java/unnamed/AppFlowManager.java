package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * The flow manager of the activity: it opens messages in other apps and checks the device.
 */
final class AppFlowManager extends FlowManager {
    private static final String[] ROOT_FILES = { "/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk" };

    private final MainActivity activity;

    AppFlowManager(MainActivity activity) {
        this.activity = activity;
        instance = this;
    }

    /**
     * Opens the message's link (a phone number is dialled, with the IVR suffix applied), or
     * shows its text. When no state runs any more, the actions screen is shown below it.
     */
    public void execute(MessageTemplate template) throws ErrorException {
        if (getState() == null) {
            getDisplay().show(Utils.mainScreen());
        }
        String url = template.getUrl();
        if (Utils.isEmpty(url)) {
            Screen result = Screen.overlay(template.getText());
            result.addCommand(17, AppContext.getInstance().getStrings().getButton("OK").getText());
            getDisplay().show(result);
        } else if (url.startsWith("tel:")) {
            IvrPostdHandler.applyPostdSuffix(template);
            activity.open(new Intent(Intent.ACTION_DIAL, Uri.parse(template.getUrl())));
        } else {
            activity.open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * @return the IVR postd used when none was stored
     */
    public String getTitle() {
        return AppContext.getSettings().get("ivr.postd");
    }

    /**
     * @return the IVR pause used when none was stored
     */
    public String getSubtitle() {
        return AppContext.getSettings().get("ivr.pause");
    }

    public String getHeader() {
        return AppContext.getSettings().get("product.name");
    }

    /**
     * @return whether the device has a camera
     */
    public boolean requiresCamera() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isActive() {
        return getDisplay() != null && !activity.isFinishing();
    }

    /**
     * Starts a session on the start screen.
     */
    public void onStart() {
        setViewAndReset(activity);
        setStopped(false);
        activity.navigateTo(0);
    }

    public void onStateChanged() {
        activity.reload();
    }

    /**
     * @return 2 when the device shows signs of being rooted, else 0
     */
    public byte detectRoot() throws ErrorException {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (int i = 0; i < ROOT_FILES.length && !rooted; i++) {
            rooted = new File(ROOT_FILES[i]).exists();
        }
        return (byte) (rooted ? 2 : 0);
    }

    public void onSessionEnd() {
        activity.endSession();
    }
}
