/*
 * Checks that a RateLimit written to a disk file and read back keeps its text and validates to the
 * same status. It also checks that SecurityHelpers' RSA encryption with a private key is undone by
 * the matching public key.
 */
package de.cm.osm2po.service.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.security.KeyPair;

public class RateLimitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void streamRoundTripKeepsState() throws Exception {
        RateLimit rl = new RateLimit(true, "1,3600,2999-01-01");
        rl.validate();
        File f = tmp.newFile();
        OutStreamDisk os = new OutStreamDisk(f);
        rl.writeToStream(os);
        os.close();
        InStreamDisk is = new InStreamDisk(f);
        RateLimit back = new RateLimit().readFromStream(is);
        // End of file here shows that readFromStream consumed exactly the bytes that writeToStream
        // produced.
        assertTrue(is.isEof());
        is.close();
        assertTrue(back.isDeclared());
        assertEquals(rl.toString(), back.toString());
        back.validate();
        // Equal toString output alone would not prove that validation still works on the copy, so
        // the status after validate is checked too.
        assertEquals(-1, back.getStatus());
    }

    @Test
    public void cryptRsaGivesBackDataWithHighFirstBit() throws Exception {
        KeyPair keys = SecurityHelpers.createKeyPairRSA();
        // The first byte has its high bit set, so data whose leading byte reads as negative must
        // still come back unchanged.
        byte[] data = { (byte) 0x80, 1, 2 };
        byte[] crypted = SecurityHelpers.cryptRSA(data, keys.getPrivate());
        assertArrayEquals(data, SecurityHelpers.cryptRSA(crypted, keys.getPublic()));
    }
}
