package com.pririnex.cwkj.mt;

import static com.pririnex.cwkj.FlutterHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pririnex.cwkj.FlutterHost;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * cx/mt_engine through MainActivity, on a tiny encoder/decoder pair (src/test/resources, made with
 * python3-onnx): logits are the one-hot of (input id + first source id) mod 8, start 1, EOS 5.
 */
@RunWith(RobolectricTestRunner.class)
public class MtEngineBridgeTest {
    private static final String CHANNEL = "cx/mt_engine";
    private FlutterHost host;

    @Before
    public void setUp() {
        host = FlutterHost.start();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private FlutterHost.Reply call(String method, Object arguments) {
        return host.await(host.call(CHANNEL, method, arguments));
    }

    private Map<String, Object> load(String key, Map<String, Object> meta) throws Exception {
        return args("key", key,
                "encoderPath", new File(getClass().getResource("encoder.onnx").toURI()).getPath(),
                "decoderPath", new File(getClass().getResource("decoder.onnx").toURI()).getPath(),
                "meta", meta);
    }

    private static Map<String, Object> meta() {
        return args("vocabSize", 8, "decoderStartTokenId", 1, "eosTokenId", 5, "padTokenId", 0, "numHeads", 2,
                "numLayers", 2, "headDim", 4, "maxSourceLength", 16, "maxTargetLength", 16);
    }

    @Test
    public void loadTranslateRelease() throws Exception {
        assertEquals(Boolean.TRUE, call("loadModel", load("zh-en", meta())).value);
        // Row 0 (source 2): 1+2=3, then 3+2=5 is EOS. Row 1 (source 3, padded row 0 is 1 long): 4, 7, 2, cut at maxNew.
        FlutterHost.Reply translated = call("translate",
                args("key", "zh-en", "batch", Arrays.asList(new int[] {2}, Arrays.asList(3, 3, 3, 3, 3)), "maxNew", 3));
        List<?> rows = (List<?>) translated.value;
        assertEquals(2, rows.size());
        assertArrayEquals(new int[] {3}, (int[]) rows.get(0));
        assertArrayEquals(new int[] {4, 7, 2}, (int[]) rows.get(1));

        assertEquals(Boolean.TRUE, call("releaseModel", args("key", "zh-en")).value);
        assertEquals("MT_INFERENCE_FAILED", call("translate", args("key", "zh-en", "batch", Arrays.asList(new int[] {2}))).code);
    }

    @Test
    public void badArgumentsGiveTheirCodes() throws Exception {
        assertEquals("MT_INVALID_ARGUMENT", call("loadModel", load("", meta())).code);
        Map<String, Object> meta = meta();
        meta.remove("vocabSize");
        assertEquals("MT_LOAD_FAILED", call("loadModel", load("zh-en", meta)).code);
        assertEquals("MT_INVALID_ARGUMENT", call("translate", args("key", "zh-en", "batch", Arrays.asList("x"))).code);
    }
}
