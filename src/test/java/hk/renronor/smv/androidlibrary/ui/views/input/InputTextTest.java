/*
 * Builds an InputText in code from an in-memory attribute set and checks what it shows. The inner
 * EditText should take the input type and length limit. The hint view should show the hint text,
 * then the error text and colour after toggleError(true).
 */
package hk.renronor.smv.androidlibrary.ui.views.input;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import hk.renronor.smv.androidlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * InputText inflates view_input_text and applies its attributes, with the library's InputText
 * style as the fallback for what the layout leaves out.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTextTest {

    @Test
    public void inflatesFromItsLayoutAndAppliesAttributesAndStyle() {
        Context context = RuntimeEnvironment.getApplication();
        // The attribute set is built in memory, so no test layout is needed: the two hint texts
        // are the library's own attributes and the other two are platform attributes.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hintText, "Phone number")
                .addAttribute(R.attr.hintErrorText, "Phone number is invalid")
                .addAttribute(android.R.attr.inputType, "phone")
                .addAttribute(android.R.attr.maxLength, "8")
                .build();

        InputText inputText = new InputText(context, attrs, 0);
        EditText editText = inputText.getEditText();
        TextView hintTextView = inputText.findViewById(R.id.tvHint);

        assertEquals("Phone number", hintTextView.getText().toString());
        // The value "phone" must reach the inner EditText as TYPE_CLASS_PHONE.
        assertEquals(InputType.TYPE_CLASS_PHONE, editText.getInputType());
        editText.setText("1234567890");
        // A maxLength of 8 keeps only the first 8 of the 10 digits set.
        assertEquals("12345678", editText.getText().toString());
        // Colours the layout does not set come from the InputText style.
        assertEquals(0xFF757575, hintTextView.getCurrentTextColor());

        // Turning the error on replaces the hint with hintErrorText and changes its colour.
        inputText.toggleError(true);
        assertEquals("Phone number is invalid", hintTextView.getText().toString());
        assertEquals(0xFFD32F2F, hintTextView.getCurrentTextColor());
    }
}
