/*
 * Builds a windowless MicroEmulator phone once per JVM and reuses it on later calls. The first
 * start() makes an EmulatorContext from the no-UI display component and the J2SE input method,
 * device display and font manager. It then initialises a J2SEDevice with that context and passes
 * both it and a MemoryRecordStoreManager to Common. Every call, the first included, ends by
 * deleting the stores, so a test calling start() sees no records left by an earlier one.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Gives the tests a MicroEmulator phone without a window, as org.microemu.app.Headless does: MIDP's
 * Image, Display and RecordStore need it. Record stores are kept in memory and emptied by start().
 */
public final class Emulator {
    /**
     * Null until the first start(), so it also marks whether the emulator has been built.
     */
    private static MemoryRecordStoreManager stores;

    /**
     * Synchronized so two threads calling at once cannot both see null and build the emulator
     * twice.
     */
    public static synchronized void start() {
        if (stores == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Names resolve through Emulator's class loader, so a leading slash means the root
                // of the test classpath.
                public InputStream getResourceAsStream(String name) {
                    return Emulator.class.getResourceAsStream(name);
                }

                // Always false: the headless phone opens no URL.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common emulator = new Common(context);
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            emulator.setDevice(device);
            stores = new MemoryRecordStoreManager();
            emulator.setRecordStoreManager(stores);
        }
        stores.deleteStores();
    }
}
