// Stand-in for the USB stick as a device (not rebuilt): a device in the USB manager with its
// permission granted (each stick plugged in is one more device), and a connection shadow that
// answers its descriptors (the manufacturer and product string indexes at bytes 14 and 15), its
// string descriptors in UTF-16LE (or -1 for a string it lacks) and its serial.
package host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbStick extends ShadowUsbDeviceConnection {
    private static final int MANUFACTURER_INDEX = 1, PRODUCT_INDEX = 2, SERIAL_INDEX = 3;
    static String manufacturer, product, serial;

    // Plugs in a stick with these ids and strings; the test or start runs with this class as a shadow.
    public static UsbDevice plugIn(Context context, int vendorId, int productId, String manufacturerName,
                                   String productName, String serialNumber) {
        manufacturer = manufacturerName;
        product = productName;
        serial = serialNumber;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
        storage.setEndpoints(new Parcelable[0]);
        configuration.setInterfaces(new Parcelable[]{storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (2 + manager.getDeviceList().size()), vendorId, productId, 0, 0, 0,
                manufacturerName, productName, "1.0", new UsbConfiguration[]{configuration}, serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        byte[] descriptor = new byte[18];
        descriptor[0] = 18;
        descriptor[1] = 1; // device descriptor
        descriptor[14] = MANUFACTURER_INDEX;
        descriptor[15] = PRODUCT_INDEX;
        descriptor[16] = SERIAL_INDEX;
        descriptor[17] = 1;
        return descriptor;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        boolean stringRequest = requestType == 0x80 && request == 0x06 && (value >> 8) == 0x03;
        if (!stringRequest) return -1;
        String text;
        switch (value & 0xFF) {
            case MANUFACTURER_INDEX: text = manufacturer; break;
            case PRODUCT_INDEX: text = product; break;
            case SERIAL_INDEX: text = serial; break;
            default: return -1;
        }
        if (text == null) return -1; // a stick without that string refuses the request
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        int size = Math.min(2 + chars.length, Math.min(length, 255));
        buffer[0] = (byte) size;
        buffer[1] = 0x03; // string descriptor
        System.arraycopy(chars, 0, buffer, 2, size - 2);
        return size;
    }

    @Implementation
    protected String getSerial() {
        return serial;
    }

    @Implementation
    protected void close() {
    }
}
