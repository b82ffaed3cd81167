/*
 * Tests the machine-translation channel end to end. Each test writes the embedded gzipped, base64
 * ONNX models into a temporary folder, loads them under a key with a meta map of sizes and token
 * ids, translates batches of token-id rows, and then releases the key. Every reply is awaited.
 * Different error codes separate bad arguments, load failures and inference on a released key.
 */
package com.pririnex.cwkj.mt;

import static com.pririnex.cwkj.FlutterHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pririnex.cwkj.FlutterHost;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * cx/mt_engine through MainActivity, on a tiny encoder/decoder pair made with python3-onnx (opset 13,
 * 2 layers, 2 heads, head size 4, vocabulary 8): the encoder's last_hidden_state is the source ids
 * as floats, [B,S,1]; the decoder's logits are the one-hot of (input id + first source id) mod 8, its
 * present.i.decoder.* grow the past by one step and present.i.encoder.* echo the cross past.
 */
@RunWith(RobolectricTestRunner.class)
public class MtEngineBridgeTest {
    private static final String CHANNEL = "cx/mt_engine";
    /**
     * A gzip-compressed ONNX encoder in base64; model() turns it into a file on disk.
     */
    private static final String ENCODER = "H4sIAAAAAAACA2WNwQqCQBRFfZPh+CCxR4taRCC0yE9waZ8QbdoMU04k2VjMU6Sv6ev6jmxV4Oauzj1HBuRlb8AVhqW9N6zKwhGc"
            + "E3+rHachCq7n8AKBGxK6S+S2to615XSB41ZXjUknEuIgA5H7ulPtC3xcI5yxp2la9RJ1KYvCWNXf2CTh3rpHY8zT0MjY02H5340x"
            + "kgEhjgjy7+wOCUaa2Vgua6tu2l2HzHGDww7NkCRQ9MNQSMh99OLJB689PXXzAAAA";
    private static final String DECODER = "H4sIAAAAAAACA6VVXXPSQBQlH8BylYrXtqLTj2l8cMSRcfGp7YNKfdAHRx3GB/uSCWSRTOkGyYItT/6U/iH/k5uE2DDmC8wMmWX3"
            + "3LP33Jy9S6pYOvm9DU9RWRjkzOWesLhoNaE8t8Yz1rpLlEb1RCl1tYU5v1F0eI6ay1kM+jiCboVQpVuWgBD8DFWLxrCPImw9wuoW"
            + "vYV2MqCqhHZCqMx1npEr6WrzEEhhh/GBa7OpOXJsm3FTRgjmgbIAXwXI7LA8dKaeMMq9sTNgsAfhf7nUwUowHBrV3o8ZYwsGR7Cc"
            + "Wi45hn5meaJVA1W4zeqNosI+1Bw+mQnTsb0l2kHNm10a2lvbBgR/DMocNce+MrSPrg0yB5e7w2FM00GkCYnaUAxSCp5fr7uq6/rK"
            + "DsEPlzQQhmJl7H53hGdUPnH23hXwFfYnMjPzgl2bAZPXftleFqMtJ2Ml6OBRJrTN2c+oPDyJ1ma3tPlUuDOZMo9xsRppVKT4gSVa"
            + "d0C3rhyvqfrVfJMjI04WmzbIB/m1hSOu4RscpjMEEyuleJIDjhdDJFFHkkLqInT48N+CBIvJJXmXKyhOuLIQK0uCP2hxf9A1/EGz"
            + "/UHT/UE38gdN9gct7g+6jj/oWv6gef6gWf6gG/qDpvmDpvkDNbnT+V6sl+E9qJMq1kBDpQsqUc5bsBt1V0sIP87l5qXlXWADtiQU"
            + "Qqh89c5fpHRi3AYkCm7dQgPqA2jMPGYOrMGImf2pxQcjSUdIDfVg/TinDWETdiUtRsmq/uCzHOjJoXHHJIX2gtDT3POese9p/rFN"
            + "3/k451itp5durpf+j15aVG9/H5b3GT6A+xJT/+s6+SN9ea8n3iGJjF8CxpWQQvL7ryCtMWfssxJUVG4sObq+Hrq+HrqJnsKfr6tD"
            + "qVH/AwLh+tJaCgAA";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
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

    /**
     * Decodes the base64, inflates the gzip and writes the result as name under the temp root.
     * Files.copy fails if the file already exists, so each name can be written only once per test.
     */
    private String model(String name, String gzipBase64) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(gzipBase64)))) {
            Files.copy(in, file.toPath());
        }
        return file.getPath();
    }

    /**
     * Builds the loadModel arguments; both model files are written before the call is made.
     */
    private Map<String, Object> load(String key, Map<String, Object> meta) throws IOException {
        return args("key", key, "encoderPath", model(key + "-encoder.onnx", ENCODER),
                "decoderPath", model(key + "-decoder.onnx", DECODER), "meta", meta);
    }

    /**
     * Start id 1, EOS 5 and pad 0 drive the trace in loadTranslateRelease. args returns a mutable
     * LinkedHashMap, so a test can remove a key from it.
     */
    private static Map<String, Object> meta() {
        return args("vocabSize", 8, "decoderStartTokenId", 1, "eosTokenId", 5, "padTokenId", 0, "numHeads", 2,
                "numLayers", 2, "headDim", 4, "maxSourceLength", 16, "maxTargetLength", 16);
    }

    @Test
    public void loadTranslateRelease() throws IOException {
        // loadModel answers TRUE. The translate call mixes an int[] row with a List row, so both
        // forms are accepted as batch rows, and maxNew 3 limits the new tokens in each row.
        assertEquals(Boolean.TRUE, call("loadModel", load("zh-en", meta())).value);
        // Row 0 (source 2): 1+2=3, then 3+2=5 is EOS. Row 1 (source 3, padded row 0 is 1 long): 4, 7, 2, cut at maxNew.
        FlutterHost.Reply translated = call("translate",
                args("key", "zh-en", "batch", Arrays.asList(new int[] {2}, Arrays.asList(3, 3, 3, 3, 3)), "maxNew", 3));
        // Rows come back as int[] in batch order. Row 0 stops at EOS, which is not included, so it
        // holds only 3; row 1 runs to the 3-token limit.
        List<?> rows = (List<?>) translated.value;
        assertEquals(2, rows.size());
        assertArrayEquals(new int[] {3}, (int[]) rows.get(0));
        assertArrayEquals(new int[] {4, 7, 2}, (int[]) rows.get(1));

        assertEquals(Boolean.TRUE, call("releaseModel", args("key", "zh-en")).value);
        // After release the key is no longer loaded, and translating it answers
        // MT_INFERENCE_FAILED rather than an argument error.
        assertEquals("MT_INFERENCE_FAILED", call("translate", args("key", "zh-en", "batch", Arrays.asList(new int[] {2}))).code);
    }

    @Test
    public void badArgumentsGiveTheirCodes() throws IOException {
        // An empty key is rejected as an invalid argument.
        assertEquals("MT_INVALID_ARGUMENT", call("loadModel", load("", meta())).code);
        Map<String, Object> meta = meta();
        // Without vocabSize the arguments still pass, but the load fails with MT_LOAD_FAILED.
        meta.remove("vocabSize");
        assertEquals("MT_LOAD_FAILED", call("loadModel", load("zh-en", meta)).code);
        // A batch row that is a string, not a list or int[], is an invalid argument; the shape
        // check answers first even though zh-en never loaded.
        assertEquals("MT_INVALID_ARGUMENT", call("translate", args("key", "zh-en", "batch", Arrays.asList("x"))).code);
        // A non-numeric id throws in the handler, and the call is answered with Flutter's "error".
        assertEquals("error", call("translate", args("key", "zh-en", "batch", Arrays.asList(Arrays.asList("x")))).code);
    }
}
