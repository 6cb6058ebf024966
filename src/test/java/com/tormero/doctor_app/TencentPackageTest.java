/*
 * Checks that TencentPackage builds exactly four native modules and that their JS names come back
 * in this order. Because the whole list is compared, adding, removing or reordering a module in
 * the package fails this test.
 */
package com.tormero.doctor_app;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.tormero.doctor_app.tencent.TencentPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TencentPackageTest {

    @Test
    public void thePackageGivesTheFourModulesUnderTheirJsNames() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : new TencentPackage().createNativeModules(new JsHost(RuntimeEnvironment.getApplication()))) {
            names.add(module.getName());
        }
        assertEquals(Arrays.asList("TencentImModel", "TencentVoipModel", "WechatApiModel", "CommonModule"), names);
    }
}
