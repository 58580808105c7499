/*
 * Writes a GeoCoordinate with an XMLEncoder set up by PersistenceManager.configure, then reads it
 * back with XMLDecoder, expecting an equal value and output with no field-by-field access.
 */
package calralia.internal.gis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import calralia.GeoCoordinate;
import calralia.PersistenceManager;
import calralia.gis.GisManager;

class GeoCoordinatePersistenceDelegateTest {

    @Test
    void encoderConfiguredByTheHostWritesAGeoCoordinateThatReadsBackEqual() {
        GisManager.getDefaultSetting("OpenStreetMap");
        GeoCoordinate c = new GeoCoordinate(-104.99, 39.74);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the encoder flushes the finished document, so decoding starts only after this
        // try block ends.
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            PersistenceManager.configure(encoder);
            encoder.writeObject(c);
        }
        // written by the registered delegate as its constructor call, not field by field
        assertFalse(out.toString().contains("getField"), out::toString);
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(c, decoder.readObject());
        }
    }
}
