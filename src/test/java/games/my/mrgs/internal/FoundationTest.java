package games.my.mrgs.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void nestedMapsAndListsSurviveJson() {
        MRGSMap inner = new MRGSMap("flag", true).addObject("ratio", 0.5);
        MRGSList list = new MRGSList();
        list.add(1);
        list.add("two");
        list.add(inner);
        MRGSMap map = new MRGSMap("list", list).addObject("name", "a \"quoted\" \u00e9").addObject("big", 3000000000L);

        MRGSMap back = MRGSJson.mapWithString(map.asJsonString());

        assertEquals(map, back);
        assertEquals(true, back.getFromPath("list") instanceof MRGSList);
        assertEquals(0.5, ((MRGSMap) ((MRGSList) back.get("list")).get(2)).get("ratio"));
        assertNull(MRGSJson.mapWithString("{not json"));
        assertNull(MRGSJson.mapWithString("[1]"));
    }

    @Test
    public void encodeDecodeRoundTripWithAndWithoutKey() {
        byte[] data = "stored file \u0000\u00ff".getBytes(StandardCharsets.UTF_8);
        byte[] key = "k3y".getBytes(StandardCharsets.UTF_8);

        assertArrayEquals(data, MRGS.decode(MRGS.encode(data, new byte[0]), new byte[0]));
        byte[] encoded = MRGS.encode(data, key);
        assertFalse(new String(encoded, StandardCharsets.ISO_8859_1).equals(new String(data, StandardCharsets.ISO_8859_1)));
        assertArrayEquals(data, MRGS.decode(encoded, key));
    }

    @Test
    public void registrationIsKeptInUserDefaultsAcrossInstances() {
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        MRGSApplicationImpl first = new MRGSApplicationImpl();
        assertEquals(-1, first.getInstallTime());

        assertTrue(first.registerApplication());
        long installed = first.getInstallTime();

        assertNotEquals(-1, installed);
        assertEquals(installed, new MRGSApplicationImpl().getInstallTime());
        assertFalse(new MRGSApplicationImpl().registerApplication());
    }
}
