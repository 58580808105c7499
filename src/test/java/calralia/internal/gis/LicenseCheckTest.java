/*
 * Checks that LicenseCheck.verify refuses the licence here by throwing a SecurityException.
 */
package calralia.internal.gis;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseCheckTest {

    @Test
    void hostStandInRefusesTheLicence() {
        assertThrows(SecurityException.class, LicenseCheck::verify);
    }
}
