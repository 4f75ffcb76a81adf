/*
 * Tests cover adding a device by its code. A QR code is rendered into a synthetic camera frame and
 * fed to the capture screen, which must reach the configuration wizard. A serial typed on the
 * manual screen must lead to gateway selection with the looked-up id. An unknown code must start
 * nothing and show the error toast.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.AppWalker;

/**
 * Adding by a product's code: its QR code seen by the camera, or the serial on a label typed in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddCodeTest {

    @Test
    public void aScannedProductCodeOpensItsConfiguration() throws Exception {
        DeviceAddTestSupport.start("add-qr@example.com");
        DeviceAddTestSupport.wifi("Home-WiFi");
        AppWalker walker = new AppWalker().grantAll()
                .open(ProductCategoryListActivity.class, new Intent(DeviceAddTestSupport.app(), ProductCategoryListActivity.class));
        ((ProductCategoryListActivity) walker.current()).getRightButton().performClick();
        walker.settle(300);
        assertTrue(walker.describe(), walker.current() instanceof CaptureDeviceActivity);

        // A camera frame (NV21) holding the code printed on the remote's box.
        int size = 240;
        // ZXing renders the text as a size-by-size module matrix, where get(x, y) is column x and
        // row y.
        BitMatrix matrix = new QRCodeWriter().encode("PRODUCT-RM Pro", BarcodeFormat.QR_CODE, size, size);
        // An NV21 frame is size*size luma bytes followed by half as many chroma bytes: 240*240 =
        // 57600 plus 28800 gives 86400.
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only the luma plane is filled, with dark modules as 0 and light ones as 255; the
                // chroma bytes stay zero.
                frame[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to 240x240 so the camera parameters match the frame passed to
        // onPreviewFrame.
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        ((CaptureDeviceActivity) walker.current()).scanQrCodeFailed();
        ((CaptureDeviceActivity) walker.current()).onPreviewFrame(frame, camera);
        // Decoding leads to the wizard, which is waited for for up to 3000 ms.
        DeviceAddTestSupport.waitFor(walker, ConfigStepActivity.class, 3000);
        walker.settle(600);
        assertNotNull(walker.find("Power on the Universal remote and hold its button until the light blinks fast."));
    }

    @Test
    public void aTypedSerialFindsTheSubDeviceAndAsksForItsGateway() throws Exception {
        DeviceAddTestSupport.start("add-sn@example.com");
        AppWalker walker = new AppWalker().grantAll()
                .open(CaptureDeviceActivity.class, new Intent(DeviceAddTestSupport.app(), CaptureDeviceActivity.class));
        walker.tap("btn_manual");
        assertTrue(walker.current() instanceof ManualInputDeviceActivity);
        walker.type("et_code", "sn://PIR1-0001");
        ((ManualInputDeviceActivity) walker.current()).getRightButton().performClick();
        DeviceAddTestSupport.idle(1500);
        Intent next = DeviceAddTestSupport.nextStarted();
        assertNotNull(next);
        assertEquals(AddDeviceSelectActivity.class.getName(), next.getComponent().getClassName());
        // The id must be exactly the one the serial lookup produces for the sub-device.
        assertEquals("000000000000000000000000c0a80001", next.getStringExtra("INTENT_ID"));
    }

    @Test
    public void aCodeNoProductHasIsRefused() throws Exception {
        DeviceAddTestSupport.start("add-badcode@example.com");
        AppWalker walker = new AppWalker().open(ManualInputDeviceActivity.class,
                new Intent(DeviceAddTestSupport.app(), ManualInputDeviceActivity.class));
        walker.type("et_code", "PRODUCT-NONE");
        ((ManualInputDeviceActivity) walker.current()).getRightButton().performClick();
        DeviceAddTestSupport.idle(800);
        // An unknown code starts no activity; the latest toast must be the scan error text.
        assertEquals(null, DeviceAddTestSupport.nextStarted());
        assertEquals(DeviceAddTestSupport.app().getString(cn.com.broadlink.econtrol.plus.R.string.str_add_scan_error_code),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
