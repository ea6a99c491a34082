/*
 * Checks that AppDownloadManagerConstants turns priority numbers and control codes into names,
 * that the remote message classes report their MessageTypes codes, and that
 * PackageManagerConstants carries the same flag values as PackageManagerService.
 */
package tv.zalvetra.provider.app.download;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import tv.zalvetra.oe.installer.PackageManagerService;
import tv.zalvetra.packagemanager.PackageManagerConstants;
import tv.zalvetra.remote.shared.BaseMessage;
import tv.zalvetra.remote.shared.MessageTypes;
import tv.zalvetra.remote.shared.messages.KeyEventMessage;
import tv.zalvetra.remote.shared.messages.MotionEventMessage;
import tv.zalvetra.remote.shared.messages.SystemMenuMessage;

public class AppDownloadManagerConstantsTest {

    /**
     * Each priority constant is the first value of the next band, not the last of its own:
     * PRIORITY_OTA_UPDATE itself already names SYSTEM. Any value below it, here -5 and 19, names
     * OTA_UPDATE.
     */
    @Test
    public void priorityNamesUseExclusiveUpperBounds() {
        assertEquals("OTA_UPDATE", AppDownloadManagerConstants.priorityToString(-5));
        assertEquals("OTA_UPDATE", AppDownloadManagerConstants.priorityToString(19));
        assertEquals("SYSTEM", AppDownloadManagerConstants.priorityToString(AppDownloadManagerConstants.PRIORITY_OTA_UPDATE));
        assertEquals("APPLICATION", AppDownloadManagerConstants.priorityToString(AppDownloadManagerConstants.PRIORITY_SYSTEM));
        assertEquals("OTHER", AppDownloadManagerConstants.priorityToString(AppDownloadManagerConstants.PRIORITY_APPLICATION));
    }

    @Test
    public void controlNamesMatchTheirConstants() {
        // Exactly six control codes have names, and controlToString must give the same name for
        // each key as the map does.
        Map<Integer, String> names = AppDownloadManagerConstants.getControlConstants();
        assertEquals(6, names.size());
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            assertEquals(entry.getValue(), AppDownloadManagerConstants.controlToString(entry.getKey()));
        }
        assertEquals("RUN", names.get(AppDownloadManagerConstants.CONTROL_RUN));
        // A code with no name, such as 7, comes back as its decimal digits instead of failing.
        assertEquals("7", AppDownloadManagerConstants.controlToString(7));
    }

    @Test
    public void remoteMessagesReportTheirTypes() {
        // An anonymous subclass that overrides nothing shows that the base class reports -1.
        assertEquals(-1, new BaseMessage() {}.getType());
        assertEquals(MessageTypes.KEY_EVENT, new KeyEventMessage(96).getType());
        assertEquals(MessageTypes.MOTION_EVENT, new MotionEventMessage().getType());
        assertEquals(MessageTypes.SYSTEM_MENU_EVENT, new SystemMenuMessage().getType());
    }

    @Test
    public void packageManagerFlagsAgreeWithTheInstaller() {
        // The two flags must OR to 0x03, so they can be combined in one install call.
        assertEquals(0x03, PackageManagerConstants.FLAG_DONT_DELETE_DATA | PackageManagerConstants.FLAG_INSTALL_REPLACE_EXISTING);
        // Values passed from the package manager side to the installer service must be equal on
        // both sides, or the installer would read a different flag or result.
        assertEquals(PackageManagerConstants.FLAG_INSTALL_EXTERNAL, PackageManagerService.FLAG_INSTALL_EXTERNAL);
        assertEquals(PackageManagerConstants.FLAG_INSTALL_INTERNAL, PackageManagerService.FLAG_INSTALL_INTERNAL);
        assertEquals(PackageManagerConstants.FLAG_MOVE_EXTERNAL_MEDIA, PackageManagerService.FLAG_MOVE_EXTERNAL_MEDIA);
        assertEquals(PackageManagerConstants.EXTRA_DONT_DELETE_DATA, PackageManagerService.EXTRA_DONT_DELETE_DATA);
        assertEquals(PackageManagerConstants.RESULT_SUCCEEDED, PackageManagerService.RESULT_SUCCEEDED);
    }
}
