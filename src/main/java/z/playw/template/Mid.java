/*
 * Serves as the application entry point and holds static helpers shared by the game. startApp
 * starts one thread whose run reads stored settings and application properties, creates the
 * QuizCanvas, runs its loop and quits when the loop returns. Persistence goes through writeRecord
 * or writeRecordBytes and openRecord, which keep one XTEA-encrypted record per record store.
 * encodeString and readString give the length-prefixed string format used by both
 * saveSettings/loadSettings and RouletteGame. mapKey turns device key codes into the small key
 * values that the menu and game handlers compare against.
 */
package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.quiz.QuizCanvas;

/**
 * All state is static, so other classes reach it as Mid fields; instance holds the running MIDlet.
 */
public class Mid extends MIDlet implements Runnable {

    public static Mid instance;
    public static Display display;
    public static Thread thread;
    public static QuizCanvas gameCanvas;

    public static String userId = "";
    public static String savedToken1 = "";
    public static String savedToken2 = "";
    public static String sourceCountry = "";
    public static String sourceId = "";
    public static String rapsCode = "";
    public static String zggwOperation;
    public static String serviceId = "";
    public static String mgInfoUrl = "";
    public static String optExtendedData = "";

    public static String gmgMode = ""; // "on|ON"
    public static String gmgUrl = null;

    public static long savedTime = 0;

    public static String payCu;

    public static String pgServer;
    public static String currentUrl;

    public static boolean gmgEnabled = false;

    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
    public static String[] languageCodes = {"en", "fr", "de", "it", "es", "pt"};
    // detected ui country, -1 if unknown
    public static int countryIndex = -1;

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public void startApp() {
        // While instance is set, a further startApp, such as a resume after pauseApp, starts no
        // second thread or canvas.
        if (instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
    }

    public void destroyApp(boolean unconditional) throws
            MIDletStateChangeException {
        gameCanvas = null;
    }

    public final void quit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            // Forwards the pause to the canvas through its hideNotify.
            gameCanvas.hideNotify();
        }
    }

    /**
     * readAppProperties comes first so the stored settings and property statics are filled before
     * the canvas is created.
     */
    public void run() {
        readAppProperties();
        if (gameCanvas == null) {
            gameCanvas = new QuizCanvas();
            display.setCurrent(gameCanvas);
        }
        if (gameCanvas != null) {
            // Blocks on the canvas loop; quit runs once it returns.
            gameCanvas.run();
        }
        quit();
    }

    // user data is kept in the "ud" record
    public static void saveSettings() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            // Record layout: three length-prefixed strings, savedTime as a long, then countryIndex
            // as an int. loadSettings reads the fields in this order.
            out.write(encodeString(userId));
            out.write(encodeString(savedToken1));
            out.write(encodeString(savedToken2));
            out.writeLong(savedTime);
            // ui country
            out.writeInt(countryIndex);
            writeRecord("ud", b);
            out.close();
            b.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any exception goes to the defaults, including the NullPointerException from reading a
     * missing record through a null stream.
     */
    public static void loadSettings() {
        try {
            DataInputStream in = openRecord("ud");
            userId = readString(in);
            savedToken1 = readString(in);
            savedToken2 = readString(in);
            savedTime = in.readLong();
            // ui country
            countryIndex = in.readInt();
            return;
        } catch (Exception e) {
            userId = "";
            savedToken1 = "";
            savedToken2 = "";
            // On first run savedTime takes the current time, and the defaults are written so the
            // next start finds a record.
            savedTime = System.currentTimeMillis();
            countryIndex = -1;
            saveSettings();
        }
    }


    public final void readAppProperties() {
        // Stored settings load first, and the userId read there is then replaced by the zedid
        // property, or by an empty string when that property is absent.
        loadSettings();

        String version = getAppProperty("MIDlet-Version");

        payCu = getAppProperty("pw_cu");
        if (payCu == null) {
            payCu = "NONE";
        }
        gmgMode = getAppProperty("GMG-Mode");
        if (gmgMode == null) {
            gmgMode = "";
        }
        gmgUrl = getAppProperty("GMG-URL");
        if (gmgUrl == null) {
            gmgUrl = "";
        }
        // Enabled only when GMG-Mode is exactly "on" or "ON" and GMG-URL is non-empty; a missing
        // property counts as empty.
        gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON")) && (gmgUrl.length() > 0);

        userId = getAppProperty("zedid");
        if (userId == null) {
            userId = "";
        }

        serviceId = getAppProperty("serviceid");
        if (serviceId == null) {
            serviceId = "2";
        }

        pgServer = getAppProperty("pg_server");
        String pg2Server = getAppProperty("pg2_server");
        String pg2Port = getAppProperty("pg2_port");

        String sFlags = getAppProperty("sflags");
        sourceId = getAppProperty("sourceid");
        if (sourceId == null) {
            sourceId = "";
        }
        sourceCountry = getAppProperty("sourcecountry");
        if (sourceCountry == null) {
            sourceCountry = "";
        }

        rapsCode = getAppProperty("rapscode");
        if (rapsCode == null) {
            rapsCode = "";
        }

        optExtendedData = getAppProperty("optextendeddata");
        if (optExtendedData == null) {
            optExtendedData = "";
        }

        mgInfoUrl = getAppProperty("mginfourl");
        if (mgInfoUrl == null) {
            mgInfoUrl = "WWW.MOBILEGAMES.EXAMPLE";
        }
        zggwOperation = getAppProperty("zggwoperation");
        if (zggwOperation == null) {
            zggwOperation = "5";
        }

        if (sFlags != null && sFlags.length() >= 3) {
            sFlags.charAt(0);
            sFlags.charAt(2);
        }

        buildUrl(0);
        // Both URLs take gmgUrl, which replaces the mginfourl value read above; gmgUrl is an empty
        // string when GMG-URL is absent.
        currentUrl = gmgUrl;
        mgInfoUrl = gmgUrl;

        // detect country automatically if not set
        if (countryIndex == -1) {
            // A country already stored is kept. A newly detected one is saved, so detection runs
            // on later starts only while the country stays unknown.
            if (detectCountry() != -1) {
                saveSettings();
            }
        }
    }

    /**
     * The parameter shadows the static payCu field, and only the argument is used: 0 adds "miv3"
     * and 1 adds "dg" after pgServer and "/pg/", while any other value adds nothing.
     */
    public static String buildUrl(int payCu) {
        StringBuffer sb = new StringBuffer("http://");
        sb.append(pgServer);
        sb.append("/pg/");

        switch (payCu) {
            case 0:
                // MI v3
                sb.append("miv3");
                break;
            case 1:
                sb.append("dg");
                break;
            default:
                break;
        }

        return sb.toString();
    }

    // set country from the dialling code of the user id
    // and return country index
    public static int detectCountry() {
        // These indices line up with languageNames: 0 English, 1 French, 2 German, 3 Italian, 4
        // Spanish.
        final int UK = 0, FR = 1, DE = 2, IT = 3, ES = 4;
        // An empty userId returns -1 and leaves countryIndex as it was.
        if (userId.length() == 0) {
            return -1;
        }

        // The code is read from three leading digit characters; without them the country stays
        // unknown. 353, 44, 27 and 1 all fall through to UK.
        int cc;
        try {
            cc = Integer.parseInt(userId.substring(0, 3));
        } catch (RuntimeException ex) {
            return countryIndex;
        }
        // Example: a userId starting "049" parses to 49 and sets German (2), while one starting
        // "331" parses to 331, matches no case and leaves countryIndex unchanged.
        switch (cc) {
            case 353:
            case 44:
                // Ireland, UK
            case 27:
                // South Africa
            case 1:
                countryIndex = UK;
                break;
            case 39:
                countryIndex = IT;
                break;
            case 49:
                countryIndex = DE;
                break;
            case 34:
                countryIndex = ES;
                break;
            case 33:
                countryIndex = FR;
                break;
            default:
                break;
        }

        return countryIndex;
    }

    public static void writeRecord(String name, ByteArrayOutputStream baos) {
        // Takes the buffer's current bytes, so every write to a DataOutputStream over it must come
        // before this call; the buffer is closed afterwards.
        writeRecordBytes(name, baos.toByteArray());
        try {
            baos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // save the encrypted byte array after clearing existing records and storing new one
    public static void writeRecordBytes(String name, byte[] bytes) {
        RecordStore rs = null;
        try {
            // Opening with create set to true makes the store on the first save. If any step
            // fails, the catch closes the store, and records already deleted stay deleted.
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null,
                                                       false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            byte[] encryptedBytes = encrypt(bytes);
            rs.addRecord(encryptedBytes, 0, encryptedBytes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeRecordStore(rs);
        }
    }

    public static DataInputStream openRecord(String name) {
        RecordStore rs = null;
        ByteArrayInputStream bais;
        DataInputStream in;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Only the first record is read, matching the single record writeRecordBytes keeps.
            // Any failure closes the store and returns null.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // nextRecord throws on an empty store, which the catch turns into null;
            // RouletteGame.load and loadSettings then fall back to defaults when their first read
            // fails on it.
            byte[] rb = re.nextRecord();
            byte[] decryptedBytes = decrypt(rb);
            bais = new ByteArrayInputStream(decryptedBytes);
            in = new DataInputStream(bais);
            // The store can be closed before returning because the stream reads from the decrypted
            // byte array in memory.
            rs.closeRecordStore();
            return in;
        } catch (Exception ex) {
            closeRecordStore(rs);
            return null;
        }
    }

    // closes a store left open by a failed read or write
    private static void closeRecordStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String readString(DataInputStream dis) {
        try {
            // One signed length byte precedes the text. Zero or a negative value gives "", and a
            // read error also gives "" instead of throwing.
            byte length = dis.readByte();
            if (length <= 0) {
                return "";
            }
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = dis.readByte();
            }
            try {
                // Decodes as UTF-8, falling back to the platform default charset if UTF-8 is not
                // supported.
                return new String(data, "UTF-8");
            } catch (Exception ex) {
                return new String(data);
            }
        } catch (Exception ex) {
            return "";
        }
    }

    // length-prefixed UTF-8 bytes
    public static byte[] encodeString(String value) {
        if (value == null) {
            value = "";
        }
        byte[] utf8 = null;
        try {
            utf8 = value.getBytes("UTF-8");
        } catch (Exception ex) {
            utf8 = value.getBytes();
        }
        // Output is the byte count in one byte followed by the UTF-8 bytes: "abc" becomes 3, 97,
        // 98, 99. The count is cast to byte, so readString reads it back as a signed value.
        byte[] s = new byte[utf8.length + 1];
        s[0] = (byte) (utf8.length);
        for (int i = 0; i < utf8.length; i++) {
            s[i + 1] = utf8[i];
        }
        return s;
    }

    // {{{ encryption
    // xtea on 8-byte blocks

    // XTEA key as 4 ints
    public static int xteaKey[] = {0x00000000, 0x00000000, 0x00000000,
            0x00000000};

    // encrypt full byte array with zero padding
    public static final byte[] encrypt(byte[] b) {
        int blockSize = 8;

        // Input is padded to whole 8-byte blocks: 13 bytes make 2 blocks and 16 ciphertext bytes,
        // with the last 3 plaintext bytes of the second block being zeros.
        int numBlocks = b.length / blockSize;
        int padding = b.length % blockSize;
        if (padding > 0) {
            numBlocks++;              // padding
        }
        byte[] padded = new byte[numBlocks * blockSize];
        byte[] cipherText = new byte[padded.length];
        // The new array starts zeroed, so only the original bytes need copying for the padding to
        // be zeros.
        System.arraycopy(b, 0, padded, 0, b.length);

        for (int i = 0; i < numBlocks; i++) {
            byte[] cipherBlock = cipherBlock(padded, blockSize * i, false);
            System.arraycopy(cipherBlock, 0, cipherText, blockSize * i,
                             blockSize);
        }

        return cipherText;
    }

    public static final byte[] cipherBlock(byte[] b, int offset,
                                           boolean decrypt) {

        // convert 8 bytes at offset into two little-endian ints
        int v0 = (b[offset++] & 0xff) | (b[offset++] & 0xff) << 8 |
                 (b[offset++] & 0xff) << 16 | ((b[offset++]) << 24);

        // Each half is read little-endian. The top byte is not masked because shifting it by 24
        // pushes its sign-extended bits out of the int.
        int v1 = (b[offset++] & 0xff) | (b[offset++] & 0xff) << 8 |
                 (b[offset++] & 0xff) << 16 | (b[offset]) << 24;

        byte[] encDec;
        // Runs 32 rounds, each updating both halves. Int overflow wraps, and the add and subtract
        // steps rely on that.
        int y = v0, z = v1, sum = 0, delta = 0x9e3779b9, n = 32;
        if (!decrypt) {
            while (n-- > 0) {
                // In Java, + binds tighter than ^, so each step adds ((z<<4 ^ z>>5) + z) XOR (sum
                // + key word). The key word is picked by sum's low 2 bits here and by bits 11 and
                // 12 for the other half.
                y += (z << 4 ^ z >> 5) + z ^ sum + xteaKey[sum & 3];
                sum += delta;
                z += (y << 4 ^ y >> 5) + y ^ sum + xteaKey[(sum >> 11) & 3];
            }
        }
        else {
            sum = delta << 5; // delta * 32
            // Decryption starts from the sum that encryption ended at and runs the rounds in
            // reverse, undoing z before y in each.
            while (n-- > 0) {
                z -= (y << 4 ^ y >> 5) + y ^ sum + xteaKey[(sum >> 11) & 3];
                sum -= delta;
                y -= (z << 4 ^ z >> 5) + z ^ sum + xteaKey[sum & 3];
            }

        }

        int size = 8;
        int left = 0;
        encDec = new byte[size];
        // Writes y and then z back little-endian, the reverse of the packing above.
        for (int i = 0; i < (size >> 2); i++) {
            int val = (i == 0) ? y : z;
            encDec[left] = (byte) val;
            encDec[left + 1] = (byte) (val >>> 8);
            encDec[left + 2] = (byte) (val >>> 16);
            encDec[left + 3] = (byte) (val >>> 24);
            left += 4;
        }
        return encDec;
    }

    // decrypt whole 8-byte blocks
    public static byte[] decrypt(byte[] crypt) {
        int chunkLen = 8;

        // Output has the input's length. Whole blocks are decrypted, and any trailing partial
        // block stays zero. Zero padding from encrypt remains at the end; the readers shown read
        // their fields in order and leave those trailing bytes unread.
        byte[] clear = new byte[crypt.length];
        byte[] block = null;
        int end = (crypt.length / chunkLen);

        for (int i = 0; i < end; i++) {
            block = cipherBlock(crypt, i * chunkLen, true);
            System.arraycopy(block, 0, clear, i * chunkLen, chunkLen);

        }

        return clear;
    }

    // }}}

    // map device key codes to game key values
    public static char mapKey(final int keyCode) {
        char key;
        // The results are the values MenuNode.handleKey and RouletteGame.handleKey compare: 5 and
        // 6 up and down, 3 and 4 left and right, 2 fire, and 0 and 1 the soft keys.
        switch (keyCode) {
            case -1:
                key = 5; // up
                break;
            case -2:
                key = 6; // down
                break;
            case -3:
                key = 3; // left
                break;
            case -4:
                key = 4; // right
                break;
            case -5:
                key = 2; // fire
                break;
            case -6:
                key = 0; // left soft key
                break;
            case -7:
                key = 1; // right soft key
                break;
            case -8:
                key = 9; // clear
                break;
            default:
                // Every code not listed, including keypad digit codes, becomes 8.
                key = 8;
        }
        return key;
    }
}
