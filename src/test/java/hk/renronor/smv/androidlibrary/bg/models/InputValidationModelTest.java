/*
 * Checks the static checks of InputValidationModel on HKID numbers, phone numbers, licences and
 * string lengths. It also checks the input filters that rewrite what is typed into an EditText.
 * Each check is given accepted and rejected samples; the filters are exercised by setting text on
 * a real EditText under Robolectric.
 */
package hk.renronor.smv.androidlibrary.bg.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputValidationModelTest {

    @Test
    public void hkidNeedsFormAndCheckDigit() {
        // Accepted forms here are one or two letters, six digits and a check digit, with or
        // without brackets, in either case. The check digit may be a letter, as in "(A)".
        assertTrue(InputValidationModel.isValidHKID("A123456(3)"));
        assertTrue(InputValidationModel.isValidHKID("a1234563"));
        assertTrue(InputValidationModel.isValidHKID("AB987654(3)"));
        assertTrue(InputValidationModel.isValidHKID("G100002(A)"));
        // The form is valid but the check digit does not match, so it is rejected.
        assertFalse(InputValidationModel.isValidHKID("A123456(4)"));
        assertFalse(InputValidationModel.isValidHKID("A12345(3)"));
        // An opening bracket without its closing bracket is rejected, as is null.
        assertFalse(InputValidationModel.isValidHKID("A123456(3"));
        assertFalse(InputValidationModel.isValidHKID(null));
    }

    @Test
    public void phoneLicenceAndLength() {
        // Eight digits pass. A leading 1, seven digits or an inner space fail.
        assertTrue(InputValidationModel.isValidPhoneNumber("91234567"));
        assertFalse(InputValidationModel.isValidPhoneNumber("11234567"));
        assertFalse(InputValidationModel.isValidPhoneNumber("9123456"));
        assertFalse(InputValidationModel.isValidPhoneNumber("9123 4567"));

        // Letters followed by digits pass, with a space allowed as in "HK 1". The letters O and I,
        // digits alone, and ten characters are rejected.
        assertTrue(InputValidationModel.isValidLicense("AB1234"));
        assertTrue(InputValidationModel.isValidLicense("HK 1"));
        assertFalse(InputValidationModel.isValidLicense("OI1234"));
        assertFalse(InputValidationModel.isValidLicense("123456"));
        assertFalse(InputValidationModel.isValidLicense("ABCDE12345"));

        // Both bounds are inclusive, so a length of 3 in 3..3 passes; null is never in range.
        assertTrue(InputValidationModel.lengthInRange("abc", 3, 3));
        assertFalse(InputValidationModel.lengthInRange("abcd", 1, 3));
        assertFalse(InputValidationModel.lengthInRange(null, 0, 3));
    }

    @Test
    public void filtersKeepOnlyAllowedCharacters() {
        EditText hkid = new EditText(RuntimeEnvironment.getApplication());
        InputValidationModel.setHKIDInputFilter(hkid);
        // The filter upper-cases letters and drops the hyphen, but keeps digits and brackets.
        hkid.setText("a12-3(4)");
        assertEquals("A123(4)", hkid.getText().toString());

        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        InputValidationModel.setPhoneNumberInputFilter(phone);
        // Only digits survive: the plus sign, the space and the hyphen are removed. All 11 digits
        // are kept, so this filter does not cut length.
        phone.setText("+852 9123-4567");
        assertEquals("85291234567", phone.getText().toString());
    }
}
