/*
 * Calls Mid's static helpers directly once the host is up: the record cipher, length-prefixed
 * strings, the defaults written when the ud store is missing, country detection from the user id,
 * and the key map.
 */
package app.quiz;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.template.Mid;

import static org.junit.Assert.*;

/** The record encoding, the "ud" settings, the country codes and the key map. */
public class MidTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void xteaRoundTripPadsWithZeros() {
        // Thirteen bytes come back as 16, padded with zeros to whole 8-byte blocks, and the cipher
        // text differs from the plain text.
        byte[] plain = "thirteen byte".getBytes();
        byte[] crypt = Mid.encrypt(plain);
        assertEquals(16, crypt.length);
        byte[] back = Mid.decrypt(crypt);
        byte[] padded = new byte[16];
        System.arraycopy(plain, 0, padded, 0, 13);
        assertArrayEquals(padded, back);
        assertNotEquals(new String(padded), new String(crypt));
    }

    @Test
    public void encodeStringPrefixesLengthAndReadStringDecodesUtf8() {
        // The first byte is the UTF-8 byte length: the ñ takes two bytes, so seven characters give
        // 8. A null string encodes as the single byte 0.
        assertArrayEquals(new byte[]{2, 'a', 'b'}, Mid.encodeString("ab"));
        assertArrayEquals(new byte[]{0}, Mid.encodeString(null));
        byte[] data = Mid.encodeString("Espa\u00f1ol");
        assertEquals(8, data[0]);
        assertEquals("Espa\u00f1ol", Mid.readString(new DataInputStream(new ByteArrayInputStream(data))));
        // A length byte of -1, or an empty stream, reads as the empty string instead of throwing.
        assertEquals("", Mid.readString(new DataInputStream(new ByteArrayInputStream(new byte[]{-1, 'a'}))));
        assertEquals("", Mid.readString(new DataInputStream(new ByteArrayInputStream(new byte[0]))));
    }

    @Test
    public void loadSettingsOnMissingRecordStoresDefaults() throws Exception {
        RecordStore.deleteRecordStore("ud");
        // The values set first show that loadSettings overwrites them with defaults, stamps
        // savedTime and creates the store.
        Mid.userId = "someone";
        Mid.countryIndex = 3;
        long before = System.currentTimeMillis();
        Mid.loadSettings();
        assertEquals("", Mid.userId);
        assertEquals(-1, Mid.countryIndex);
        assertTrue(Mid.savedTime >= before);
        assertNotNull(Mid.openRecord("ud"));
    }

    @Test
    public void detectCountryReadsTheDiallingCode() {
        // The first four digits of the id pick the country. The first four prefixes share index 0,
        // and an unknown prefix or an empty, short or non-digit id gives -1.
        String[] ids = {"0441", "3531", "0271", "0011", "0331", "0491", "0391", "0341"};
        int[] countries = {0, 0, 0, 0, 1, 2, 3, 4};
        for (int i = 0; i < ids.length; i++) {
            Mid.countryIndex = -1;
            Mid.userId = ids[i] + "234567";
            assertEquals(ids[i], countries[i], Mid.detectCountry());
        }
        Mid.countryIndex = -1;
        Mid.userId = "0991234";
        assertEquals(-1, Mid.detectCountry());
        Mid.userId = "";
        assertEquals(-1, Mid.detectCountry());
        Mid.userId = "44";
        assertEquals(-1, Mid.detectCountry());
        Mid.userId = "tester";
        assertEquals(-1, Mid.detectCountry());
    }

    @Test
    public void mapKeyGivesGameKeys() {
        // Codes -1 to -8 map to game keys, and '5' and 0 both give 8.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -8, '5', 0};
        int[] keys = {5, 6, 3, 4, 2, 0, 1, 9, 8, 8};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(keys[i], Mid.mapKey(codes[i]));
        }
    }
}
