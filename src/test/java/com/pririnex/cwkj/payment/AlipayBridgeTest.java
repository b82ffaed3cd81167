package com.pririnex.cwkj.payment;

import static org.junit.Assert.assertEquals;

import com.pririnex.cwkj.FlutterHost;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlipayBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/alipay";

    @Test
    public void payAnswersUnpaidAndRejectsAnEmptyOrder() {
        FlutterHost host = FlutterHost.start();
        Map<?, ?> paid = (Map<?, ?>) host.await(host.call(CHANNEL, "pay",
                FlutterHost.args("orderString", "app_id=1&biz_content=%7B%7D&sign=x"))).value;
        assertEquals(false, paid.get("success"));
        assertEquals("6001", paid.get("resultCode"));
        assertEquals("用户已取消", paid.get("message"));

        FlutterHost.Reply empty = host.await(host.call(CHANNEL, "pay", FlutterHost.args("orderString", "  ")));
        assertEquals("INVALID_ARGUMENT", empty.code);
        host.destroy();
    }
}
